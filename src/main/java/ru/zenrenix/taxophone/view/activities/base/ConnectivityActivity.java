/*
 * Tracks whether the device is online for the activities built on it. registerConnectivityListener
 * registers a broadcast receiver for connectivity changes and subscribes to the VisibilityState
 * stream. Each distinct boolean from that stream updates hasNetwork on the main thread and calls
 * either the onConnectionRestored or the onConnectionLost hook. unregisterConnectivityListener
 * undoes both steps, so the two calls are meant to be paired, for example across resume and pause.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.state.VisibilityState;
import ru.zenrenix.taxophone.provider.connectivity_provider.internal.ConnectivityListener;

@SuppressLint("Registered")
public class ConnectivityActivity extends InitialRedirectActivity {
    /**
     * Starts true, so isNetworkAvailable depends only on the system check until the stream first
     * reports.
     */
    private boolean hasNetwork = true;
    private io.reactivex.disposables.Disposable connectivityDisposable;
    private ConnectivityListener connectivityListener;

    public boolean isNetworkAvailable() {
        // Both checks must agree: a false from the stream wins even when the system reports a
        // connection, and the reverse is also true.
        return hasNetwork && hasActiveNetworkInfo();
    }

    private boolean hasActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
        boolean netWork = false;
        boolean wifi = false;
        // Only networks whose type name is WIFI or MOBILE count, compared case-insensitively; a
        // connected network of any other type, such as Ethernet, leaves the result false.
        for (NetworkInfo netInfo : networkInfos) {
            if (netInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                if (netInfo.isConnected()) {
                    wifi = true;
                }
            }
            if (netInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (netInfo.isConnected())
                    netWork = true;
            }
        }
        return wifi || netWork;
    }

    private void onConnectivityChanged(Boolean connected) throws Exception {
        hasNetwork = connected;
        if (connected)
            onConnectionRestored();
        else
            onConnectionLost();
    }

    private void subscribeToConnectivity() {
        connectivityDisposable = VisibilityState.getInstance().observe()
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(Boolean -> onConnectivityChanged(Boolean), throwable -> {
                    Logger.getInstance().logException(throwable);
                });
    }

    protected void registerConnectivityListener() {
        connectivityListener = new ConnectivityListener();
        IntentFilter connectionRecieverFilter = new IntentFilter();
        connectionRecieverFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityListener, connectionRecieverFilter);
        subscribeToConnectivity();
    }

    protected void unregisterConnectivityListener() {
        if (connectivityListener != null) {
            unregisterReceiver(connectivityListener);
            connectivityListener = null;
        }
        if (connectivityDisposable != null) {
            // Disposing stops any further onConnectivityChanged calls once the receiver has been
            // removed.
            connectivityDisposable.dispose();
        }
    }

    protected void onConnectionRestored() {
    }

    protected void onConnectionLost() {
    }
}
