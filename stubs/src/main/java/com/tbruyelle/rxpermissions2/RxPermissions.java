/*
 * Stand-in for com.tbruyelle.rxpermissions2.RxPermissions (RxPermissions is not served to this
 * build): a small working replacement with only the members the app calls. It asks the platform's
 * runtime-permission API through a headless fragment (RxPermissionsFragment) and answers with the
 * user's choice as RxJava 2 Observables.
 */
package com.tbruyelle.rxpermissions2;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;

public class RxPermissions {
    static final String TAG = "RxPermissions";

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * One Boolean: true when every permission is granted (asking the user for those that are not).
     */
    public Observable<Boolean> request(final String... permissions) {
        return requestEach(permissions)
                .all(permission -> permission.granted)
                .toObservable();
    }

    /**
     * One Permission per asked permission, in the order given; those already granted answer at
     * once, the others after the user has chosen. The fragment is made here, on the caller's
     * (main) thread, as fragment transactions need; the request itself runs when subscribed.
     */
    public Observable<Permission> requestEach(final String... permissions) {
        // No permissions give an empty stream here, so request answers true, where the library
        // throws IllegalArgumentException.
        RxPermissionsFragment fragment = getFragment();
        return Observable.defer(() -> fragment.request(permissions));
    }

    private RxPermissionsFragment getFragment() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }
}
