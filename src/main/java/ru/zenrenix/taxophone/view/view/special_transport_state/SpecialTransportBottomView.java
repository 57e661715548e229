/*
 * Draws a bottom bar with one button whose top icon depends on the display type and whose text
 * changes with a fade while the bar is visible. A click notifies the listener and records that a
 * cancel happened, which callers read through wasCancelled.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SpecialTransportBottomView extends BaseView {

    public enum DisplayType { ORDER, HISTORY }

    private Button cancelButton;

    private DisplayType displayType;
    private OnCancelListener listener;
    /**
     * Set to true only after a click reaches a listener; nothing here resets it.
     */
    private boolean cancelled = false;

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(R.layout.layout_special_transport_bottom_view, this, true);

        findCancelButton(root);

        setupListeners();
    }

    /**
     * Must run before the change it animates: beginDelayedTransition captures the current state of
     * root_view and fades the next layout change over 500 ms. Skipped while the view is not shown.
     */
    private void animateLayoutChange() {
        if (isShown()) {
            ViewGroup layoutRoot = findViewById(R.id.root_view);
            Transition transition = new Fade();
            transition.setDuration(500L);
            TransitionManager.beginDelayedTransition(layoutRoot, transition);
        }
    }

    private void setupListeners() {
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    private void findCancelButton(View root) {
        cancelButton = root.findViewById(R.id.cancel_button);
    }

    /**
     * Without a listener the click is ignored and cancelled stays false.
     */
    private void onCancelClicked(View view) {
        if (listener != null) {
            listener.onCancel();
            cancelled = true;
        }
    }

    public SpecialTransportBottomView(Context context) {
        super(context);
        initViews();
    }

    public SpecialTransportBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SpecialTransportBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    public void refreshView() {
        Drawable buttonIcon;

        // The icon is drawn above the button text. With no display type set the method returns and
        // the current icon stays.
        if (displayType == DisplayType.ORDER) {
            buttonIcon = ResourceUtils.getDrawable(R.drawable.icon_card_remove_pressed);
        } else if (displayType == DisplayType.HISTORY) {
            buttonIcon = ResourceUtils.getDrawable(R.drawable.ic_back_to_history);
        } else {
            return;
        }

        cancelButton.setCompoundDrawablesWithIntrinsicBounds(null, buttonIcon, null, null);
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    /**
     * The text change fades in when the bar is on screen and applies at once otherwise.
     */
    public void setButtonText(int buttonTextResources) {
        animateLayoutChange();
        cancelButton.setText(buttonTextResources);
    }

    /**
     * Only stores the type; the icon changes on the next refreshView or updateIcon.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setListener(OnCancelListener listener) {
        this.listener = listener;
    }

    public interface OnCancelListener {
        void onCancel();
    }

    /**
     * Sets the button icon for the display type (the same as refreshView).
     */
    public void updateIcon() {
        refreshView();
    }
}
