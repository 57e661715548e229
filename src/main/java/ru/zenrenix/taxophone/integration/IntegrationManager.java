/*
 * Process-wide singleton that gives the rest of the app one entry point for referral,
 * rating-dialog, deep-link and location-store calls. Nearly every method forwards straight to
 * static helpers (ReferralStorage, ReferralConfig, ReferralProfile, DumbLocationStore,
 * NavigationState) or to one of three helper objects built once in the private constructor, so
 * most state lives in those helpers rather than here. The only field its own methods write is the
 * enabled flag. The methods from shouldShowRateDialog to the end each call one earlier method of
 * this class, so changing an earlier method also changes its alias.
 */
package ru.zenrenix.taxophone.integration;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import io.reactivex.Single;

import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.location.cache.DumbLocationStore;
import ru.zenrenix.taxophone.location.cache.NavigationState;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.referral.ReferralChecker;
import ru.zenrenix.taxophone.referral.ReferralLoader;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.referral.prefs.ReferralConfig;
import ru.zenrenix.taxophone.referral.prefs.ReferralProfile;
import ru.zenrenix.taxophone.referral.prefs.ReferralStorage;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

public class IntegrationManager
{
    /**
     * Plain in-memory flag, false until setEnabled is called; nothing here persists it.
     */
    private boolean enabled;

    /**
     * The three helpers below are created once per instance in the constructor and never replaced,
     * so every call through the singleton shares them.
     */
    private ReferralManager deepLinkHandler;

    private ReferralLoader suggestRepository;

    private ReferralChecker orderStatusChecker;

    private static IntegrationManager instance = null;

    /**
     * Used only by resetAll: clears the location store, the stored link type and the order
     * manager's previous address.
     */
    private void resetState()
    {
        DumbLocationStore.reset();
        ReferralStorage.clearLinkType();
        OrderManager.getInstance().setPreviousAddress(null);
    }

    private void clearSession()
    {
        // Overwrites the promo code that getPhoneNumber and getPromoCode read back.
        ReferralStorage.setPromoCode("");
    }

    private IntegrationManager()
    {
        deepLinkHandler = new ReferralManager();
        suggestRepository = new ReferralLoader();
        orderStatusChecker = new ReferralChecker();
    }

    public static IntegrationManager getInstance()
    {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each building an instance.
        if (instance == null)
        {
            synchronized (IntegrationManager.class)
            {
                if (instance == null)
                    instance = new IntegrationManager();
            }
        }
        return instance;
    }

    public boolean isLoggedIn()
    {
        return ReferralStorage.needToShowRateDialog();
    }

