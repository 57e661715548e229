/*
 * Shows the app's dialogs for sign-in errors, network failure, city choice, order cancelling and
 * outdated versions. Each dialog is a fragment that gets its texts, listeners and cancelability
 * set and is then attached to the support fragment manager. Most go through showSafely with this
 * activity, while a few call show directly. Dialogs passed to addPendingFragment are held in a
 * list and attached on the next onResume, in the order they were added.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.dialogs.ActivityStartNotAllowedDialog;
import ru.zenrenix.taxophone.dialogs.ChangeVtmDialog;
import ru.zenrenix.taxophone.dialogs.CityOfferDialog;
import ru.zenrenix.taxophone.dialogs.ClientNotRegisteredDialog;
import ru.zenrenix.taxophone.dialogs.ConfirmMessageDialog;
import ru.zenrenix.taxophone.dialogs.DeprecatedVersionDialog;
import ru.zenrenix.taxophone.dialogs.EmailInformingDialog;
import ru.zenrenix.taxophone.dialogs.NetworkErrorDialog;
import ru.zenrenix.taxophone.dialogs.SingleMessageDialog;
import ru.zenrenix.taxophone.view.activities.ExitActivity;

@SuppressLint("Registered")
public class DialogActivity extends OrderValidationActivity {
    /**
     * Queue of dialogs waiting for the activity to resume; onResume drains and empties it.
     */
    private ArrayList<androidx.fragment.app.DialogFragment> pendingFragments = new ArrayList<>();

    public void addPendingFragment(androidx.fragment.app.DialogFragment fragment) {
        this.pendingFragments.add(fragment);
    }

    protected void openExitScreen() {
        Intent intent = new Intent(this, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Asks before switching to another VTM group; the listener does the switch once confirmed.
     */
    protected void switchVtm(ChangeVtmDialog.ChangeVtmListener listener) {
        showCityOfferSimpleDialog(listener);
    }

    protected void showCityOfferSimpleDialog(ChangeVtmDialog.ChangeVtmListener listener) {
        ChangeVtmDialog cityOfferDialog = new ChangeVtmDialog();
        cityOfferDialog.setListener(listener);
        cityOfferDialog.setCancelable(false);
        // Uses the same tag as showCityOfferDialog, so both city dialogs share one name in the
        // fragment manager.
        cityOfferDialog.showSafely(getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", this);
    }

    protected void showCityOfferDialog(Location location) {
        VtmGeoObject group = VtmGroupManager.getInstance().findNearestItem(location);
        // When no group lies nearest to the location there is nothing to offer, so no dialog is
        // shown.
        if (group == null)
            return;
        CityOfferDialog cityOfferDialog = new CityOfferDialog();
        cityOfferDialog.setListener(new CityOfferDialog.Listener() {
            @Override
            public void onOfferAccepted() {
                onCityOfferAccepted();
            }

            @Override
            public void onYesConfirmed() {
                // The group captured here is the one looked up when the dialog was built, not when
                // the user taps.
                onVtmGroupSelected(group);
            }
        });
        cityOfferDialog.setCityName(group.getName());
        cityOfferDialog.setCancelable(false);
        cityOfferDialog.showSafely(getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", this);
    }

    protected void showClientNotRegisteredDialog() {
        new ClientNotRegisteredDialog().show(getSupportFragmentManager(), "CLIENT_NOT_REGISTERED_DIALOG_TAG");
    }

    protected void showDeprecatedVersionDialog(DeprecatedVersionDialog.Listener listener) {
        DeprecatedVersionDialog deprecatedVersionDialog = new DeprecatedVersionDialog();
        deprecatedVersionDialog.setListener(listener);
        deprecatedVersionDialog.setCancelable(false);
        deprecatedVersionDialog.showSafely(getSupportFragmentManager(), "DEPRECATED_VERSION_DIALOG_TAG", this);
    }

    protected void showCannotCancelOrderDialog() {
        ConfirmMessageDialog confirmMessageDialog = new ConfirmMessageDialog();
        confirmMessageDialog.setTitle(getString(R.string.dialog_about_unable_to_cancel_order_title));
        confirmMessageDialog.setMessage(getString(R.string.available_crews_status_unavailable_status));
        confirmMessageDialog.setNeutralText(getString(R.string.app_ok));
        // The single neutral button only closes the dialog; no other action follows.
        confirmMessageDialog.setNeutralListener(confirmMessageDialog::dismiss);
        // No tag is given, so this dialog cannot be found later by tag.
        confirmMessageDialog.showSafely(getSupportFragmentManager(), null, this);
    }

    protected void showOrderDialog(EmailInformingDialog.Listener listener) {
        EmailInformingDialog informingDialog = new EmailInformingDialog();
        informingDialog.setListener(listener);
        informingDialog.showSafely(getSupportFragmentManager(), null, this);
        // User data is cleared right after the dialog is handed to the fragment manager, before
        // the user has acted on it.
        AuthRepository.getInstance().clearUserData();
    }

    protected void showAttributeValueErrorDialog(String message, SingleMessageDialog.ConfirmListener callback) {
        SingleMessageDialog dialog = new SingleMessageDialog();
        // A null or empty message leaves the dialog's own message unchanged instead of setting a
        // blank one.
        if (message != null && !message.isEmpty())
            dialog.setMessage(message);
        dialog.setCallback(callback);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ATTRIBUTE_VALUE_ERROR_DIALOG_TAG");
    }

    // Server code 121 while signing in
    protected void onTooManyAttempts() {
        showMobileAppNotAllowedDialog();
    }

    // Server code 117 while signing in
    protected void onSessionExpired() {
        showClientNotRegisteredDialog();
    }

    protected void showMobileAppNotAllowedDialog() {
        new ActivityStartNotAllowedDialog().show(getSupportFragmentManager(), "MOBILE_APP_NOT_ALLOWED_DIALOG_TAG");
    }

    public void showNetworkErrorDialog(NetworkErrorDialog.Listener listener) {
        NetworkErrorDialog networkErrorDialog = new NetworkErrorDialog();
        networkErrorDialog.setListener(listener);
        networkErrorDialog.setCancelable(false);
        // The choose-another-VTM option appears if the group manager holds any items or any
        // groups. The call button appears only when a default office phone is set, because
        // TextUtils.isEmpty treats null as empty.
        networkErrorDialog.setShowChooseAnotherVtm(VtmGroupManager.getInstance().hasItems() || VtmGroupManager.getInstance().hasGroups());
        networkErrorDialog.setShowCallButton(!TextUtils.isEmpty(OfficeInfoRepository.getInstance().getDefaultPhone()));
        networkErrorDialog.showSafely(getSupportFragmentManager(), "NETWORK_ERROR_DIALOG_TAG", this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (this.pendingFragments != null) {
            while (!this.pendingFragments.isEmpty()) {
                // Taking from index 0 keeps first-in, first-out order, so the earliest queued
                // dialog is added first.
                androidx.fragment.app.DialogFragment fragment = this.pendingFragments.remove(0);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(fragment, null);
                // Commits while allowing state loss, so adding a dialog does not fail if the state
                // has already been saved.
                transaction.commitAllowingStateLoss();
            }
        }
    }
}
