/*
 * A list row for one payment option. It inflates a fixed item layout into itself, keeps references
 * to the child views, and offers setters that callers use to fill in the icon, title, comment,
 * amount, check mark, two progress spinners and a remove-card button. Some setters also change the
 * layout: the three-argument icon setter resizes the icon and moves the title, and the comment
 * setter changes the title's bottom margin. Each setter relies on the constructor having already
 * bound every child field.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

public class PaymentOptionsItemView extends ConstraintLayout {

    private ImageView checkIcon;
    private ProgressBar cardsProgress;
    private ProgressBar bonusProgress;

    private ImageView iconView;
    private ImageView removeCardImage;
    private TextView amountView;
    private TextView commentView;
    private TextView titleView;
    private View divider;
    private View itemView;

    public PaymentOptionsItemView(Context context) {
        super(context);
        initViews();
    }

    public PaymentOptionsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PaymentOptionsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Compact mode multiplies both base item dimensions by 1.55 and removes the icon padding and
     * left margin. For example, a base height of 40 px becomes (int)(40 * 1.55) = 62 px.
     * Non-compact mode keeps the base size and adds nano padding on all sides plus the start
     * margin. isScaledIcon chooses CENTER, which draws the drawable unscaled, over CENTER_INSIDE,
     * which shrinks it to fit.
     */
    private void updateIconLayout(final boolean isCompact, final boolean isScaledIcon) {

        MarginLayoutParams iconViewLayoutParams = (MarginLayoutParams) iconView.getLayoutParams();

        float verticalScale = isCompact ? 1.55f : 1f;
        float horizontalScale = isCompact ? 1.55f : 1f;

        iconViewLayoutParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height) * verticalScale);
        iconViewLayoutParams.width = (int) (getResources().getDimension(R.dimen.payment_item_width) * horizontalScale);

        if (isCompact) {
            iconView.setPadding(0, 0, 0, 0);
            iconViewLayoutParams.leftMargin = 0;
        }
        else {
            int padding = (int) getResources().getDimension(R.dimen.nano_margin);
            iconView.setPadding(padding, padding, padding, padding);
            iconViewLayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.payment_options_start_margin);
        }

        ImageView.ScaleType iconScaleType = isScaledIcon ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_INSIDE;

        iconView.setScaleType(iconScaleType);
        iconView.setLayoutParams(iconViewLayoutParams);
        iconView.requestLayout();
    }

    /**
     * Null and empty comments are handled the same way. Without a comment, the title gets a small
     * bottom margin. With a comment, the margin is zero so the comment text sits directly under
     * the title.
     */
    private void updateTitleMargin(String comment) {
        MarginLayoutParams titleMarginLayoutParams = (MarginLayoutParams) titleView.getLayoutParams();

        if (comment == null || comment.isEmpty()) {
            titleMarginLayoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
        } else {
            titleMarginLayoutParams.bottomMargin = 0;
        }

        titleView.setLayoutParams(titleMarginLayoutParams);
    }

    private void setTitleLayout(final boolean isCompact) {
        MarginLayoutParams titleLayoutParams = (MarginLayoutParams) titleView.getLayoutParams();
        // The title's left margin follows the icon mode: smallest margin for compact icons, normal
        // margin otherwise. This keeps it consistent with the icon sizing chosen in
        // updateIconLayout.
        titleLayoutParams.leftMargin = isCompact ? (int) (getResources().getDimension(R.dimen.smallest_margin)) : (int) (getResources().getDimension(R.dimen.normal_margin));
        titleView.setLayoutParams(titleLayoutParams);
        titleView.requestLayout();
    }

    private void initViews() {

        // The layout is inflated with attachToRoot false and then added explicitly. The inflated
        // ConstraintLayout therefore becomes a child of this view, and the lookups below search
        // inside that child.
        ConstraintLayout rootView = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.list_item_payment_options, this, false);

        addView(rootView);

        // Each of these IDs must exist in the inflated layout. findViewById returns null for a
        // missing ID, and the setter that uses that field would then throw.
        itemView = rootView.findViewById(R.id.item_payment_options_view);
        iconView = rootView.findViewById(R.id.item_payment_options_icon);
        titleView = rootView.findViewById(R.id.item_payment_options_title);
        commentView = rootView.findViewById(R.id.item_payment_options_comment);
        amountView = rootView.findViewById(R.id.item_payment_options_amount);
        checkIcon = rootView.findViewById(R.id.item_payment_options_check);
        cardsProgress = rootView.findViewById(R.id.item_payment_options_cards_progress);
        bonusProgress = rootView.findViewById(R.id.item_payment_options_bonus_progress);
        removeCardImage = rootView.findViewById(R.id.item_payment_card_remove);
        divider = rootView.findViewById(R.id.divider);
    }

    public void setCardProgress(final boolean state) {
        // GONE takes the spinner out of the layout entirely, so it occupies no space while hidden.
        cardsProgress.setVisibility(state ? VISIBLE : GONE);
    }

    public void setBonusProgress(final boolean state) {
        bonusProgress.setVisibility(state ? VISIBLE : GONE);
    }

    public void setActiveAmount(final boolean isActive) {
        if (isActive)
            amountView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        else
            amountView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
    }

    public void setActiveTitle(final boolean isActive) {
        if (isActive)
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        else
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
    }

    public void setRemoveCardImageVisibility(final boolean state) {
        removeCardImage.setVisibility(state ? VISIBLE : GONE);
    }

    public void setDividerVisible(final boolean state) {
        // Unlike the other toggles, the divider uses INVISIBLE, so the row keeps the divider's
        // space whether it is shown or not.
        divider.setVisibility(state ? VISIBLE : INVISIBLE);
    }

    /**
     * Use this overload when the icon's size mode matters. The resource-id overload only swaps the
     * image and leaves size, padding, scale type and title margin as they were last set.
     */
    public void setIcon(Drawable drawable, boolean isCompact, boolean isScaledIcon) {
        iconView.setImageDrawable(drawable);
        updateIconLayout(isCompact, isScaledIcon);
        setTitleLayout(isCompact);
    }

    public void setAmount(String amountText) {
        amountView.setText(amountText);
    }

    public void setCheckIcon(Drawable drawable) {
        checkIcon.setImageDrawable(drawable);
    }

    public void setClickListener(OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }

    /**
     * This override forwards to the inner item view and toggles its focusability along with
     * clickability. The clickable state of this outer view itself is left unchanged.
     */
    @Override
    public void setClickable(boolean state) {
        itemView.setFocusable(state);
        itemView.setClickable(state);
    }

    public void setComment(String comment) {
        commentView.setText(comment);
        // The comment view becomes visible even when the text is null or empty. Only the title
        // margin responds to whether there is any text.
        commentView.setVisibility(VISIBLE);

        updateTitleMargin(comment);
    }

    public void setIcon(int drawableResId) {
        iconView.setImageResource(drawableResId);
    }

    public void setRemoveCardClickListener(OnClickListener listener) {
        removeCardImage.setOnClickListener(listener);
    }

    public void setTitle(int titleResId) {
        titleView.setText(titleResId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
