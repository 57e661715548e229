/*
 * Stand-in for com.google.android.gms.wallet.WalletConstants (play-services-wallet is not served to
 * this build): only the constants the app uses, with the library's values.
 */
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int THEME_LIGHT = 1;

    private WalletConstants() {
    }
}
