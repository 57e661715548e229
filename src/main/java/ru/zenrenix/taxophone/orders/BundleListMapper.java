/*
 * An identity mapper that casts its input to List; flatMapIterable uses it to split a list emitted
 * as one item into its elements.
 */
package ru.zenrenix.taxophone.orders;

import io.reactivex.functions.Function;

import java.util.List;

public final class BundleListMapper implements Function {
    public static final BundleListMapper INSTANCE = new BundleListMapper();

    private BundleListMapper() {
    }

    @Override
    public final Object apply(Object obj) throws Exception {
        List list = (List) obj;
        return list;
    }
}
