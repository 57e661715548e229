/*
 * Stand-in for com.google.android.gms.wallet.AutoResolvableResult (play-services-wallet is not
 * served to this build): a result AutoResolveHelper can put into the activity result Intent.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

public interface AutoResolvableResult {
    void putIntoIntent(Intent data);
}
