/*
 * Shows the about-company screen with links to the privacy policy, a personal data request by
 * email and, when the map source is Yandex, the Yandex map terms. It also has switches for
 * location, push and email informing. The location switch mirrors the fine or coarse permission
 * and opens the system app settings when toggled, and the push switch writes straight to
 * PushMessageHandler. The email switch sends the new flag through a fresh login and reverts on
 * failure. Network calls run on the io scheduler, report on the main thread and are kept in
 * disposables, which onDestroy disposes.
 */
package ru.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.core.push.PushMessageHandler;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class AboutCompanyActivity extends RestartActivity {

    /**
     * Holds the client-list load and each email-flag request, so that onDestroy can cancel them
     * before their callbacks reach views of a destroyed screen.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private SwitchCompat gpsSwitch;
    private SwitchCompat pushSwitch;
    private SwitchCompat emailSwitch;

    public static void start(Context context) {
        Intent intent = new Intent(context, AboutCompanyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_company);

        TextView privacyContent = findViewById(R.id.privacy_content);
        privacyContent.setOnClickListener(this::onPrivacyClicked);

        TextView rqsData = findViewById(R.id.personal_data_request);
        rqsData.setOnClickListener(this::onPersonalDataClicked);

        TextView yandexTerms = findViewById(R.id.yandex_map_terms);
        yandexTerms.setOnClickListener(this::onYandexTermsClicked);
        yandexTerms.setVisibility(
                MapConfig.MapSource.YANDEX.equals(MapConfig.getInstance().getMapSource())
                        ? View.VISIBLE
                        : View.GONE
        );

        gpsSwitch = findViewById(R.id.gps_request_switcher);
        pushSwitch = findViewById(R.id.push_request_switcher);
        emailSwitch = findViewById(R.id.email_info_switcher);

        setupTopBar();
        setupPushSwitch();
        loadEmailSettings();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Swaps in a listener that ignores changes. Because of this, the setChecked call in
        // updateGpsSwitch on the next onResume cannot open the settings screen by itself.
        setupGpsSwitchListener(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the switch before the settings-opening listener is attached. On the first
        // resume there is no listener yet, and later the inert one from onPause is still in place.
        // Returning from the settings screen lands here, so the switch shows the permission the
        // user left.
        updateGpsSwitch();
        setupGpsSwitchListener(true);
    }

    /**
     * When isProduction or isDebugBuild is true, the whole email block is hidden. Otherwise the
     * switch is enabled only for a client with a non-empty email, and checked only when that email
     * exists and email informing is on. The listener is attached after setChecked, so setting the
     * initial state sends no request.
     */
    private void updateEmailInfoVisibility() {
        if (AuthRepository.getInstance().isProduction() || AuthRepository.getInstance().isDebugBuild()) {
            emailSwitch.setVisibility(View.GONE);
            findViewById(R.id.email_info_msg).setVisibility(View.GONE);
            findViewById(R.id.email_info_comment).setVisibility(View.GONE);
            return;
        }

        ClientInfo clientInfo = ClientManager.getInstance().getCurrentClient();
        emailSwitch.setEnabled(clientInfo != null && !TextUtils.isEmpty(clientInfo.getEmail()));
        emailSwitch.setChecked(clientInfo != null && !TextUtils.isEmpty(clientInfo.getEmail()) && clientInfo.isUseEmailInforming());
        emailSwitch.setOnCheckedChangeListener(createEmailSwitchListener());
    }

    /**
     * Debug builds and sessions without a token skip the network and fill the switch from the
     * client already held. With a token, the client list is fetched first, and the switch is
     * filled on both success and error.
     */
    private void loadEmailSettings() {
        if (AuthRepository.getInstance().isDebugBuild()) {
            updateEmailInfoVisibility();
        } else {
            if (AuthRepository.getInstance().hasToken()) {
                Disposable disposable = ClientManager.getInstance().loadClientsFromServer()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onEmailsLoaded, this::onEmailsError);
                disposables.add(disposable);
            } else {
                updateEmailInfoVisibility();
            }
        }
    }

    /**
     * The returned list is not read here; the switch is built from ClientManager's current client.
     */
    private void onEmailsLoaded(List<ClientInfo> result) throws Exception {
        updateEmailInfoVisibility();
    }

    private void onEmailsError(Throwable error) throws Exception {
        Logger.getInstance().logException(error);
        updateEmailInfoVisibility();
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonState(true, false);
        topBarView.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
        topBarView.setTitle(getString(R.string.activity_about_company_title));

        topBarView.setClickListener(this::onBackClicked);
    }

    private void onPrivacyClicked(View view) {
        PrivacyPolicyActivity.start(this);
    }

    private void setupPushSwitch() {
        pushSwitch.setChecked(PushMessageHandler.getInstance().isLocalPush());
        // Attached after the initial setChecked, so only user toggles reach setPushEnabled.
        pushSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            PushMessageHandler.getInstance().setPushEnabled(isChecked);
        });
    }

    private void updateGpsSwitch() {
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean isPermissionsGranted = locationPermission == PackageManager.PERMISSION_GRANTED || coarseLocationPermission == PackageManager.PERMISSION_GRANTED;
        gpsSwitch.setChecked(isPermissionsGranted);
    }

    private void setupGpsSwitchListener(boolean shouldOpenSettings) {
        // Toggling the switch never changes the permission itself. When shouldOpenSettings is true
        // it sends the user to the app settings, and the next onResume resets the switch to the
        // real permission.
        gpsSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            if (shouldOpenSettings) {
                openAppSettings();
            }
        });
    }

    private void onPersonalDataClicked(View view) {
        sendPersonalDataRequest();
    }

    private void onYandexTermsClicked(View view) {
        openYandexTerms();
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        this.startActivity(intent);
    }

    private void openYandexTerms() {
        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://yandex.ru/legal/maps_termsofuse/"));
        startActivity(googlePlayIntent);
    }

    private CompoundButton.OnCheckedChangeListener createEmailSwitchListener() {
        return (buttonView, isChecked) -> {
            updatePushPermission(isChecked);
        };
    }

    /**
     * Sends the email switch state as the last argument of a new loginWithCredentials call,
     * together with the stored phone, the device id and an empty string. Without a current client
     * name it returns before any request, and the switch stays where the user put it.
     */
    private void updatePushPermission(boolean hasPushEnabled) {
        final String deviceID = AuthRepository.getInstance().getDeviceId();
        final String phone = AuthRepository.getInstance().getPhone();
        String clientName = ClientManager.getInstance().getCurrentClientName();

        if (TextUtils.isEmpty(clientName)) {
            return;
        }

        Disposable disposable = AuthRepository.getInstance().loginWithCredentials(phone, deviceID, "", hasPushEnabled)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPushUpdated, this::onPushUpdateError);
        disposables.add(disposable);
    }

    /**
     * On success the switch state is copied onto the current client, so later rebuilds keep it. On
     * a false result the switch is reverted. With no current client, neither happens.
     */
    private void onPushUpdated(boolean resultCode) {
        if (ClientManager.getInstance().getCurrentClient() != null) {
            if (resultCode) {
                ClientManager.getInstance().getCurrentClient().setUseEmailInforming(emailSwitch.isChecked());
            } else {
                restoreEmailSwitch();
            }
        }
    }

    private void onPushUpdateError(Throwable error) {
        Logger.getInstance().logException(error);
        restoreEmailSwitch();
    }

    /**
     * The listener is detached while the switch is set back to the client's stored flag, so the
     * revert itself does not trigger another request, and then it is attached again. Unlike
     * updateEmailInfoVisibility, this does not check for an email address.
     */
    private void restoreEmailSwitch() {
        ClientInfo clientInfo = ClientManager.getInstance().getCurrentClient();
        emailSwitch.setOnCheckedChangeListener(null);
        emailSwitch.setChecked(clientInfo != null && clientInfo.isUseEmailInforming());
        emailSwitch.setOnCheckedChangeListener(createEmailSwitchListener());
    }

    private void onBackClicked(View view) {
        this.onBackPressed();
    }

    private void sendPersonalDataRequest() {
        VtmCompany selectedGroup = VtmGroupManager.getInstance().findCheckedGroup();
        // The recipient is the email from the office info of the group that VtmGroupManager
        // reports as checked.
        String emailInfo = OfficeInfoRepository.getInstance().getOfficeInfo(selectedGroup).getData().getEmail();

        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + emailInfo));
        this.startActivity(googlePlayIntent);
    }
}
