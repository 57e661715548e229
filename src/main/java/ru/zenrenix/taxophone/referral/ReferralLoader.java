/*
 * Checks a promo code with the server and classifies it as "promo", "referral" or "unknown",
 * saving it in the matching ReferralStorage slot. loadReferral wraps the blocking chain
 * fetchReferral → requestReferral → parseReferral in an RxJava Single, so the network call runs
 * only when it is subscribed, on the subscriber's scheduler. Each failure path ends in
 * throwHttpError, which raises an IOException whose message is the server answer code or "-1". The
 * Single delivers that exception as an error.
 */
package ru.zenrenix.taxophone.referral;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.reactivex.Single;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.referral.prefs.ReferralStorage;

public class ReferralLoader {
    private String fetchReferral(String promoCode) throws Exception {
        return requestReferral(promoCode);
    }

    /**
     * Expects a body of the shape {"code": int, "data": {"kind": string}}, where code 0 means
     * success. Gson type mismatches that surface as IllegalStateException or JsonParseException
     * are reported as "-1".
     */
    private String parseReferral(JsonObject checkPromoCodeAnswer, String promoCode) throws IOException {
        try {
            if (checkPromoCodeAnswer != null) {
                int answerCode = checkPromoCodeAnswer.get("code").getAsInt();
                if (answerCode == 0) {
                    JsonObject data = checkPromoCodeAnswer.get("data").getAsJsonObject();
                    String codeKind = data.get("kind").getAsString();
                    // Storing one kind clears the other, so at most one of the promo slot and the
                    // invite slot holds the code; an unrecognised kind clears both.
                    switch (codeKind) {
                        case "promo":
                            ReferralStorage.setPromoCode(promoCode);
                            ReferralStorage.setInvitePromoCode("");
                            return codeKind;
                        case "referral":
                            ReferralStorage.setInvitePromoCode(promoCode);
                            ReferralStorage.setPromoCode("");
                            return codeKind;
                        default:
                            ReferralStorage.setInvitePromoCode("");
                            ReferralStorage.setPromoCode("");
                            return "unknown";
                    }
                } else {
                    // A nonzero answer code becomes the exception message; for example, code 3
                    // gives IOException("3").
                    throwHttpError(answerCode);
                }
            } else {
                throwHttpError(-1);
            }
        } catch (IllegalStateException | JsonParseException ex) {
            throwHttpError(-1);
        }
        //noinspection ConstantConditions
        return null;
    }

    /**
     * Sends the auth token, the build flavor, the current client id and the code in one
     * synchronous Retrofit call. A null response or a non-2xx status is reported as "-1" before
     * any parsing happens.
     */
    private String requestReferral(String promoCode) throws IOException {
        String token = AuthRepository.getInstance().getToken();
        String buildFlavor = AppDataSynchronizer.getInstance().getBuildFlavor();
        int carpark = ClientManager.getInstance().getCurrentClient().getClientId();
        Response<JsonObject> response = TaxophoneApiClient.getInstance()
                .checkPromotionCode(token, buildFlavor, promoCode, carpark);

        if (response != null && response.isSuccessful()) {
            return parseReferral(response.body(), promoCode);
        } else {
            throwHttpError(-1);
        }

        //noinspection ConstantConditions
        return null;
    }

    /**
     * Always throws and never returns a value, which is why the callers end with an unreachable
     * return null.
     */
    private String throwHttpError(int errorCode) throws IOException {
        throw new IOException(String.valueOf(errorCode));
    }

    /**
     * Nothing is requested until subscription; the Single emits the kind string or the
     * IOException.
     */
    public Single<String> loadReferral(String promoCode) {
        return Single.fromCallable(() -> fetchReferral(promoCode));
    }
}
