/*
 * A map pin that shows the address of one route point of a taxi order, a badge with the minutes
 * until a crew can arrive, and progress spinners. pointType picks the point, and displayType picks
 * where it is read from: the current OrderManager draft, or an Order2 work copy set by the caller.
 * refreshView reads that address and writes it unless geocoding is running, recomputes the minutes
 * and schedules the edit icon to come back. updateMinutes estimates minutes from the distance
 * between the first cached crew and the draft's first address, then setPoint draws either that
 * badge or a static icon. showCrewsProgress sets a pending flag that holds off non-forced minute
 * updates for point 0 until updateMinutes(true) or cancelMinutesRequest.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class PinView extends BaseView {

    /**
     * Callback run once the address part is hidden; hideAddressWithCallback and showAddress either
     * call it directly or hand it to ViewAnimations.
     */
    public interface HideCallback {

        void onAddressHidden();
    }

    /**
     * Static icons shared by all pins and indexed by pointType, so setPoint accepts only 0 to 3;
     * any other value throws ArrayIndexOutOfBoundsException when the icon is read.
     */
    private static final Drawable[] pointIcons;
    /**
     * Assumed travel speed for the minutes estimate: 17000 m / 60 min ≈ 283.33 m per minute.
     */
    private static final float metersPerMinute;

    static {
        pointIcons = new Drawable[4];
        pointIcons[0] = ResourceUtils.getDrawable(R.drawable.ic_departure_for_pin);
        pointIcons[1] = ResourceUtils.getDrawable(R.drawable.ic_arrival_for_pin);
        pointIcons[2] = ResourceUtils.getDrawable(R.drawable.ic_stop);
        pointIcons[3] = ResourceUtils.getDrawable(R.drawable.icon_favorites);

        // 17 km/h
        metersPerMinute = 283.33334f;
    }

    public enum OrderMode { CREATE_ORDER, UPDATE_ORDER }

    private View pinBackground;
    private ImageView pinRoundImage;

    private ImageView pinPoint;
    private View clickableArea;
    private boolean interactable;
    private ConstraintLayout rootLayout;
    private TextView addressTitle;
    private TextView addressSubtitle;

    /**
     * Route point shown: 0 the first address, 1 the last, 2 the next stop, 3 the draft of the
     * other OrderManager (create mode only, null in update mode). Only point 0 gets the minutes
     * badge and the crews spinner.
     */
    private int pointType = 0;

    private ImageView editIcon;
    /**
     * While true, refreshView leaves the address text untouched, so a running geocode is not
     * overwritten by the stored address.
     */
    private boolean geocodeInProgress;
    /**
     * Width offered by the parent in the last measure pass; the show and hide animations receive
     * three quarters of it.
     */
    private int measuredWidth;
    private ProgressBar requestProgress;
    private ProgressBar crewsProgress;

    /**
     * Estimated minutes until a crew reaches the pickup, or -1 when there is no estimate; only
     * values from 1 to 15 are kept.
     */
    private int minutesTag = -1;
    /**
     * Set by showCrewsProgress; while true, updateMinutes(false) on point 0 returns without
     * changing anything.
     */
    private boolean minutesPending;
    private boolean addressVisible;
    private OrderMode displayType = OrderMode.CREATE_ORDER;
    /**
     * Order being edited; used as the address source only when displayType is UPDATE_ORDER.
     */
    private Order2 updatedOrderWorkCopy;
    /**
     * When false, restoreEditIcon neither shows the pencil nor resets its alpha.
     */
    private boolean showPencil = true;

    /**
     * This constructor never reads attributes, so interactable stays false and no touch listener
     * is installed; clicks are ignored until setInteractable(true) is called before
     * setOnClickListener.
     */
    public PinView(Context context) {
        super(context);
        initView();
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initView();
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initView();
    }

    /**
     * Acts only on point 0. It switches pinPoint to FIT_CENTER with the pin padding once (the
     * scale-type check skips this when already set), then builds a new bitmap from the current
     * minutesTag on every call.
     */
    private void showTimeBadge() {
        if (pointType == 0) {
            if (pinPoint.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                final int padding = (int) getContext().getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
                pinPoint.setPadding(padding, padding, padding, padding);
                pinPoint.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            pinPoint.setImageDrawable(createTimeDrawable());
        }
    }

    private Drawable createTimeDrawable() {
        // Draws the inflated time layout into a bitmap, so the badge is a static image that must
        // be rebuilt to change.
        Bitmap bm = ResourceUtils.createBitmapFromView(createTimeView(minutesTag));
        return new BitmapDrawable(getContext().getResources(), bm);
    }

    private AddressBeforeCreating getAddressForCreatingOrder() {
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        if (draft != null) {
            // Returns null when there is no draft or pointType is outside 0 to 3.
            if (pointType == 0) {
                return draft.getFirstOption();
            } else if (pointType == 1) {
                return draft.getLastOption();
            } else if (pointType == 2) {
                // The next stop is picked using the manager's current state code.
                return draft.getNextAddress(OrderManager.getInstance().getStateCode());
            }  else if (pointType == 3) {
                // Point 3 reads a different OrderManager, the one in the orders package, not the
                // draft above.
                return ru.zenrenix.taxophone.orders.OrderManager.getInstance().getDraft();
            }
        }
        return null;
    }

    @SuppressLint("SwitchIntDef")
    private AddressBeforeCreating getAddressForUpdatingOrder() {
        if (updatedOrderWorkCopy != null) {
            if (pointType == 0) {
                return updatedOrderWorkCopy.getFirstAddressPoint();
            } else if (pointType == 1) {
                return updatedOrderWorkCopy.getDestination();
            } else if (pointType == 2) {
                // The value of getPassengers is used as the stop index; -1 gives no stop and the
                // method returns null.
                int stopIndex = updatedOrderWorkCopy.getPassengers();
                if (stopIndex != -1) {
                    return updatedOrderWorkCopy.getStopPoint(stopIndex);
                }
            }
        }
        return null;
    }

    private AddressBeforeCreating getCurrentAddress() {
        return displayType == OrderMode.CREATE_ORDER
                ? getAddressForCreatingOrder() : getAddressForUpdatingOrder();
    }

    private View createTimeView(int minutes) {
        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's layout params are dropped; the view is only
        // drawn to a bitmap, never attached.
        View view = inflater.inflate(R.layout.layout_pin_view_time, null);
        TextView amountTextView = view.findViewById(R.id.time_value);
        TextView unitTextView = view.findViewById(R.id.time_unit);

        amountTextView.setText(String.valueOf(minutes));
        unitTextView.setText(R.string.pin_view_minutes_abbr);
        return view;
    }

    private void initView() {
        // Inflated without attaching so the children can be bound before the view is added as this
        // pin's content.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_pin_view, this, false);
        bindViews(view);
        setImagesToViews(view);
        addView(view);
    }

    private void bindViews(View view) {
        pinRoundImage = view.findViewById(R.id.pre_screen_position_pin_point_round);
        rootLayout = view.findViewById(R.id.pre_screen_position_pin_root);
        pinPoint = view.findViewById(R.id.pre_screen_position_pin_point);
        addressTitle = view.findViewById(R.id.pre_screen_position_pin_address_title);
        addressSubtitle = view.findViewById(R.id.pre_screen_position_pin_address_subtitle);
        clickableArea = view.findViewById(R.id.clickable_area);
        editIcon = view.findViewById(R.id.pre_screen_position_pin_edit);
        requestProgress = view.findViewById(R.id.pre_screen_position_request_progress);
        crewsProgress = view.findViewById(R.id.pre_screen_crews_request_in_progress);
        pinBackground = view.findViewById(R.id.pre_screen_position_pin_background);

        // Below API 21 the indeterminate spinner is tinted by hand with the accent colour.
        if (Build.VERSION.SDK_INT < 21) {
            requestProgress.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PinView);
        // Index 0 of the PinView styleable; defaults to true when the attribute is absent.
        interactable = ta.getBoolean(0, true);
        ta.recycle();

        // The touch listener is installed only here, so only the attribute-based constructors get
        // it.
        setupTouchListener();
    }

    /**
     * Runs after the delay set in scheduleEditIconRestore. It hides the request spinner shown by
     * showRequestProgress and brings back the pencil, whose alpha setShowPencil had set to 0.
     */
    private void restoreEditIcon() {
        if (editIcon.getAlpha() != 1 && showPencil) {
            editIcon.setAlpha(1);
        }
        requestProgress.setVisibility(INVISIBLE);
        if (showPencil) {
            editIcon.setVisibility(VISIBLE);
        }
    }

    private void setImagesToViews(View view) {
        ImageView imageUpLayer = view.findViewById(R.id.pre_screen_position_pin_up_layer);
        imageUpLayer.setImageDrawable(ResourceUtils.getDrawable(R.drawable.pre_screen_position_pin_up_layer));
    }

    /**
     * Reports the event as consumed when the pin is not interactable, so this view's own touch
     * handling does not run; when interactable it passes through.
     */
    private boolean onPinTouch(View v, MotionEvent t) {
        return !interactable;
    }

    /**
     * Repeats the crew, draft and coordinate checks of updateMinutes. The request-sent and feature
     * checks are covered because minutesTag is -1 when they fail.
     */
    private boolean canShowMinutes() {
        Crew crew = CrewCache.getInstance().getFirstCrew();
        if (crew == null) {
            return false;
        }
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft == null) {
            return false;
        }
        AddressBeforeCreating beforeCreatingAddress = orderDraft.getFirstOption();
        return beforeCreatingAddress != null && beforeCreatingAddress.hasCoordinates();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        setOnTouchListener((v, t) -> onPinTouch(v, t));
    }

    /**
     * Type 2 gets the large stroke width, all others the normal one. The round image's drawable
     * must be a GradientDrawable, or the cast throws.
     */
    public void setPointRoundStyle(int pointRoundType) {
        int strokeWidth = (int) getResources().getDimension(R.dimen.pin_point_round_stroke_width);
        if (pointRoundType == 2) {
            strokeWidth = (int) getResources().getDimension(R.dimen.pin_point_round_large_stroke_width);
        }

        GradientDrawable drawable = (GradientDrawable) pinRoundImage.getDrawable();
        if (drawable != null) {
            int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
            drawable.setStroke(strokeWidth, accentColor);
        }
    }

    @Override
    public void refreshView() {
        AddressBeforeCreating address = getCurrentAddress();
        // When the current point and mode give no address, nothing is refreshed, not even the
        // minutes.
        if (address != null) {
            if (!geocodeInProgress) {
                setAddress(address);
            }
            // Non-forced, so it is skipped while a crews request is pending on point 0.
            updateMinutes(false);
            scheduleEditIconRestore();
        }
    }

    public void cancelMinutesRequest() {
        // Clearing the flag first keeps the following non-forced update from returning early; that
        // update hides the crews spinner and recomputes the badge.
        minutesPending = false;
        updateMinutes(false);
    }

    public void hideAddress(boolean animated) {
        hideAddressWithCallback(animated, null);
    }

    public void hideAddressWithCallback(boolean animated, HideCallback callback) {
        addressVisible = false;
        // Text is cleared at once in both branches; only the visibility and width handling differ.
        addressTitle.setText(null);
        addressSubtitle.setText(null);

        // Without animation the pin collapses to the width of the round image and the callback
        // runs synchronously.
        if (!animated) {
            addressTitle.setVisibility(View.GONE);
            addressSubtitle.setVisibility(View.GONE);
            requestProgress.setVisibility(View.GONE);
            editIcon.setVisibility(View.GONE);
            pinBackground.getLayoutParams().width = pinRoundImage.getWidth();
            pinBackground.setVisibility(View.GONE);

            ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
            // Before the first layout the round image is 0 px wide, so a fixed dimension is used
            // to keep the root from collapsing to nothing.
            params.width = pinRoundImage.getWidth() == 0
                    ? (int) getContext().getResources().getDimension(R.dimen.extra_extra_large_margin)
                    : pinRoundImage.getWidth();
            rootLayout.setLayoutParams(params);
            rootLayout.requestLayout();

            if (callback != null) {
                callback.onAddressHidden();
            }
        } else ViewAnimations.animatePinIn(pinBackground, addressTitle, addressSubtitle,
                requestProgress, editIcon, rootLayout,
                (int) (measuredWidth * 0.75f),
                pinRoundImage.getWidth(),
                callback);

    }

    /**
     * The int is boxed; -1 means no estimate.
     */
    public Integer getMinutesTag() {
        return minutesTag;
    }

    public Order2 getUpdatedOrderWorkCopy() {
        return updatedOrderWorkCopy;
    }

    /**
     * Address views are made visible before the animation starts. The animation gets the round
     * image width and three quarters of measuredWidth.
     */
    public void showAddress(HideCallback callback) {
        addressVisible = true;
        addressTitle.setVisibility(View.VISIBLE);
        addressSubtitle.setVisibility(View.VISIBLE);
        pinBackground.setVisibility(View.VISIBLE);


        ViewAnimations.animatePinPair(pinBackground, addressTitle, addressSubtitle,
                rootLayout, pinRoundImage.getWidth(), (int) (measuredWidth * 0.75), callback);
    }

    public void hideLayers() {
        findViewById(R.id.pre_screen_position_pin_up_layer).setVisibility(GONE);
        findViewById(R.id.pre_screen_position_pin_down_layer).setVisibility(GONE);
    }

    /**
     * new Handler() uses the calling thread's looper, so a thread with a looper is needed,
     * normally the main thread. Each call posts another restore 250 ms later, and earlier posts
     * are not cancelled.
     */
    public void scheduleEditIconRestore() {
        new Handler().postDelayed(this::restoreEditIcon, 250);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the size from the parent's spec, not the final measured width; under an
        // UNSPECIFIED spec this can be 0.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    }

    public boolean isAddressHidden() {
        return !addressVisible;
    }

    /**
     * A null address clears both lines. An empty title or district leaves the old text of that
     * line in place. An address with only coordinates shows a fixed string instead of its title.
     */
    public void setAddress(AddressBeforeCreating address) {
        if (address != null) {
            if (!(TextUtils.isEmpty(address.getTitle()))) {
                addressTitle.setText(address.getTitle());
                addressTitle.setText(!address.hasOnlyCoordinates()
                        ? address.getTitle()
                        : getResources().getString(R.string.address_view_only_coordinates));
            }
            if (!TextUtils.isEmpty(address.getDistrict())) {
                addressSubtitle.setText(address.getDistrict());
            }
        } else {
            addressTitle.setText(null);
            addressSubtitle.setText(null);
        }
    }

    public void setDisplayType(OrderMode displayType) {
        this.displayType = displayType;
    }

    public void setGeocodeInProgress(boolean geocodeInProgress) {
        this.geocodeInProgress = geocodeInProgress;
    }

    public void setInteractable(boolean interactable) {
        // Affects later setOnClickListener calls and the touch listener; a listener already set on
        // clickableArea stays in place.
        this.interactable = interactable;
    }

    /**
     * Clicks go to the inner clickable area instead of this view, and the listener is dropped
     * entirely when the pin is not interactable.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        if (interactable) {
            clickableArea.setOnClickListener(listener);
        }
    }

    public void setPoint(int pointType) {
        this.pointType = pointType;
        // The badge needs point 0, a first crew, a draft first address with coordinates, and a
        // computed minutesTag; every other case shows the static icon.
        if (pointType == 0 && canShowMinutes() && minutesTag != -1) {
            showTimeBadge();
        } else {
            // Scale type and padding change only when leaving the badge style, so the badge layout
            // is undone once.
            if (pinPoint.getScaleType() != ImageView.ScaleType.CENTER) {
                pinPoint.setScaleType(ImageView.ScaleType.CENTER);
                final int padding = (int) getContext().getResources().getDimension(R.dimen.small_margin);
                pinPoint.setPadding(padding, padding, padding, padding);
            }
            pinPoint.setImageDrawable(pointIcons[pointType]);
        }
        this.pointType = pointType;
    }

    public void setShowPencil(boolean showPencil) {
        // Alpha 0 hides the pencil at once; the next restoreEditIcon makes it visible again only
        // when showPencil is true.
        this.showPencil = showPencil;
        editIcon.setAlpha(0);
    }

    public void setUpdatedOrderWorkCopy(Order2 updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    public void showCrewsProgress() {
        // Only for the pickup point of a sent, non-preorder request with the feature on and
        // special transport inactive. It hides the pin icon, shows the spinner and drops the old
        // estimate until updateMinutes runs again.
        if (pointType == 0
                && OrderManager.getInstance().isRequestSent()
                && CrewCache.getInstance().isFeatureEightEnabled()
                && !OrderManager.getInstance().isPreOrder()
                && !SpecialTransportManager.getInstance().isActive()) {
            pinPoint.setAlpha(0f);
            crewsProgress.setVisibility(VISIBLE);
            minutesTag = -1;
            minutesPending = true;
        }
    }

    public void showRequestProgress() {
        // The reverse of restoreEditIcon: the spinner takes the pencil's place.
        if (requestProgress.getAlpha() != 1) {
            requestProgress.setAlpha(1);
        }
        requestProgress.setVisibility(VISIBLE);
        editIcon.setVisibility(INVISIBLE);
    }

    public void updateMinutes(boolean isForce) {
        // isForce bypasses a pending crews request on point 0. Every other path clears the pending
        // state and makes the pin icon visible again.
        if (minutesPending && !isForce && pointType == 0) return;
        pinPoint.setAlpha(1f);
        crewsProgress.setVisibility(GONE);
        minutesPending = false;

        if (!OrderManager.getInstance().isRequestSent()
                || SpecialTransportManager.getInstance().isActive()
                || !CrewCache.getInstance().isFeatureEightEnabled()) {
            minutesTag = -1;
        } else {
            Crew crew = CrewCache.getInstance().getFirstCrew();
            if (crew == null) {
                minutesTag = -1;
            } else {
                OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
                if (orderDraft == null) {
                    minutesTag = -1;
                } else {
                    AddressBeforeCreating beforeCreatingAddress = orderDraft.getFirstOption();
                    if (beforeCreatingAddress == null || !beforeCreatingAddress.hasCoordinates()) {
                        minutesTag = -1;
                    } else {
                        // distanceTo returns metres. For example, 1000 m / 283.33 ≈ 3.5, cast to
                        // 3; 100 m gives 0.35, raised to 1; 5000 m gives 17.6, cast to 17, which
                        // is above 15, so -1.
                        Location location = new Location("");
                        location.setLatitude(crew.getLatitude());
                        location.setLongitude(crew.getLongitude());

                        Location dstLoc = new Location("");
                        dstLoc.setLatitude(beforeCreatingAddress.getLatitude());
                        dstLoc.setLongitude(beforeCreatingAddress.getLongitude());

                        float distance = location.distanceTo(dstLoc);
                        float minutesForDst = distance / metersPerMinute;
                        minutesTag = (int) Math.max(minutesForDst, 1f);

                        if (minutesTag > 15f) {
                            minutesTag = -1;
                        }
                    }
                }
            }
        }
        // Redraws the pin so the new value shows as a badge, or as the static icon when it is -1.
        setPoint(pointType);
    }

    /**
     * Shows the current address again (the same as refreshView).
     */
    public void refreshAddress() {
        refreshView();
    }
}