    public void handleIntent(Intent intent)
    {
        // Reset before the checks, so a null or non-VIEW intent still leaves the flag that
        // isTripActive reads as false.
        ReferralStorage.setOpenedFromLink(false);
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()))
            return;
        // Only ACTION_VIEW intents reach the deep-link handler; any other action is ignored.
        deepLinkHandler.handleIntent(intent);
    }

    public void clearPendingLink()
    {
        deepLinkHandler.persistPendingCode();
    }

    public void clearLastTrip()
    {
        ReferralStorage.clearRateDialog();
    }

    public void setTrackingEnabled(boolean enabled)
    {
        ReferralStorage.setShownByPush(enabled);
    }

    public void setSessionToken(String token)
    {
        ReferralStorage.setCodeForSharing(token);
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setTimestamp(long timestamp)
    {
        ReferralStorage.setLastSharedDate(timestamp);
    }

    public boolean isServiceActive()
    {
        return ReferralConfig.isRatingEnabled();
    }

    public void loadSessionToken()
    {
        // Stores the profile id as the code for sharing, replacing any value given earlier to
        // setSessionToken; getLastAddress and getFormattedAddress read it back.
        ReferralStorage.setCodeForSharing(ReferralProfile.getProfileId());
    }

    public void restoreSessionToken()
    {
        String name = ReferralProfile.getProfileName();
        // A null or empty profile name leaves the invite promo code as it was.
        if (!TextUtils.isEmpty(name))
        {
            ReferralStorage.setInvitePromoCode(name);
        }
    }

    public boolean isLocationReady()
    {
        // Starts from the global referral switch; when clients are selectable, the current client
        // must also allow referral codes. For example, switch on but client not allowed gives
        // false, while without client selection the switch alone decides.
        boolean ready = ReferralConfig.isReferralEnabled();
        if (ClientManager.getInstance().isClientSelectable())
        {
            if (ready && ClientManager.getInstance().getCurrentClient().isCanUseReferralCodes())
                ready = true;
            else
                ready = false;
        }
        return ready;
    }

    public String getPendingLink()
    {
        return deepLinkHandler.getReferralStatus();
    }

    public boolean isTripActive()
    {
        return ReferralStorage.wasOpenedFromLink();
    }

    public Single<String> getSuggestions(String query)
    {
        return suggestRepository.loadReferral(query);
    }

    public void resetAll()
    {
        // Resolves the singleton again instead of using this, which is the same object; the reset
        // runs before the promo code is overwritten.
        IntegrationManager.getInstance().resetState();
        IntegrationManager.getInstance().clearSession();
    }

    public DumbLocationStore getOrderSession()
    {
        return DumbLocationStore.getInstance();
    }

    public String getDeviceId()
    {
        return ReferralConfig.getFormattedBonus();
    }

    public String getBaseUrl()
    {
        return ReferralStorage.getLinkType();
    }

    public NavigationState getNavigationState()
    {
        return NavigationState.getInstance();
    }

    public String getPhoneNumber()
    {
        return ReferralStorage.getPromoCode();
    }

    public String getAuthToken()
    {
        return ReferralConfig.getInstructionText();
    }

    public String getLastAddress()
    {
        return ReferralStorage.getCodeForSharing();
    }

    public String getLastRoute()
    {
        return ReferralStorage.getInvitePromoCode();
    }

    public String getApiKey()
    {
        return ReferralProfile.getProfileName();
    }

    public String getFormattedAddress()
    {
        String address = getLastAddress();
        String emptyHouse = "";

        // The checked group name goes into the share text along with the stored code; when that
        // code is null the result is an empty string and the config is not consulted.
        String clientName = VtmGroupManager.getInstance().getCheckedGroupName();

        return address != null ? ReferralConfig.getShareText(address, clientName) : emptyHouse;
    }

    public String getRegion()
    {
        return ReferralConfig.getFormattedReferrerBonus();
    }

    public String getDeepLinkUrl(Context context)
    {
        return deepLinkHandler.getWrongVtmMessage(context);
    }

    public void clearCache()
    {
        ReferralStorage.incrementOrdersCounter();
    }

    public boolean isOrderCompleted()
    {
        // With no current order the checker is asked about an empty id; otherwise the numeric id
        // is passed as its decimal string.
        String orderId = "";
        Order order = OrderManager.getInstance().getOrder();

        if (order != null)
            orderId = String.valueOf(order.getId());

        return orderStatusChecker.shouldShow(orderId);
    }

    public boolean hasPromoCode()
    {
        return ReferralStorage.hasPromoCode();
    }

    public boolean isMapEnabled()
    {
        return ReferralStorage.hasCodeForSharing();
    }

    public boolean isTrackingActive()
    {
        return ReferralStorage.hasInvitePromoCode();
    }

    public boolean isDebugBuild()
    {
        return ReferralProfile.isProfileActive();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isOnline()
    {
        return DumbLocationStore.isInitialized();
    }

    public boolean isNavigating()
    {
        return NavigationState.isNavigating();
    }


    public boolean shouldShowRateDialog()
    {
        return isLoggedIn();
    }

    public void disableRateRequests()
    {
        clearLastTrip();
    }

    public boolean canAskForRating()
    {
        return isServiceActive();
    }

    public boolean isReferralEnabled()
    {
        return isLocationReady();
    }

    public String getPromoCode()
    {
        return getPhoneNumber();
    }

    /**
     * Counts the created order for the referral rules.
     */
    public void onOrderCreated()
    {
        // Through clearCache this increments ReferralStorage's orders counter once per call.
        clearCache();
    }

    /**
     * An invite code entered by the user has to be sent with the client data once.
     */
    public boolean isClientUpdateRequired()
    {
        // True when ReferralStorage reports a stored invite promo code, the value
        // restoreSessionToken writes.
        return isTrackingActive();
    }

    public boolean isClientUpdated()
    {
        return isDebugBuild();
    }

    public boolean isTestBuild()
    {
        return hasPromoCode();
    }

    public boolean isMapAvailable()
    {
        return isMapEnabled();
    }

    public boolean isLocationNotNeeded()
    {
        return isOnline();
    }
}
