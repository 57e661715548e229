/*
 * Writes the chosen city name and company key to the preference keys SelectionRestorer reads, and
 * mirrors them in a static VtmGroupLink shared by every caller.
 */
package ru.zenrenix.taxophone.vtmgroup.selection;

import ru.zenrenix.taxophone.preferences.AppPreferences;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupLink;

public class SelectionStore {

    private static VtmGroupLink state = new VtmGroupLink();

    public static void setSelectedCity(VtmGeoObject city) {
        // A null city, or a city without a name, gives null, which is then stored as the selected
        // city.
        String cityName = city != null && city.getName() != null ? city.getName() : null;
        if (cityName != null && cityName.equals(state.getLinkUrl())) {
            return;
        }
        AppPreferences.putString("selectedCity", cityName);
        state.setLinkTitle(cityName);
    }

    public static void setLastProgram(VtmCompany company) {
        // A null company or a company with a null key clears the stored program key in preferences
        // and in the shared link.
        String programKey = company != null ? company.getTmKey() : null;
        if (programKey != null) {
            if (!programKey.equals(state.getLinkTitle())) {
                AppPreferences.putString("LastProgramKey", programKey);
                state.setLinkUrl(programKey);
            }
            return;
        }
        AppPreferences.putString("LastProgramKey", null);
        state.setLinkUrl(null);
    }
}
