/*
 * Handles deep links that open the app and the referral checks that follow them. handleIntent
 * dispatches on the "t" query parameter. "r" stores the link's referral code and VTM group and
 * marks the app as opened from a link, "p" passes provider parameters to NavigationState, and any
 * other value is read as a route into DumbLocationStore, with the type saved. Later,
 * getReferralStatus checks the stored link against the current VTM group, the login state and the
 * profile state. On success it moves the code into the invite promo slot. getWrongVtmMessage
 * builds the text shown when the groups differ.
 */
package ru.zenrenix.taxophone.referral;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.location.cache.DumbLocationStore;
import ru.zenrenix.taxophone.location.cache.NavigationState;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.referral.prefs.ReferralProfile;
import ru.zenrenix.taxophone.referral.prefs.ReferralStorage;

public class ReferralManager {
    /**
     * The link group comes from the "vk" parameter stored by handleReferralUri; it is compared
     * with the name of the group currently checked in VtmGroupManager.
     */
    private boolean isSameVtm() {
        String linkVtm = ReferralStorage.getLinkVtmFromIntent();
        String currentVtm = VtmGroupManager.getInstance().getCheckedGroupName();

        return linkVtm.equals(currentVtm);
    }

    /**
     * The start point is read from from_str and from_coord, and the destination from to_str and
     * to_coord; both are tagged with source "map". Missing parameters leave the matching fields
     * unset, and pid, pic and gid are stored alongside as provider, name and radius.
     */
    private void handleRouteUri(Uri uri) {
        String provider = uri.getQueryParameter("pid");
        DumbLocationStore.getInstance().setProvider(provider);
        String providerName = uri.getQueryParameter("pic");
        DumbLocationStore.getInstance().setName(providerName);

        AddressBeforeCreating state = new AddressBeforeCreating();
        state.setAddress(uri.getQueryParameter("from_str"));
        String valueFromStr = uri.getQueryParameter("from_coord");
        if (valueFromStr != null) {
            // Coordinates come as "lat,lon", for example "55.75,37.61". Any other count of parts,
            // or a part that is not a number, is ignored.
            String[] splits = valueFromStr.split(",");
            if (splits.length == 2) {
                try {
                    Double latitude = Double.valueOf(splits[0]);
                    Double longitude = Double.valueOf(splits[1]);
                    state.setLatitude(latitude);
                    state.setLongitude(longitude);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        state.setSource("map");
        DumbLocationStore.getInstance().setLocation(state);

        AddressBeforeCreating lastState = new AddressBeforeCreating();
        lastState.setAddress(uri.getQueryParameter("to_str"));
        String valueToStr = uri.getQueryParameter("to_coord");
        if (valueToStr != null) {
            // The destination coordinates follow the same "lat,lon" rule as the start.
            String[] splits = valueToStr.split(",");
            if (splits.length == 2) {
                try {
                    Double latitude = Double.valueOf(splits[0]);
                    Double longitude = Double.valueOf(splits[1]);
                    lastState.setLatitude(latitude);
                    lastState.setLongitude(longitude);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        lastState.setSource("map");
        DumbLocationStore.getInstance().setLastLocation(lastState);

        String value = uri.getQueryParameter("gid");
        if (value != null) {
            // A "gid" that is not an integer is ignored.
            try {
                DumbLocationStore.getInstance().setRadius(Integer.valueOf(value));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private void handleProviderUri(Uri uri) {
        String pid = uri.getQueryParameter("pid");
        NavigationState.getInstance().setPid(pid);

        String pic = uri.getQueryParameter("pic");
        NavigationState.getInstance().setPic(pic);
    }

    /**
     * Either value may be null when its parameter is absent from the link.
     */
    private void handleReferralUri(Uri uri) {
        String rc = uri.getQueryParameter("rc");
        ReferralStorage.setLinkCodeFromIntent(rc);

        String vk = uri.getQueryParameter("vk");
        ReferralStorage.setLinkVtmFromIntent(vk);
    }

    /**
     * Fills the wrong-VTM template with the title of the link's group. When that group has items,
     * a second template listing them is appended, joined by ", " through each item's toString; for
     * example, items A and B give "A, B".
     */
    public String getWrongVtmMessage(Context context) {
        String correctVtm = ReferralStorage.getLinkVtmFromIntent();
        String correctGroupTitle = VtmGroupManager.getInstance().getGroupTitle(correctVtm);
        String wrongVtmMessage = String.format(context.getString(R.string.provider_referral_wrong_vtm), correctGroupTitle);

        List<VtmGeoObject> groupOfCorrectVtm = VtmGroupManager.getInstance().getItemsOfGroup(correctVtm);
        if (groupOfCorrectVtm == null || groupOfCorrectVtm.isEmpty()) {
            return wrongVtmMessage;
        }

        String wrongVtmMessageAppendix = String.format(context.getString(R.string.provider_referral_wrong_vtm_append), TextUtils.join(", ", groupOfCorrectVtm));

        return wrongVtmMessage + wrongVtmMessageAppendix;
    }

    /**
     * A link with no data or an empty "t" parameter changes nothing.
     */
    public void handleIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        String linkType = uri.getQueryParameter("t");
        if (TextUtils.isEmpty(linkType)) {
            return;
        }

        switch (linkType) {
            case "r": {
                handleReferralUri(uri);
                // Only referral links set this flag, and getReferralStatus checks it first.
                ReferralStorage.setOpenedFromLink(true);
                break;
            }
            case "p": {
                handleProviderUri(uri);
                break;
            }
            default: {
                // every other link type carries a route
                handleRouteUri(uri);
                ReferralStorage.setLinkType(linkType);
                break;
            }
        }
    }

    /**
     * Moves the link code into the invite promo slot and clears the link data. This happens only
     * when a code is pending and the current client has not already used an invite code.
     */
    public void persistPendingCode() {
        String codeFromIntent = ReferralStorage.getLinkCodeFromIntent();
        if (!TextUtils.isEmpty(codeFromIntent) && !ReferralProfile.isProfileActive()) {
            ReferralStorage.setInvitePromoCode(codeFromIntent);
            ReferralStorage.clearIntentData();
        }
    }

    /**
     * The checks run in this order: opened from a link, same VTM group, logged in, invite not yet
     * used. Wrong-group and already-used outcomes clear the link code, so later calls return
     * REF_NOT_OPENED_FROM_LINK. REF_NOT_AUTH keeps the code, so the check can succeed after login.
     */
    public String getReferralStatus() {
        if (!ReferralStorage.wasOpenedFromLink()) {
            return "REF_NOT_OPENED_FROM_LINK";
        }

        if (!isSameVtm()) {
            ReferralStorage.clearIntentData();
            return "REF_WRONG_VTM";
        }

        if (!AuthRepository.getInstance().hasToken()) {
            return "REF_NOT_AUTH";
        }

        if (ReferralProfile.isProfileActive()) {
            ReferralStorage.clearIntentData();
            return "REF_ALREADY_USED";
        }

        persistPendingCode();

        return "REF_OKAY";
    }
}
