/*
 * Obtains a single device location for subclasses, choosing among the fused provider of Google
 * Play services, the platform LocationManager and the YandexLocationProvider stream according to
 * flags held in LocationState. onCreate builds the clients, the listener and the fused callback.
 * requestLocation(consumer, promptUser) first asks for permission, then checks location settings,
 * and only a passing check (or a resolved settings dialog) starts updates through the private
 * requestLocation(). The first accepted fix sets locationReceived, is handed once to each pending
 * LocationConsumer, is stored in LocationState, and stops the other updates. onPause and onDestroy
 * remove the registrations.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.location.LocationState;
import ru.zenrenix.taxophone.location.utils.ForwardingLocationCallback;
import ru.zenrenix.taxophone.location.utils.YandexLocationProvider;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.core.service.ServiceStateManager;
import ru.zenrenix.taxophone.core.session.SessionManager;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

@SuppressLint("Registered")
public class LocationActivity extends PermissionActivity {

    /**
     * Receives one fix; each pending consumer is invoked at most once and then set to null.
     */
    public interface LocationConsumer {
        void onLocationReceived(Location location);
    }

    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Fused updates are both registered and removed with this holder, so a removal only cancels
     * the registration made with the instance stored here at that moment.
     */
    private ForwardingLocationCallback fusedCallbackHolder;

    /**
     * Rebuilt by initLocationListener; each removeUpdates call uses whatever instance is stored
     * when it runs.
     */
    private LocationListener locationListener;

    private LocationManager locationManager;

    /**
     * Shared by the settings check and the fused request, so the settings check evaluates the
     * priority the updates will use.
     */
    private LocationRequest locationRequest;

    /**
     * Consumer set by obtainLocation; cleared after its one delivery.
     */
    private LocationConsumer settingsCallback;

    /**
     * Consumer set by requestLocation(consumer, promptUser); cleared after its one delivery.
     */
    private LocationConsumer requestCallback;

    private CompositeDisposable disposables;

    /**
     * Pending 2000 ms timer from scheduleDelayedLocation that hands a stored fused fix to the
     * consumers later.
     */
    private io.reactivex.disposables.Disposable timeoutDisposable;

    private io.reactivex.disposables.Disposable yandexDisposable;

    /**
     * Set by the first accepted fix and reset to false by each public request, so later results
     * are ignored until the next request; onYandexError also clears it so a fused fix can still
     * win.
     */
    private boolean locationReceived;

    /**
     * Once true, shouldUseGoogleLocation returns true and the fused callback delivers directly
     * instead of waiting; nothing in this class sets it back to false.
     */
    private boolean yandexFailed;

    @SuppressLint("MissingPermission")
    private void requestLocationManagerUpdates() {
        if (locationManager != null && locationListener != null) {
            // Zero minimum time and zero distance ask for every update; the provider follows the
            // GPS flag in LocationState through getProviderName.
            locationManager.requestLocationUpdates(getProviderName(), 0, 0, locationListener);
        }
    }

    @SuppressLint("MissingPermission")
    private void requestFusedLocationUpdates() {
        if (fusedLocationClient != null) {
            // A null Looper makes the fused client deliver callbacks on the calling thread's
            // looper.
            fusedLocationClient.requestLocationUpdates(locationRequest, fusedCallbackHolder, null);
        }
    }

    /**
     * Chooses sources by precedence: with isGoogleApiEnabled only fused updates start; else with
     * isDeviceApiEnabled only LocationManager; else, when isGpsRequired and hasNetworkConnectivity
     * are both true, only the YandexLocationProvider is asked; else, when shouldUseGoogleLocation
     * holds, device and fused updates start together. If no branch applies, nothing is requested
     * and the consumers are not called.
     */
    private void requestLocation() throws SecurityException {
        if (isGoogleApiEnabled()) {
            requestFusedLocationUpdates();
        } else if (isDeviceApiEnabled()) {
            requestLocationManagerUpdates();
        } else if (isGpsRequired() && hasNetworkConnectivity()) {
            // Не используем Google, запрашиваем у Яндекс
            requestYandexLocation();
        } else if (shouldUseGoogleLocation()) {
            requestLocationManagerUpdates();
            requestFusedLocationUpdates();

            // Если не только GPS, запрашиваем у Яндекс
            if (hasNetworkConnectivity() && !LocationState.getInstance().isGpsLocationEnabled()) {
                requestYandexLocation();
            }
        }
    }

    private void scheduleDelayedLocation(final Location location) {
        // Delays delivery of an already stored fused fix by 2000 ms; if another source delivers
        // first, onGoogleLocation finds locationReceived set and returns. The device listener
        // disposes this timer when it wins.
        timeoutDisposable = io.reactivex.Completable.timer(2000L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> onGoogleLocation(location), this::onGoogleError);
    }

    /**
     * Returns true when Wi-Fi is switched on or the SIM state is anything other than
     * SIM_STATE_ABSENT; it does not test for a working data connection. Example: Wi-Fi off and a
     * SIM that still needs its PIN still gives true.
     */
    private boolean hasNetworkConnectivity() {
        boolean hasWifi = false;
        boolean hasSim = false;

        // Taken from the application context, since a WifiManager obtained from an activity
        // context can keep that activity alive on older platform versions.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            hasWifi = true;
        }

        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyMgr != null && telephonyMgr.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
            hasSim = true;
        }

        return hasWifi || hasSim;
    }

    /**
     * GPS provider when the GPS flag in LocationState is set, otherwise the network provider;
     * isGpsEnabled checks the same choice.
     */
    private String getProviderName() {
        return LocationState.getInstance().isGpsLocationEnabled() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    /**
     * Matches the provider choice: high accuracy with the GPS flag, balanced power accuracy
     * without it.
     */
    private int getLocationPriority() {
        return LocationState.getInstance().isGpsLocationEnabled() ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    /**
     * Without permission it returns silently, so no consumer is called. The check runs against
     * locationRequest, or a default LocationRequest if initFusedClient never built one; success
     * starts the private requestLocation(), and failure goes to onSettingsFailure with promptUser.
     */
    private void checkLocationSettings2(boolean promptUser) throws SecurityException {
        if (!hasLocationPermission()) return;

        if (locationRequest == null) {
            locationRequest = new LocationRequest();
        }

        LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);

        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(settingsBuilder.build());
        // Passing the activity ties both listeners to its lifecycle, so they are removed when it
        // stops.
        task.addOnSuccessListener(this, this::onSettingsSuccess);
        task.addOnFailureListener(this, (e) -> onSettingsFailure(promptUser, e));
    }

    private String getLocationSourceDescription() {
        return LocationState.getInstance().isGpsLocationEnabled() ? "using GPS" : "GPS not used";
    }

    /**
     * Expiry is the stored location time plus 30 minutes: a fix taken at time T stays fresh
     * through T + 30 min.
     */
    private Calendar getExpirationTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(LocationState.getInstance().getLocationTime());
        cal.add(Calendar.MINUTE, 30);
        return cal;
    }

    /**
     * LocationManager is fetched only when a device-based path may be used and permission is held;
     * otherwise it stays null and initLocationListener builds no listener.
     */
    private void initLocationManager() {
        if ((isDeviceApiEnabled() || shouldUseGoogleLocation()) && hasLocationPermission()) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private void initLocationListener() {
        // Depends on locationManager, so it must run after initLocationManager, as both onCreate
        // and restartLocationUpdates order it.
        if ((isDeviceApiEnabled() || shouldUseGoogleLocation()) && locationManager != null) {
            locationListener = new LocationListener() {
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onLocationChanged(Location location) {
                    // Only the first fix after a request counts; later updates are ignored until
                    // requestLocation or obtainLocation clears the flag.
                    if (locationReceived) return;

                    // Device-only mode: the fix is delivered at once and listening stops.
                    if (isDeviceApiEnabled()) {
                        locationReceived = true;
                        if (settingsCallback != null) {
                            settingsCallback.onLocationReceived(location);
                            settingsCallback = null;
                        }
                        if (requestCallback != null) {
                            requestCallback.onLocationReceived(location);
                            requestCallback = null;
                        }
                        if (locationManager != null) {
                            locationManager.removeUpdates(locationListener);
                        }

                        // Убеждаемся, что местоположение обрабатывается последовательно
                        synchronized (LocationActivity.class) {
                            // Synchronized on the class, so storing and logging from any instance
                            // of this activity do not interleave.
                            LocationState.getInstance().setLocation(location);
                            String message = String.format("Location obtained from device api %1$s", getLocationSourceDescription());
                            Logger.getInstance().debug(LocationActivity.class, message);
                        }
                    } else if (shouldUseGoogleLocation()) {
                        // In the combined mode a device fix wins at once and also cancels a
                        // pending delayed fused delivery.
                        locationReceived = true;
                        if (timeoutDisposable != null) {
                            timeoutDisposable.dispose();
                            timeoutDisposable = null;
                        }
                        if (settingsCallback != null) {
                            settingsCallback.onLocationReceived(location);
                            settingsCallback = null;
                        }
                        if (requestCallback != null) {
                            requestCallback.onLocationReceived(location);
                            requestCallback = null;
                        }
                        if (locationManager != null) {
                            locationManager.removeUpdates(locationListener);
                        }

                        // Убеждаемся, что местоположение обрабатывается последовательно
                        synchronized (LocationActivity.class) {
                            LocationState.getInstance().setLocation(location);
                            String message = String.format("Location obtained from device api %1$s", getLocationSourceDescription());
                            Logger.getInstance().debug(LocationActivity.class, message);
                        }
                    }
                }
            };
        }
    }

    private void initFusedClient() {
        // Built whenever fused updates may be needed; the request asks for a fix every 1000 ms, at
        // most every 500 ms, with the priority derived from the GPS flag.
        if (isGoogleApiEnabled() || shouldUseGoogleLocation()) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            locationRequest = new LocationRequest();
            locationRequest.setInterval(1000L);
            locationRequest.setFastestInterval(500L);
            locationRequest.setPriority(getLocationPriority());
        }
    }

    private void initLocationCallback() {
        // Depends on fusedLocationClient, so initFusedClient must run first.
        if ((isGoogleApiEnabled() || shouldUseGoogleLocation()) && fusedLocationClient != null) {
            final LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    if (locationReceived) return;

                    // Google либо используется всегда, либо приходит, когда Яндекс отвалился
                    if (isGoogleApiEnabled() || yandexFailed) {
                        // The fix is final only with isGoogleApiEnabled or after a
                        // YandexLocationProvider failure; in the other shouldUseGoogleLocation
                        // cases locationReceived stays false, so a device or
                        // YandexLocationProvider fix can still win during the 2000 ms delay.
                        locationReceived = true;
                    }

                    // getLastLocation returns the newest fix of the batch.
                    Location location = result.getLastLocation();

                    // Получаем результат после анализа настроек или запроса прав
                    if (settingsCallback != null && (isGoogleApiEnabled() || yandexFailed)) {
                        settingsCallback.onLocationReceived(location);
                        settingsCallback = null;
                    }
                    if (requestCallback != null && (isGoogleApiEnabled() || yandexFailed)) {
                        requestCallback.onLocationReceived(location);
                        requestCallback = null;
                    }

                    // Updates stop after the first result in every mode, the delayed one included;
                    // the device listener is removed too, so in the combined mode only the timer
                    // or a YandexLocationProvider fix can still deliver.
                    if (fusedLocationClient != null) {
                        fusedLocationClient.removeLocationUpdates(fusedCallbackHolder);
                    }
                    if (locationManager != null) {
                        locationManager.removeUpdates(locationListener);
                    }

                    // Убеждаемся, что местоположение обрабатывается последовательно
                    synchronized (LocationActivity.class) {
                        // The fix is stored in LocationState here even while the consumers still
                        // wait for the delay.
                        if (isGoogleApiEnabled() || shouldUseGoogleLocation()) {
                            String message = String.format("Location obtained from google api %1$s", getLocationSourceDescription());
                            Logger.getInstance().debug(LocationActivity.class, message);
                            LocationState.getInstance().setLocation(location);
                        }
                    }

                    // Выдаем результат после задержки
                    if (shouldUseGoogleLocation()) {
                        // Also runs after a direct delivery when yandexFailed is set;
                        // onGoogleLocation then returns at once because locationReceived is
                        // already true.
                        scheduleDelayedLocation(location);
                    }
                }
            };

            fusedCallbackHolder = new ForwardingLocationCallback(locationCallback);
        }
    }

    // Location Settings callbacks
    private void onSettingsSuccess(LocationSettingsResponse locationSettingsResponse) {
        // A passing settings check is what starts updates; nothing is requested before it.
        requestLocation();
    }

    // Location Settings callbacks
    private void onSettingsFailure(boolean promptUser, Exception e) {
        // Only a resolvable failure with promptUser shows the system settings dialog; any other
        // failure ends the request silently. The dialog time is recorded in LocationState first,
        // and request code 4240 is matched again in onActivityResult.
        if (promptUser && e instanceof ResolvableApiException) {
            try {
                LocationState.getInstance().setDialogTimeout(System.currentTimeMillis());
                ((ResolvableApiException) e).startResolutionForResult(this, 4240);
            } catch (IntentSender.SendIntentException ignored) {
            }
        }
    }

    private void onPermissionResult(boolean promptUser, com.tbruyelle.rxpermissions2.Permission permission) throws Exception {
        // A denied permission ends the request without calling the consumer.
        if (permission.granted) {
            checkLocationSettings2(promptUser);
        }
    }

    private void onYandexLocation(Location location) throws Exception {
        if (locationReceived) return;

        // Нулевые координаты отбрасываем
        if (location.getLatitude() == 0 || location.getLongitude() == 0) {
            // A fix with either coordinate exactly 0 is dropped without setting locationReceived:
            // latitude 55.7 with longitude 0.0 is dropped, and the other sources may still
            // deliver.
            return;
        }

        // Disposing the stream after the first accepted fix keeps further emissions from reaching
        // this method.
        locationReceived = true;
        if (yandexDisposable != null) {
            yandexDisposable.dispose();
            yandexDisposable = null;
        }
        if (settingsCallback != null) {
            settingsCallback.onLocationReceived(location);
            settingsCallback = null;
        }
        if (requestCallback != null) {
            requestCallback.onLocationReceived(location);
            requestCallback = null;
        }

        // Убеждаемся, что местоположение обрабатывается последовательно
        synchronized (LocationActivity.class) {
            LocationState.getInstance().setLocation(location);
            String message = String.format("Location obtained from yandex api %1$s", "GPS not used");
            Logger.getInstance().debug(LocationActivity.class, message);
        }

        if (shouldUseGoogleLocation()) {
            // In the combined mode the delayed timer starts with this fix, but locationReceived is
            // already true, so it ends without delivering.
            scheduleDelayedLocation(location);
        }
    }

    private void onYandexError(Throwable e) throws Exception {
        // Clearing locationReceived and setting yandexFailed lets the next fused result deliver
        // directly, because the fused callback tests yandexFailed.
        locationReceived = false;
        yandexFailed = true;
        Logger.getInstance().logException(e);

        // Перезапускаем, чтобы ушел дополнительный запрос google
        restartLocationUpdates();
    }

    /**
     * Runs on the main thread after the 2000 ms delay; a fix already delivered by another source
     * makes it return without touching the consumers. It does not store the location, because the
     * fused callback already did.
     */
    private void onGoogleLocation(Location location) throws Exception {
        if (locationReceived) return;

        synchronized (LocationActivity.class) {
            locationReceived = true;
            if (settingsCallback != null) {
                settingsCallback.onLocationReceived(location);
                settingsCallback = null;
            }
            if (requestCallback != null) {
                requestCallback.onLocationReceived(location);
                requestCallback = null;
            }

            String message = String.format("Location obtained from google api %1$s", getLocationSourceDescription());
            Logger.getInstance().debug(LocationActivity.class, message);

            timeoutDisposable.dispose();
        }
    }

    private void onGoogleError(Throwable e) throws Exception {
        Logger.getInstance().logException(e);
        timeoutDisposable.dispose();
    }

    /**
     * Operator precedence groups the middle term: true when isLocationApi2 is set, when GPS is
     * required while hasNetworkConnectivity is false, or once the YandexLocationProvider has
     * failed.
     */
    private boolean shouldUseGoogleLocation() {
        return LocationState.getInstance().isLocationApi2()
                || isGpsRequired() && !hasNetworkConnectivity()
                || yandexFailed;
    }

    private boolean isDeviceApiEnabled() {
        return LocationState.getInstance().isLocationApi1();
    }

    /**
     * Thin wrappers over LocationState flags; the private requestLocation tests them in the order
     * isLocationApi0, isLocationApi1, isLocationApi3.
     */
    private boolean isGoogleApiEnabled() {
        return LocationState.getInstance().isLocationApi0();
    }

    private boolean isGpsRequired() {
        return LocationState.getInstance().isLocationApi3();
    }

    /**
     * Used after a YandexLocationProvider failure: it creates any missing client, rebuilds the
     * listener and fused callback (which now see yandexFailed), and starts device and fused
     * updates together without another settings check.
     */
    private void restartLocationUpdates() {
        if (fusedLocationClient == null) {
            initFusedClient();
        }
        if (locationManager == null) {
            initLocationManager();
        }
        initLocationListener();
        initLocationCallback();
        requestLocationManagerUpdates();
        requestFusedLocationUpdates();
    }

    private void requestYandexLocation() {
        yandexDisposable = YandexLocationProvider
                .requestLocation(this)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onYandexLocation, this::onYandexError);
    }

    /**
     * Clears the selected group and the session before restarting at InitialActivity, then closes
     * this activity.
     */
    protected void exitApp() {
        VtmGroupManager.getInstance().reset();
        SessionManager.getInstance().reset();
        InitialActivity.startInitialActivity(this);
        finish();
    }

    /**
     * Resets locationReceived so the next fix is delivered, stores the consumer, then asks for the
     * location permission; a grant leads to the settings check. The subscription is kept in
     * disposables, which onDestroy clears.
     */
    protected void requestLocation(LocationConsumer consumer, boolean promptUser) {
        locationReceived = false;
        requestCallback = consumer;

        final io.reactivex.disposables.Disposable locationDisposable = requestLocationPermission()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((permission) -> onPermissionResult(promptUser, permission),
                        (e) -> Logger.getInstance().logException(e));

        disposables.add(locationDisposable);
    }

    protected void obtainLocation(LocationConsumer consumer, boolean promptUser) {
        locationReceived = false;
        settingsCallback = consumer;
        // The settings dialog is offered only when promptUser is set and LocationState reports the
        // stored location as expired; otherwise a failed settings check ends silently.
        checkLocationSettings2(promptUser && LocationState.getInstance().isLocationExpired());
    }

    protected boolean hasLocationPermission() {
        // Always true below API 23, where permissions are granted at install; from API 23 on, both
        // fine and coarse location must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    protected boolean isLocationFresh() {
        // True while the current time is at or before getExpirationTime.
        Calendar cal = getExpirationTime();
        return Calendar.getInstance().compareTo(cal) <= 0;
    }

    protected boolean isGpsEnabled() {
        // Fetches its own LocationManager, so it works even when the locationManager field was
        // never set.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationState.getInstance().isGpsLocationEnabled() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 4240 is the code passed to startResolutionForResult in onSettingsFailure; any result
        // other than RESULT_OK leaves the pending consumers unanswered.
        if (requestCode == 4240 && resultCode == RESULT_OK) {
            requestLocation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // В момент создания выясняем, какой провайдер подключен, и запрашивать местоположение будем у него
        initLocationManager();
        // initFusedClient must precede initLocationCallback, and initLocationManager must precede
        // initLocationListener, because each later step checks the object the earlier one created.
        initFusedClient();
        initLocationCallback();
        initLocationListener();

        // Created after the init calls; requestLocation must not run before onCreate
        // or disposables is still null.
        disposables = new CompositeDisposable();
    }

    @Override
    protected void onDestroy() {
        // Removes fused and device updates, ends the timer and the stream, and drops both
        // consumers before the activity goes away.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(fusedCallbackHolder);
            fusedLocationClient = null;
        }
        if (timeoutDisposable != null && !timeoutDisposable.isDisposed()) {
            timeoutDisposable.dispose();
        }
        if (yandexDisposable != null && !yandexDisposable.isDisposed()) {
            yandexDisposable.dispose();
        }
        fusedCallbackHolder = null;
        settingsCallback = null;
        requestCallback = null;
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        locationListener = null;
        disposables.clear();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pausing stops device, fused and YandexLocationProvider requests but keeps the consumers
        // and locationReceived as they are.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(fusedCallbackHolder);
        }
        if (yandexDisposable != null && !yandexDisposable.isDisposed()) {
            yandexDisposable.dispose();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates restart without a new permission or settings check, and only when LocationState
        // holds no location and ServiceStateManager does not block requests.
        if (LocationState.getInstance().getLocation() == null
                && !ServiceStateManager.getInstance().isLocationRequestBlocked()) {
            requestLocation();
        }
    }

    /**
     * Records the group as pending; when hasMultipleVtms is true the choice moves to
     * SelectVtmActivity, otherwise the group is selected, saved and the session reset before
     * restarting at InitialActivity. This activity finishes in both cases.
     */
    protected void onVtmGroupSelected(VtmGeoObject geoObject) {
        VtmGroupManager.getInstance().setPendingGroup(geoObject);
        if (VtmGroupManager.getInstance().hasMultipleVtms()) {
            SelectVtmActivity.startWithSelection(this);
        } else {
            VtmGroupManager.getInstance().selectSubItem(geoObject);
            VtmGroupManager.getInstance().saveSelection();
            SessionManager.getInstance().reset();
            InitialActivity.startInitialActivity(this);
        }
        finish();
    }
}
