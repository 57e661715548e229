/*
 * Configurable top bar whose setters mostly just store title, subtitle, colour theme, height type,
 * back-button state and driver photo, while refreshView later applies them all to the views
 * inflated in init. Callers therefore set values first and then call refreshView, which does
 * nothing until isReady reports true. The colour theme picks background and text colours and
 * restyles the back button. The height type both resizes the root container and overrides the
 * measured height in onMeasure. One click listener is wired to three views: the back button by a
 * normal click, the flipped back button on touch-up, and the whole bar on touch-down; the last two
 * are gated by closeByTouching.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;
import ru.zenrenix.taxophone.view.view.order.model.TextScale;

public class TopBarView extends BaseView {

    /**
     * Dimension resource ids for the two header heights, looked up in refreshView.
     */
    private static final int HEADER_VIEW_HEIGHT_INCREASED = R.dimen.header_view_height_increased;
    private static final int HEADER_VIEW_HEIGHT = R.dimen.header_view_height;


    private String title;
    private String subtitle;
    /**
     * Read only by updateBackButtonSize, which runs only for the WHITE background, so this value
     * has no effect under other themes.
     */
    @Nullable
    private ThemeColor backBackgroundType;
    /**
     * Null leaves background, text colours and back-button style as inflated; refreshView skips
     * the whole colour block.
     */
    @Nullable
    private ThemeColor backgroundType;
    /**
     * Null leaves the bar's height to the layout; otherwise it drives both the container height
     * and onMeasure.
     */
    @Nullable
    private TextScale topBarHeightType;

    /**
     * Defaults to centred; applied to the title view on every refreshView.
     */
    private int titleGravity = Gravity.CENTER;

    private View backgroundView;

    private ImageView backButtonImageView;
    private View backButtonFlippedImageView;

    private TextView titleTextView;
    private TextView subtitleTextView;
    /**
     * When false, the flipped back button's and the bar's touch listeners ignore touches, and
     * setCloseByTouching hides the flipped button.
     */
    private boolean closeByTouching = true;

    private ConstraintLayout rootContainer;

    /**
     * False by default, so the title stays hidden until setShouldShowTitle(true) is followed by
     * refreshView.
     */
    private boolean shouldShowTitle;

    private boolean backButtonVisible;
    /**
     * Chooses which of the two back-button views is shown when backButtonVisible is true.
     */
    private boolean backButtonFlipped;

    @Nullable
    private Drawable driverPhoto;

    private TabLayout pagerIndicator;
    private ImageView driverPhotoImageView;


    public TopBarView(Context context) {
        super(context);
        init();
    }

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout is inflated with attachToRoot false and then added explicitly. findViews must
        // run before applyBackIcon, because applyBackIcon dereferences backButtonImageView.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_top_bar, this, false));
        findViews();
        applyBackIcon();
    }

    @SuppressLint("ClickableViewAccessibility")
    private OnTouchListener createUpTouchListener(final View.OnClickListener listener) {
        return (v, event) -> onUpTouch(listener, v, event);
    }

    private void applyBackIcon() {
            backButtonImageView.setImageDrawable(ResourceUtils.getTintedIcon(R.drawable.ic_arrow_back, R.color.secondary_accent_color_for_top_bar));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setRootClickListener(final View.OnClickListener listener) {
        this.setOnTouchListener((v, event) -> onDownTouch(listener, v, event));
    }

    private void findViews() {
        rootContainer = findViewById(R.id.top_bar_view_root_container);
        backButtonImageView = findViewById(R.id.top_bar_back_button_image_view);
        backButtonFlippedImageView = findViewById(R.id.top_bar_back_button_flipped_image_view);
        titleTextView = findViewById(R.id.top_bar_title_text_view);
        subtitleTextView = findViewById(R.id.top_bar_subtitle_text_view);
        backgroundView = findViewById(R.id.top_bar_background_view);
        pagerIndicator = findViewById(R.id.indicator);
        driverPhotoImageView = findViewById(R.id.driver_photo);
    }

    private boolean onUpTouch(View.OnClickListener listener, View v, MotionEvent event) {
        // Null listener or closeByTouching false means the touch is silently ignored.
        if (event.getAction() == MotionEvent.ACTION_UP && closeByTouching && listener != null) {
            listener.onClick(v);
        }

        // Returns false so the touch is not consumed and the view's own touch handling still runs.
        return false;
    }

    private boolean onDownTouch(View.OnClickListener listener, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && closeByTouching && listener != null) {
            listener.onClick(v);
        }

        return false;
    }

    /**
     * Called only from the WHITE branch of refreshView. A null type gives a dark round button with
     * a white arrow at medium size, and WHITE gives a shadowed button with a back_button_color
     * arrow at big size. Any other type only adds the right padding and returns early, leaving
     * size and drawables as they were.
     */
    private void updateBackButtonSize() {
        int backButtonSize;
        if (backBackgroundType == null) {
            backButtonImageView.setBackgroundResource(R.drawable.selector_pre_screen_dark_round_button);
            backButtonImageView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_arrow_back, R.color.white));
            backButtonSize = (int) getResources().getDimension(R.dimen.medium_icon_size);
        } else switch (backBackgroundType)
        {
            case WHITE: {
                backButtonImageView.setBackgroundResource(R.drawable.universal_round_shadow_background);
                backButtonImageView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_arrow_back, R.color.back_button_color));
                backButtonSize = (int) getResources().getDimension(R.dimen.big_icon_size);
                break;
            }
            default: {
                int additionalMargin = (int) getResources().getDimension(R.dimen.micro_margin);
                backButtonImageView.setPadding(0, 0, additionalMargin, 0);
                return;
            }
        }
        // Width and height get the same value, so the button is square, for example big_icon_size
        // by big_icon_size for WHITE.
        ViewGroup.LayoutParams params = backButtonImageView.getLayoutParams();
        params.height = backButtonSize;
        params.width = backButtonSize;
        backButtonImageView.setLayoutParams(params);
        backButtonImageView.requestLayout();
        // The right-hand padding of micro_margin is applied in every branch, so the arrow sits
        // slightly left of the button's centre.
        int additionalMargin = (int) getResources().getDimension(R.dimen.micro_margin);
        backButtonImageView.setPadding(0, 0, additionalMargin, 0);
    }

    private void applyTitleWithSubtitleLayout() {
        // Cloning copies the container's current constraints, so only the two connections below
        // change and everything else in the layout is kept.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootContainer);
        // Linking the title's bottom to the subtitle's top and back forms a vertical chain, so the
        // two texts stack as a pair.
        constraintSet.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM, R.id.top_bar_subtitle_text_view, ConstraintSet.TOP);
        constraintSet.connect(R.id.top_bar_subtitle_text_view, ConstraintSet.TOP, R.id.top_bar_title_text_view, ConstraintSet.BOTTOM);
        constraintSet.applyTo(rootContainer);
        rootContainer.requestLayout();
    }

    private void centerTitleLayout() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootContainer);
        // Pinning the title's top and bottom to the container replaces the link to the subtitle
        // and centres the title vertically.
        constraintSet.connect(R.id.top_bar_title_text_view, ConstraintSet.TOP, R.id.top_bar_view_root_container, ConstraintSet.TOP);
        constraintSet.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM, R.id.top_bar_view_root_container, ConstraintSet.BOTTOM);
        constraintSet.applyTo(rootContainer);
        rootContainer.requestLayout();
    }


    private void updateDriverPhoto() {
        driverPhotoImageView.setImageDrawable(driverPhoto);
        // INVISIBLE rather than GONE keeps the photo's space in the layout when there is no photo.
        driverPhotoImageView.setVisibility(driverPhoto != null ? VISIBLE : INVISIBLE);
    }

    @Override
    public void refreshView() {
        // Views are only touched once the base view reports ready; before that, stored values wait
        // for a later call.
        if (!isReady()) return;

        // Both back views are GONE when the back button is hidden; otherwise exactly one is shown,
        // depending on backButtonFlipped.
        backButtonImageView.setVisibility(backButtonVisible &&!backButtonFlipped ? VISIBLE : GONE);
        backButtonFlippedImageView.setVisibility(backButtonVisible && backButtonFlipped ? VISIBLE : GONE);

        titleTextView.setVisibility(shouldShowTitle ? VISIBLE : GONE);
        // A null or empty subtitle hides its view; the same test at the end picks the stacked or
        // centred layout.
        subtitleTextView.setVisibility(subtitle != null && !subtitle.isEmpty() ? VISIBLE : GONE);
        titleTextView.setText(title);
        subtitleTextView.setText(subtitle);
        titleTextView.setGravity(titleGravity);

        // DARK_TRANSPARENT, SECONDARY_ACCENT and ACCENT fall out of the switch to the shared
        // back-button restyle below it. WHITE and any other value leave the labelled block early
        // and skip that restyle.
        applyBackground:
        if (backgroundType != null)
        {
            // Computed once for the padding in the shared back-button restyle after the switch.
            int additionalMargin = (int) getResources().getDimension(R.dimen.micro_margin);

            switch (backgroundType) {
                case DARK_TRANSPARENT: {
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), android.R.color.transparent, getContext().getTheme()));
                    titleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    subtitleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    break;
                }

                case SECONDARY_ACCENT: {
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_accent_color_for_top_bar, getContext().getTheme()));
                    titleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    subtitleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    break;
                }

                case ACCENT: {
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.accent, getContext().getTheme()));
                    titleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));
                    subtitleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));
                    break;
                }

                case WHITE: {
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), android.R.color.white, getContext().getTheme()));
                    titleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_accent_color));
                    subtitleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_accent_color));
                    // the white style sets up its own back button
                    updateBackButtonSize();
                    // Leaving the labelled block stops the shared restyle from overwriting what
                    // updateBackButtonSize just set.
                    break applyBackground;
                }

                default:
                    break applyBackground;
            }
            // Gives every theme that reaches here the same round selector and secondary-accent
            // arrow, whatever backBackgroundType holds.
            backButtonImageView.setBackgroundResource(R.drawable.selector_pre_screen_round_button);
            backButtonImageView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_arrow_back, R.color.secondary_accent_color_for_top_bar));
            backButtonImageView.setPadding(0, 0, additionalMargin, 0);
        }

        if (topBarHeightType != null && rootContainer != null) {
            float headerHeight = 0;
            // Only NORMAL and INCREASED assign a height from their dimension resources.
            switch (topBarHeightType) {
                case NORMAL: {
                    headerHeight = getResources().getDimension(HEADER_VIEW_HEIGHT);
                    break;
                }
                case INCREASED: {
                    headerHeight = getResources().getDimension(HEADER_VIEW_HEIGHT_INCREASED);
                    break;
                }
            }
            // Rounded to the nearest pixel, so a dimension of 56.6 px gives a container height of
            // 57.
            rootContainer.getLayoutParams().height = Math.round(headerHeight);
            requestLayout();
        }

        if (subtitle != null && !subtitle.isEmpty()) {
            applyTitleWithSubtitleLayout();
        } else {
            centerTitleLayout();
        }
        // Runs last, so the photo's visibility follows the most recently set driverPhoto on every
        // refresh.
        updateDriverPhoto();
    }

    public TabLayout getPagerIndicator()
    {
        return pagerIndicator;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measures normally first; then only the height is replaced and the measured
        // width is kept.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (topBarHeightType != null) {
            // NORMAL measures this view at the normal header height, any other non-null type at
            // the increased height, matching what refreshView set on the container.
            float adaptiveHeight = (topBarHeightType.equals(TextScale.NORMAL)) ? getResources().getDimension(R.dimen.header_view_height) : getResources().getDimension(R.dimen.header_view_height_increased);
            // Rounding before the int cast turns 56.6 into 57 instead of truncating it to 56.
            adaptiveHeight = Math.round(adaptiveHeight);
            this.setMeasuredDimension(getMeasuredWidth(), (int) adaptiveHeight);
        }
    }

    /**
     * Only stores the state; the two back views change on the next refreshView.
     */
    public void setBackButtonState(boolean visible, boolean flipped)
    {
        this.backButtonVisible = visible;
        this.backButtonFlipped = flipped;
    }


    /**
     * Stored only. A null or empty subtitle makes the next refreshView hide the subtitle and
     * centre the title.
     */
    public void setTitleAndSubtitle(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    /**
     * Unlike most setters, this takes effect immediately: the title is limited to one line and cut
     * with an ellipsis at the end.
     */
    public void setTitleEllipsize() {
        TextViewCompat.setTextAppearance(titleTextView, 1);
        titleTextView.setMaxLines(1);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Takes effect immediately. The size uses COMPLEX_UNIT_PX because getDimension already returns
     * pixels.
     */
    public void setTitleLargeStyle() {
        titleTextView.setMaxLines(1);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.large_text_size));
    }

    public void setBackBackgroundType(@Nullable ThemeColor backBackgroundType) {
        this.backBackgroundType = backBackgroundType;
    }

    public void setBackgroundType(@Nullable ThemeColor backgroundType) {
        this.backgroundType = backgroundType;
    }

    /**
     * The plain back button uses an ordinary click, which is not gated by closeByTouching. The
     * flipped button reacts on touch-up and the bar on touch-down; those two are gated.
     */
    public void setClickListener(final View.OnClickListener listener) {
        backButtonImageView.setOnClickListener(listener);
        backButtonFlippedImageView.setOnTouchListener(createUpTouchListener(listener));
        setRootClickListener(listener);
    }

    /**
     * Sets the flipped button's visibility immediately, but the next refreshView overwrites it
     * from backButtonVisible and backButtonFlipped.
     */
    public void setCloseByTouching(boolean closeByTouching) {
        this.closeByTouching = closeByTouching;
        backButtonFlippedImageView.setVisibility(closeByTouching ? VISIBLE : GONE);
    }

    /**
     * Stored only; a null photo makes the next refreshView clear the image and make the view
     * INVISIBLE.
     */
    public void setDriverPhoto(@Nullable Drawable driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    /**
     * Applied to the pager indicator immediately, without waiting for refreshView.
     */
    public void setPagerVisibility(int visibility) {
        pagerIndicator.setVisibility(visibility);
    }

    public void setShouldShowTitle(boolean shouldShowTitle) {
        this.shouldShowTitle = shouldShowTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleGravity(int gravity) {
        this.titleGravity = gravity;
    }

    /**
     * onMeasure reads this on the next measure pass, but the container's height changes only on
     * refreshView.
     */
    public void setTopBarHeightType(@Nullable TextScale topBarHeightType) {
        this.topBarHeightType = topBarHeightType;
    }

}
