/*
 * Receives connectivity broadcasts, classifies the active network and keeps the shared
 * VisibilityState singleton in step, posting a local push under the key networkState when the
 * connection drops or comes back.
 */
package ru.zenrenix.taxophone.provider.connectivity_provider.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.push.PushMessageHandler;
import ru.zenrenix.taxophone.state.VisibilityState;

public class ConnectivityListener extends BroadcastReceiver {
    @SuppressWarnings("deprecation")
    private int getConnectionType(Context context) {
        int result = 0; // Returns connection type. 0: none; 1: wifi; 2: mobile data

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // Any other active network type, such as ethernet, yields 0 here and is handled as no
        // connection.
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = 2;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                result = 1;
            }
        }

        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final int state = getConnectionType(context);
        final String action = intent.getAction();

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            String message;

            // Every broadcast without a connection hides and resends the not-connected message,
            // even when the state was already hidden.
            if (state == 0) {
                message = TaxophoneApplication.instance().getString(R.string.error_not_connected);

                VisibilityState.getInstance().hide();
            }
            else {
                // Wi-fi and mobile are treated alike; the restored message goes out only on the
                // change from hidden to visible, so further broadcasts while connected send
                // nothing.
                if (!VisibilityState.getInstance().isVisible()) {
                    VisibilityState.getInstance().show();

                    message = TaxophoneApplication.instance().getString(R.string.error_connection_restored);
                }
                else {
                    return;
                }
            }

            PushMessageHandler.getInstance().sendLocalPush("networkState", message);
        }
    }
}
