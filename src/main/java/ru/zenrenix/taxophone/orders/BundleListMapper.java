package ru.zenrenix.taxophone.orders;

import g.a.s.f_2;

import java.util.List;

public final class BundleListMapper implements f_2 {
    public static final BundleListMapper INSTANCE = new BundleListMapper();

    private BundleListMapper() {
    }

    /**
     * Identity cast of the incoming list.
     */
    @Override
    public final Object apply(Object obj) throws Exception {
        List list = (List) obj;
        return list;
    }
}
