/*
 * A scroll view holding one text view, built in code, so no layout file is needed; setup
 * configures the screen's top bar and routes its click to the back callback, and showTariffs
 * renders the HTML description into the text.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.common.base.Callback;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

/**
 * The tariffs screen's content: the company's tariff description (HTML) in a scrolling text.
 */
public class TariffsView extends ScrollView implements TariffsViewContract {
    private final TextView tariffsText;

    /**
     * ScrollView takes a single direct child, so this text view is added once here and is all the
     * scrolling content.
     */
    public TariffsView(Context context) {
        super(context);
        tariffsText = new TextView(context);
        addView(tariffsText);
    }

    @Override
    public void setup(TopBarView topBarView, Callback backCallback) {
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonState(true, false);
        topBarView.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
        topBarView.setClickListener(v -> backCallback.call());
        topBarView.setTitle(getContext().getString(R.string.menu_item_tariffs));
        topBarView.refreshView();
    }

    @Override
    public void showTariffs(String tariffs) {
        // A null description becomes empty text instead of being passed to Html.fromHtml.
        tariffsText.setText(tariffs == null ? "" : Html.fromHtml(tariffs));
        // Links in the description react to taps only with this movement method.
        tariffsText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
