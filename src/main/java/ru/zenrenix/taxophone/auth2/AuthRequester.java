/*
 * Sends the auth calls (start, fast register, finish, code check) through TaxophoneApiClient and
 * turns each JSON reply into an integer result code, where 0 means success. The code is read from
 * the body's "code" field. Codes 117, 121 and 109 become unchecked ResendTimer exceptions that
 * leave the public methods uncaught, while parse failures are logged and replaced by a fallback
 * code. A successful register or login saves the returned token, phone and name in AuthPrefs
 * before calling AuthRepository.completeAuth.
 */
package ru.zenrenix.taxophone.auth2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.auth.storage.AuthConfig;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;

public class AuthRequester {

  private Integer parseResultCode(Response<JsonObject> response) throws ResendTimer.SessionExpiredException {
    // Returns the fallback -1 for a failed HTTP response, an empty body or an unparsable code.
    int resultCode = -1;
    if (response == null || !response.isSuccessful()) {
      return resultCode;
    }
    JsonObject responseBody = response.body();
    if (responseBody == null) {
      return resultCode;
    }
    try {
      resultCode = responseBody.get("code").getAsInt();
      // This call is inside the try, but its ResendTimer exceptions are not caught, so they reach
      // the caller; only JSON parse and type errors are logged.
      throwOnErrorCode(resultCode);
    } catch (JsonParseException | IllegalStateException e) {
      Logger.getInstance().logException(e);
    }
    return resultCode;
  }

  private Integer handleAuthResponse(
    Response<JsonObject> response,
    String typedPhone,
    String userName,
    boolean clearTokenOnFailure
  ) throws ResendTimer.SessionExpiredException {
    // The fallback here is 100, not the -1 used by parseResultCode, for a failed HTTP response, an
    // empty body or a parse error.
    int resultCode = 100;
    if (response == null || !response.isSuccessful()) {
      return resultCode;
    }
    JsonObject responseBody = response.body();
    if (responseBody == null) {
      return resultCode;
    }
    try {
      int code = responseBody.get("code").getAsInt();
      throwOnErrorCode(code);
      // On 0 the token comes from data.auth_token. If "data" is not an object,
      // IllegalStateException is logged and 100 is returned with nothing saved.
      if (code == 0) {
        String token = responseBody
          .get("data")
          .getAsJsonObject()
          .get("auth_token")
          .getAsString();
        AuthPrefs.setAuthToken(token);
        AuthPrefs.setPhoneNumber(typedPhone);
        AuthPrefs.setUserName(userName);
        AuthRepository.getInstance().completeAuth();
      } else if (clearTokenOnFailure) {
        // Only register passes true, so a rejected fast auth leaves an empty token while a
        // rejected login keeps the previous one.
        AuthPrefs.setAuthToken("");
      }
      return code;
    } catch (JsonParseException | IllegalStateException e) {
      Logger.getInstance().logException(e);
    }
    return resultCode;
  }

  public Boolean verifyCode(String code) {
    String token = AuthRepository.getInstance().getToken();
    String product = AppDataSynchronizer.getInstance().getBuildFlavor();
    Response<JsonObject> response = TaxophoneApiClient
      .getInstance()
      .checkAuth(token, product, code);
    Integer resultCode = parseResultCode(response);
    // Any code except 0, including the -1 fallback, counts as not verified.
    return resultCode.equals(0);
  }

  public Integer register(
    String phone,
    String name,
    String email,
    boolean withSms
  ) {
    String product = AppDataSynchronizer.getInstance().getBuildFlavor();
    // The flag is sent as the string "true" or "false".
    String disableFastAuth = String.valueOf(AuthConfig.isFastAuthDisabled());

    Response<JsonObject> response = TaxophoneApiClient.getInstance().fastAuth(
      product,
      phone,
      name,
      disableFastAuth,
      email,
      withSms
    );
    return handleAuthResponse(response, phone, name, true);
  }

  public Integer login(
    String phone,
    String name,
    String code,
    String email,
    boolean partnerRegistration
  ) {
    String product = AppDataSynchronizer.getInstance().getBuildFlavor();
    Response<JsonObject> response = TaxophoneApiClient
      .getInstance()
      .finishAuth(product, phone, code, email, partnerRegistration);
    return handleAuthResponse(response, phone, name, false);
  }

  public Integer confirmPhone(String phone, String email) {
    Response<JsonObject> response = TaxophoneApiClient
      .getInstance()
      .startAuth(email, phone);
    return parseResultCode(response);
  }

  /**
   * Any other code returns normally and is left for the caller to interpret.
   */
  public void throwOnErrorCode(int resultCode)
      throws ResendTimer.SessionExpiredException, ResendTimer.TooManyAttemptsException, ResendTimer.BlockedAccountException {
    switch (resultCode) {
      case 117:
        throw new ResendTimer.SessionExpiredException();
      case 121:
        throw new ResendTimer.TooManyAttemptsException();
      case 109:
        throw new ResendTimer.BlockedAccountException();
    }
  }

}
