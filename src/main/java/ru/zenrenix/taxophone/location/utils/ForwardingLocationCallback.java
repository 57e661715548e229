/*
 * Passes every location result it receives to a wrapped callback after the base class handler
 * runs. The delegate must be non-null, since it is called without a check.
 */
package ru.zenrenix.taxophone.location.utils;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public class ForwardingLocationCallback extends LocationCallback {
    private final LocationCallback delegate;

    public ForwardingLocationCallback(LocationCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);

        delegate.onLocationResult(locationResult);
    }
}
