/*
 * An identity mapper that casts its input to List; flatMapIterable uses it to split a list emitted
 * as one item into its elements.
 */
package ru.zenrenix.taxophone.orders;

import io.reactivex.functions.Function;

import java.util.List;

public final class OrderListMapper implements Function {
    public static final OrderListMapper INSTANCE = new OrderListMapper();

    private OrderListMapper() {
    }

    @Override
    public final Object apply(Object obj) throws Exception {
        List list = (List) obj;
        return list;
    }
}
