/*
 * A tappable link row with a title, an optional subtitle and a tinted arrow. The setters only
 * store the text resource and the display mode. refreshContent then resolves the text, applies the
 * mode's horizontal padding and hides an empty subtitle.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class LinkToOtherViewView extends BaseView {

    /**
     * REQUIREMENT uses small_margin padding; any other set mode uses medium_margin.
     */
    public enum DisplayMode {
        REQUIREMENT,
        ORDER_FINISH,
    }

    @StringRes
    private int textResId;

    private TextView linkView;
    private TextView subtitleView;

    private DisplayMode displayMode;

    public LinkToOtherViewView(Context context) {
        super(context);

        initViews();
    }

    public LinkToOtherViewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public LinkToOtherViewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews();
    }

    private void initViews() {
        // Attaches directly to this view, so findViewById finds the inflated children.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_view_view, this, true);

        linkView = (TextView) findViewById(R.id.link_view);
        subtitleView = (TextView) findViewById(R.id.sub_title);
    }

    private void applyDisplayPadding() {
        // Sets only the left and right padding and sets top and bottom to zero.
        View view = findViewById(R.id.link_root);

        if (displayMode == DisplayMode.REQUIREMENT) {
            setLayoutToRequirement(view);
        } else {
            setLayoutToOrderFinish(view);
        }

        view.requestLayout();
    }

    private void setLayoutToOrderFinish(View view) {
        int padding = (int) getResources().getDimension(R.dimen.medium_margin);
        view.setPadding(padding, 0, padding, 0);
    }

    private void setLayoutToRequirement(View view) {
        int padding = (int) getResources().getDimension(R.dimen.small_margin);
        view.setPadding(padding, 0, padding, 0);
    }

    public View getClickable() {
        return findViewById(R.id.clickable);
    }

    public void setArrowColor(@ColorRes int colorRes) {
        ((ImageView) findViewById(R.id.link_icon)).setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_attrs_more, colorRes));
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setSubtitleResource(@StringRes int stringResId) {
        subtitleView.setText(stringResId);
    }

    public void setTextColor(@ColorRes int colorRes) {
        linkView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), colorRes));
        subtitleView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), colorRes));
    }

    public void setTextResource(@StringRes int stringResId) {
        textResId = stringResId;
    }

    @Override
    public void refreshContent() {
        // Every "…" character is removed; for example "More…" becomes "More".
        String linkText = getResources().getString(textResId);
        if (linkText.contains("…")) {
            linkText = linkText.replace("…", "");
        }

        linkView.setText(linkText);

        // A null mode leaves the padding unchanged.
        if (displayMode != null) {
            applyDisplayPadding();
        }

        CharSequence sequence = subtitleView.getText();
        // A null or empty subtitle is GONE, so it takes no space.
        subtitleView.setVisibility(sequence != null && !sequence.toString().isEmpty() ? VISIBLE : GONE);
    }
}
