/*
 * Serves as the RxJava map step in loadGroupInfo: each fetched group info is saved through
 * VtmGroupManager, then passed on unchanged.
 */
package ru.zenrenix.taxophone.vtm.group;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class GroupInfoSaver implements Function {

    public final VtmGroupManager manager;

    public GroupInfoSaver(VtmGroupManager manager){
        this.manager = manager;
    }

    @Override
    public final Object apply(Object value) {
        manager.saveGroupInfo((VtmGroupInfo) value);
        // Returning the input keeps the value flowing, although loadGroupInfo only needs
        // completion.
        return value;
    }
}
