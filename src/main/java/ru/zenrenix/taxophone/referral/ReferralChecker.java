/*
 * Decides whether the referral notice should be shown for a given order, keeping its state per
 * account and VTM group in ReferralStorage and its thresholds in ReferralConfig. shouldShow
 * applies its checks in a fixed order: the feature must be on and the profile id present, the
 * order must not be checked already, and a notice shown by push skips this order once. It then
 * shows on the very first check, after an expired share reset, or when the day or order rule is
 * due. Every branch that shows goes through markShown, which stores the shown flag and the current
 * time.
 */
package ru.zenrenix.taxophone.referral;

import java.util.Date;

import ru.zenrenix.taxophone.referral.prefs.ReferralConfig;
import ru.zenrenix.taxophone.referral.prefs.ReferralProfile;
import ru.zenrenix.taxophone.referral.prefs.ReferralStorage;

public class ReferralChecker {
    /**
     * With a nonzero day count, the notice is due once lastShown + days*24h is in the past; for
     * example, days = 3 and a last show at T make it due after T+3d, and a stored 0 makes it due
     * at once. With days = 0 the order rule applies: orders = 0 never shows, orders = 1 always
     * shows, and otherwise it shows when counter % orders == 1 (orders = 3 shows at counter 1, 4,
     * 7).
     */
    private boolean isShowDueByPeriod() {
        long periodMillis = 24L * 60 * 60 * 1000;

        long days = ReferralConfig.getNoticeDays();
        long lastShownDate = ReferralStorage.getLastShownDate();

        if (days != 0) {
            Date nextDateToShow = new Date(lastShownDate + days * periodMillis);
            return nextDateToShow.before(new Date());
        } else {
            long orders = ReferralConfig.getNoticeOrders();
            int ordersCounter = ReferralStorage.getOrdersCounter();

            return orders != 0 && (orders == 1 || ordersCounter % orders == 1);

        }
    }

    /**
     * The check is off when the setting is 0 or nothing was shared yet (date 0). A share expires
     * after expiredInDays + 1 full days; for example, a setting of 2 expires 3 days after sharing.
     * On expiry the counter goes back to 1, so the order rule fires next, and both dates are
     * zeroed.
     */
    private boolean resetExpiredShare() {
        long periodMillis = 24L * 60 * 60 * 1000;

        long expiredInDays = ReferralConfig.getShareAfterDays();
        long lastSharedDate = ReferralStorage.getLastSharedDate();

        if (expiredInDays == 0) {
            return false;
        }

        if (lastSharedDate == 0) {
            return false;
        }

        boolean shareDateExpired = new Date(lastSharedDate + (expiredInDays + 1) * periodMillis).before(new Date());
        if (shareDateExpired) {
            ReferralStorage.setOrdersCounter(1);
            ReferralStorage.setLastShownDate(0);
            ReferralStorage.setLastSharedDate(0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns true, so the branches in shouldShow can return its result directly.
     */
    private boolean markShown() {
        ReferralStorage.setShown(true);
        ReferralStorage.setLastShownDate(new Date().getTime());
        return true;
    }

    public boolean shouldShow(String order) {
        boolean referralAllowed = ReferralConfig.isReferralEnabled() && ReferralProfile.hasProfileId();
        if (!referralAllowed) {
            return false;
        }

        // The same order is evaluated at most once; repeated calls for it return false.
        if (ReferralStorage.getCheckedOrder().equals(order)) {
            return false;
        }

        // The order is recorded before the push check, so an order whose turn was taken by a push
        // notice also counts as checked.
        ReferralStorage.setCheckedForOrder(order);

        if (ReferralStorage.wasShownByPush()) {
            ReferralStorage.setShownByPush(false);
            return false;
        }

        if (!ReferralStorage.wasShown()) {
            return markShown();
        }

        if (resetExpiredShare()) {
            return markShown();
        }

        if (isShowDueByPeriod()) {
            return markShown();
        }

        return false;
    }
}
