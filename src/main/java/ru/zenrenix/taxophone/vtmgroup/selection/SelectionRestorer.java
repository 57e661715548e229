/*
 * Reapplies choices saved by SelectionStore: the company whose key equals the stored
 * LastProgramKey is marked active, and inside it the first geo object whose name equals the stored
 * selectedCity is enabled. The loop stops at the first matching company, and no company or city is
 * switched off.
 */
package ru.zenrenix.taxophone.vtmgroup.selection;

import ru.zenrenix.taxophone.preferences.AppPreferences;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

public class SelectionRestorer {

    public static void restoreSelection(VtmGroupInfo groupInfo) {
        if (groupInfo == null || groupInfo.getCompanies() == null) {
            return;
        }

        String lastProgramKey = AppPreferences.getString2("LastProgramKey");

        for (VtmCompany company : groupInfo.getCompanies()) {
            // A stored null key never matches, because equals(null) is false, so nothing gets
            // activated.
            if (company.getTmKey().equals(lastProgramKey)) {
                company.setActive(true);
                if (company.getGeoObjects() != null) {
                    // The city preference is read only once a company has matched.
                    String selectedCity = AppPreferences.getString2("selectedCity");
                    for (VtmGeoObject city : company.getGeoObjects()) {
                        if (city.getName().equals(selectedCity)) {
                            city.setEnabled(true);
                            break;
                        }
                    }
                }
                break;
            }
        }
    }
}
