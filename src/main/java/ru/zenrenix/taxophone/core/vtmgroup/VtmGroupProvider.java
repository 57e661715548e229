package ru.zenrenix.taxophone.core.vtmgroup;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/**
 * Process-wide provider of the selected VTM group (taxi company), handed to the screens by the app
 * component.
 */
public class VtmGroupProvider {
    private static VtmGroupProvider instance;

    private VtmGroupProvider() {
    }

    /**
     * Named instance(), not getInstance() as in the other core singletons.
     */
    public static VtmGroupProvider instance() {
        if (instance == null) {
            instance = new VtmGroupProvider();
        }
        return instance;
    }

    /**
     * The company the user works with now, or null before the group info is loaded.
     */
    public VtmCompany getCheckedCompany() {
        // Looked up on every call, so after a group switch the next call returns the new company.
        return VtmGroupManager.getInstance().findCheckedGroup();
    }
}
