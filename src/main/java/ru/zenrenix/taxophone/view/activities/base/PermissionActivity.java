/*
 * Wraps runtime permission requests for location, storage and contacts in RxJava streams and shows
 * a toast for each permission that is not granted. The RxPermissions helper is created in
 * onCreate, so the request methods work only after that. Each request method returns a Maybe that
 * completes with the result for the last permission asked. The messages for each permission are
 * shown as their results arrive.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.Toast;

import com.tbruyelle.rxpermissions2.Permission;

import io.reactivex.Maybe;

import ru.zenrenix.taxophone.R;

@SuppressLint("Registered")
public class PermissionActivity extends MenuActivity {
    private com.tbruyelle.rxpermissions2.RxPermissions permissionsHelper;

    protected Maybe<Permission> requestLocationPermission() {
        return permissionsHelper.requestEach(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        )
                .doOnNext(this::handleLocationPermission)
                .lastElement();
    }

    protected Maybe<Permission> requestLocationAndStoragePermissions() {
        return permissionsHelper.requestEach(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )
                .doOnNext(this::handlePermissionResult)
                .lastElement();
    }

    private void handleLocationPermission(Permission permission) throws Exception {
        // Toasts appear only for the two location permissions; any other permission name is
        // ignored here.
        if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showLocationPermissionMessage(permission);
        }
    }

    private void handlePermissionResult(Permission permission) throws Exception {
        if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showLocationPermissionMessage(permission);
        } else if (permission.name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showStoragePermissionMessage(permission);
        }
    }

    protected com.tbruyelle.rxpermissions2.RxPermissions getRxPermissions() {
        return permissionsHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionsHelper = new com.tbruyelle.rxpermissions2.RxPermissions(this);
    }

    protected void showLocationPermissionMessage(Permission permission) {
        if (permission.granted) {
            return;
        }
        String message;
        // If Android still allows asking again, the denied text is used; otherwise the
        // never-ask-again text is used.
        if (permission.shouldShowRequestPermissionRationale) {
            message = getString(R.string.activity_permissions_location_denied, getString(R.string.app_name));
        } else {
            message = getString(R.string.activity_permissions_location_never_ask_again, getString(R.string.app_name));
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void showStoragePermissionMessage(Permission permission) {
        if (permission.granted) {
            return;
        }
        String message;
        if (permission.shouldShowRequestPermissionRationale) {
            message = getString(R.string.activity_permissions_storage_denied, getString(R.string.app_name));
        } else {
            message = getString(R.string.activity_permissions_storage_never_ask_again, getString(R.string.app_name));
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Emits a single boolean for contacts access, true when granted; a denial shows a long toast
     * before the Maybe completes with false.
     */
    public Maybe<Boolean> requestContactsPermission() {
        return permissionsHelper
                .request(Manifest.permission.READ_CONTACTS)
                .doOnNext(this::showContactsPermissionResult)
                .lastElement();
    }

    private void showContactsPermissionResult(boolean contactsPermissionResult) {
        if (contactsPermissionResult) {
            return;
        }
        String message;
        String appName = getString(R.string.app_name);
        // The boolean result carries no rationale flag, so the flag is read from ActivityCompat
        // after the request.
        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            message = getString(R.string.activity_permissions_contacts_denied, appName);
        } else {
            message = getString(R.string.activity_permissions_contacts_never_ask_again, appName);
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
