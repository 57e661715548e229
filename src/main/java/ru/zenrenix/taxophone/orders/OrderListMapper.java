package ru.zenrenix.taxophone.orders;

import g.a.s.f_2;

import java.util.List;

public final class OrderListMapper implements f_2 {
    public static final OrderListMapper INSTANCE = new OrderListMapper();

    private OrderListMapper() {
    }

    /**
     * Identity cast, letting the list be flattened into single elements.
     */
    @Override
    public final Object apply(Object obj) throws Exception {
        List list = (List) obj;
        return list;
    }
}
