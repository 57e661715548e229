/*
 * Base for activities that apply data from a referral link to the order being built and report the
 * link's status. syncReferralData moves the origin and destination stored in the integration order
 * session into OrderManager and selects a crew type. checkReferralStatus turns the pending link
 * status into a priority, shows a warning dialog for the problem cases and returns whether the
 * flow may go on.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.DialogInterface;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.location.cache.DumbLocationStore;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.view.activities.AuthActivity;

@SuppressLint("Registered")
public class ReferralLinkActivity extends androidx.appcompat.app.AppCompatActivity {
    protected void syncReferralData() {
        DumbLocationStore orderSession = IntegrationManager.getInstance().getOrderSession();
        AddressBeforeCreating originAddress = orderSession.getLocation();
        if ((originAddress != null) && originAddress.isValid()) {
            OrderManager.getInstance().setAddressFor(originAddress);
            OrderManager.getInstance().setPreviousAddress(originAddress);
            // Clearing the stored origin once it is applied keeps a later sync from setting it
            // again.
            orderSession.setLocation(null);
        }
        AddressBeforeCreating destinationAddress = orderSession.getLastLocation();
        if ((destinationAddress != null) && destinationAddress.isValid()) {
            // Index 1 is the slot after the origin, so a valid last location becomes the second
            // address.
            OrderManager.getInstance().setAddressAt(1, destinationAddress);
            orderSession.setLastLocation(null);
        }
        // Runs on every sync, even when neither address was valid, and uses the value the session
        // returns from getRadius as the crew type id.
        CrewTypeManager.getInstance().selectCrewTypeById(orderSession.getRadius());
    }

    protected void showReferralWarning(String warning) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(warning);
        builder.setPositiveButton(R.string.app_ok, (dialog, which) -> dialog.dismiss());
        // The extra sign-in button is offered only when the text equals the need-auth warning,
        // which checkReferralStatus passes for REF_NOT_AUTH.
        if (warning.equals(getString(R.string.activity_referral_link_warning_need_auth))) {
            builder.setNeutralButton(R.string.activity_referral_link_warning_need_auth_btn, this::onReferralAuthClicked);
        }
        androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void onReferralAuthClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        AuthActivity.start(this);
    }

    protected boolean checkReferralStatus() {
        String status = IntegrationManager.getInstance().getPendingLink();
        int statusPriority;
        String message = null;
        // The status must be non-null, because a switch on a null String throws
        // NullPointerException; any unknown value maps to -1.
        switch (status) {
            case "REF_NOT_AUTH":
                statusPriority = 2;
                break;
            case "REF_NOT_OPENED_FROM_LINK":
                statusPriority = 0;
                break;
            case "REF_WRONG_VTM":
                statusPriority = 1;
                break;
            case "REF_ALREADY_USED":
                statusPriority = 3;
                break;
            case "REF_OKAY":
                statusPriority = 4;
                break;
            default:
                statusPriority = -1;
                break;
        }

        // Priority 0 returns false without a dialog, 1 to 3 show a warning and return false, and 4
        // and -1 return true. For example, REF_ALREADY_USED gives 3, so the warning is formatted
        // with the last route and the method returns false.
        if (statusPriority != 0) {
            switch (statusPriority) {
                case 1:
                    message = IntegrationManager.getInstance().getDeepLinkUrl(this);
                    break;
                case 2:
                    message = getString(R.string.activity_referral_link_warning_need_auth);
                    break;
                case 3:
                    message = getString(R.string.activity_referral_link_warning_already_used,
                            IntegrationManager.getInstance().getLastRoute());
                    break;
                default:
                    return true;
            }
        } else {
            return false;
        }

        showReferralWarning(message);
        return false;
    }
}
