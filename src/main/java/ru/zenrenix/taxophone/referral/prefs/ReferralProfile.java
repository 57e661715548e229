/*
 * Reads the referral identity of the current client from ClientManager. Each method first checks
 * isClientSelectable before touching getCurrentClient, and reports "" or false when no client is
 * selectable. getProfileId gives the client's own referral code, getProfileName gives the invite
 * code it used, and a null code is mapped to "".
 */
package ru.zenrenix.taxophone.referral.prefs;

import android.text.TextUtils;

import ru.zenrenix.taxophone.client.ClientManager;

public class ReferralProfile {
    public static String getProfileId() {
        String accountId;

        if (ClientManager.getInstance().isClientSelectable()) {
            String tmpAccountId = ClientManager.getInstance().getCurrentClient().getReferralCode();
            accountId = (tmpAccountId == null) ? "" : tmpAccountId;
        } else {
            accountId = "";
        }

        return accountId;
    }

    public static String getProfileName() {
        String accountName;

        if (ClientManager.getInstance().isClientSelectable()) {
            String tmpAccountName = ClientManager.getInstance().getCurrentClient().getInviteReferralCode();
            accountName = (tmpAccountName == null) ? "" : tmpAccountName;
        } else {
            accountName = "";
        }

        return accountName;
    }

    /**
     * True only for a selectable client with a non-empty referral code; ReferralChecker requires
     * it before any notice is shown.
     */
    public static boolean hasProfileId() {
        return ClientManager.getInstance().isClientSelectable() && !TextUtils.isEmpty(ClientManager.getInstance().getCurrentClient().getReferralCode());
    }

    /**
     * True once the client has used an invite code; ReferralManager then rejects incoming referral
     * links as already used.
     */
    public static boolean isProfileActive() {
        return ClientManager.getInstance().isClientSelectable() && ClientManager.getInstance().getCurrentClient().isInviteReferralCodeUsed();
    }
}
