package ru.zenrenix.taxophone.ui.tariffs;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Binding class in the form the Butter Knife processor generates it: binds the fields of
 * TariffsActivity to the views of its layout.
 */
public final class TariffsActivity_ViewBinding implements Unbinder {
    public TariffsActivity_ViewBinding(TariffsActivity target) {
        // Views are looked up from the window's decor view, so an id anywhere in the window is
        // found.
        this(target, target.getWindow().getDecorView());
    }

    public TariffsActivity_ViewBinding(TariffsActivity target, View source) {
        // Throws when the layout lacks the id or the view has another type.
        target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", ViewGroup.class);
        target.topBarView = Utils.findRequiredViewAsType(source, R.id.top_bar_view, "field 'topBarView'", TopBarView.class);
    }

    @Override
    public void unbind() {

    }
}
