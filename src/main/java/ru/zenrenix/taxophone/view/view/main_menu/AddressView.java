/*
 * Renders one editable address row as departure, arrival, intermediate stop or suggested entry,
 * reading the current route, entrance and stop settings from the OrderManager singleton and the
 * selected crew type from CrewTypeManager. Callers configure the row through setDisplayingType,
 * setArrivalIndex and setSuggestedDisplayingAddress, none of which redraws by itself, and then a
 * refresh through refreshViews rebuilds the row. refreshViews runs a fixed chain of update methods
 * that each switch on the display type and adjust texts, visibility, margins and ConstraintSet
 * connections of the inflated layout. Several steps read values that earlier steps or the last
 * layout pass produced, so the order of that chain matters.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.order.model.AddressCategory;
import ru.zenrenix.taxophone.view.view.order.model.AddressItem;

/**
 * Every constructor calls initViews, so all view fields are set once construction returns and the
 * public listener setters can be called straight away.
 */
public class AddressView extends BaseView {

    /**
     * Selects which branch each update method takes; while null, every update method that checks
     * it does nothing.
     */
    private AddressCategory displayType;
    /**
     * Only consulted for the SUGGESTED type, by updateAddressTexts and updateSuggestedIcon.
     */
    private AddressItem suggestedAddress;

    private ConstraintLayout constraintLayout;
    private View entranceClickableArea;
    private View addressClickableArea;
    private TextView titleHolder;
    private TextView subtitleView;
    private TextView titleView;
    private TextView entranceNumberView;
    private TextView entranceLabelView;
    private ImageView iconView;
    private View departureTitleDivider;
    private View departureEntranceDivider;
    private ImageView deleteAddressButton;
    private TextView addAddressButton;
    private TextView stopsLabelView;
    private ProgressBar progressBar;
    /**
     * Position handed to the route's getNextAddress for ARRIVAL and STOP rows; it also decides
     * whether the delete button may be hidden, since any non-zero index keeps it visible.
     */
    private int arrivalIndex = 0;

    public AddressView(Context context) {
        super(context);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * For ARRIVAL and STOP, the three helpers must run in this order: updateStopNumber sets the
     * add button's visibility, which updateDeleteButtonMargin reads to pick the delete button's
     * right margin. When stops are not allowed the button is cleared and hidden and the delete
     * button is left untouched.
     */
    private void updateAddAddressButton() {
        if (displayType != null) {
            switch (displayType) {
                case DEPARTURE:
                case SUGGESTED:
                    addAddressButton.setVisibility(GONE);
                    break;
                case ARRIVAL:
                case STOP: {
                    if (!OrderManager.getInstance().isStopsAllowed()) {
                        addAddressButton.setText(null);
                        addAddressButton.setVisibility(GONE);
                        return;
                    }
                    updateStopNumber();
                    updateDeleteButtonStyle();
                    updateDeleteButtonMargin();
                }
            }
        }
    }

    /**
     * Chooses between a single centred line in titleHolder and a title/subtitle pair in titleView
     * and subtitleView, so exactly one of those two presentations carries text at a time.
     */
    private void updateAddressTexts() {
        if (displayType != null) {
            switch (displayType) {
                case DEPARTURE: {
                    AddressBeforeCreating departureAddress = OrderManager.getInstance().getDepartureAddress();

                    // A missing departure and a departure with an empty title both show the grey
                    // placeholder, whose wording depends on whether the selected crew type is a
                    // delivery one.
                    if (departureAddress == null || TextUtils.isEmpty(departureAddress.getTitle())) {
                        titleHolder.setText(getDepartureString());
                        titleHolder.setVisibility(VISIBLE);
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                        titleView.setText(null);
                        subtitleView.setText(null);
                        titleView.setVisibility(View.INVISIBLE);
                        subtitleView.setVisibility(View.INVISIBLE);
                    } else {
                        AddressItem departureAddressItem = new AddressItem(departureAddress);
                        // An address known only by coordinates gets a fixed resource string as its
                        // title instead of its own.
                        if (departureAddressItem.isOnlyCoordinates()) {
                            departureAddressItem.setTitle(
                                    getResources().getString(R.string.address_view_only_coordinates)
                            );
                        }
                        // With a subtitle the two-line presentation is used; without one the title
                        // moves into titleHolder and the pair is made INVISIBLE, so the row keeps
                        // its height.
                        if (!TextUtils.isEmpty(departureAddressItem.getSubtitle())) {
                            titleHolder.setVisibility(GONE);
                            titleHolder.setText(null);
                            titleView.setText(departureAddressItem.getTitle());
                            subtitleView.setText(departureAddressItem.getSubtitle());
                            titleView.setVisibility(VISIBLE);
                            subtitleView.setVisibility(VISIBLE);
                            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        } else {
                            titleView.setText(null);
                            subtitleView.setText(null);
                            titleView.setVisibility(View.INVISIBLE);
                            subtitleView.setVisibility(View.INVISIBLE);
                            titleHolder.setVisibility(VISIBLE);
                            titleHolder.setText(departureAddressItem.getTitle());
                            titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        }
                    }

                    break;
                }
                case ARRIVAL:
                case STOP: {
                    // getNextAddress may return null for this index, which is handled as an empty
                    // address below.
                    OrderDraft arrivalAddresses = OrderManager.getInstance().getRoute();
                    int arrivalIndex = this.arrivalIndex;

                    AddressBeforeCreating arrivalAddress = arrivalAddresses.getNextAddress(arrivalIndex);

                    if (arrivalAddress == null || TextUtils.isEmpty(arrivalAddress.getTitle())) {
                        titleHolder.setText(getContext().getString(R.string.arrival_address_label));
                        titleHolder.setVisibility(VISIBLE);
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                        titleView.setVisibility(View.INVISIBLE);
                        subtitleView.setVisibility(View.INVISIBLE);
                    } else {
                        AddressItem arrivalAddressItem = new AddressItem(arrivalAddress);
                        if (arrivalAddressItem.isOnlyCoordinates()) {
                            arrivalAddressItem.setTitle(
                                    getResources().getString(R.string.address_view_only_coordinates)
                            );
                        }
                        if (!TextUtils.isEmpty(arrivalAddressItem.getSubtitle())) {
                            titleHolder.setVisibility(GONE);
                            titleHolder.setText(null);
                            titleView.setText(arrivalAddressItem.getTitle());
                            titleView.setVisibility(VISIBLE);
                            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        } else {
                            titleView.setVisibility(View.INVISIBLE);
                            titleHolder.setVisibility(VISIBLE);
                            titleHolder.setText(arrivalAddressItem.getTitle());
                            titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        }

                        // Unlike the departure branch, the subtitle is assigned and shown whenever
                        // a titled address exists, even if its text is empty.
                        subtitleView.setText(arrivalAddressItem.getSubtitle());
                        subtitleView.setVisibility(VISIBLE);
                    }
                    break;
                }
                case SUGGESTED: {
                    // A favorite puts its own name, or its title when the name is empty, into
                    // titleHolder, and leaves titleView empty but visible.
                    if (suggestedAddress != null) {
                        if (suggestedAddress.isFavorite()) {
                            String title = !TextUtils.isEmpty(suggestedAddress.getFavoriteName()) ?
                                    suggestedAddress.getFavoriteName() : suggestedAddress.getTitle();

                            titleView.setText(null);
                            titleView.setVisibility(VISIBLE);
                            subtitleView.setVisibility(VISIBLE);

                            titleHolder.setText(title);
                            titleHolder.setVisibility(VISIBLE);
                            titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        } else if (!TextUtils.isEmpty(suggestedAddress.getSubtitle())) {
                            titleView.setVisibility(VISIBLE);
                            subtitleView.setVisibility(VISIBLE);

                            titleView.setText(suggestedAddress.getTitle());
                            subtitleView.setText(suggestedAddress.getSubtitle());

                            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            titleHolder.setText(null);
                            titleHolder.setVisibility(INVISIBLE);
                        } else {
                            titleView.setVisibility(INVISIBLE);
                            subtitleView.setVisibility(INVISIBLE);

                            titleHolder.setText(suggestedAddress.getTitle());
                            titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            titleHolder.setVisibility(VISIBLE);
                        }
                    }
                    // Suggested rows return here with a multi-line subtitle and skip the
                    // single-line call below, which only departure, arrival and stop rows reach.
                    subtitleView.setSingleLine(false);
                    return;
                }
                default:
                    return;
            }

            subtitleView.setSingleLine(true);
        }
    }

    /**
     * Must run after updateAddAddressButton in refreshViews, because setEntranceHalfWidth uses
     * getWidth(), which is 0 until the view has been laid out, leaving a zero-width entrance field
     * on the first pass.
     */
    private void updateEntranceWidth() {
        if (displayType != null) {
            switch (displayType) {
                case DEPARTURE:
                    // With entrances on, the departure entrance field gets a fixed dimension;
                    // otherwise it takes half of the row's current width.
                    if (OrderManager.getInstance().isEntranceEnabled()) {
                        setEntranceFixedWidth();
                    } else {
                        setEntranceHalfWidth();
                    }
                    break;
                case ARRIVAL: {
                    // Without stops the arrival row always takes the half-width entrance and has
                    // its titles stretched to the parent's end.
                    if (!OrderManager.getInstance().isStopsAllowed()) {
                        setEntranceHalfWidth();
                        alignTitlesToEnd();
                    } else {
                        OrderDraft arrivalAddresses = OrderManager.getInstance().getRoute();

                        int arrivalAddressesSize =
                                arrivalAddresses.getAddressCount();
                        int entranceAddressIndex = arrivalIndex;

                        // Only the last route entry is adjusted; e.g. with 3 addresses only
                        // arrivalIndex 2 is handled, and every other index keeps whatever width it
                        // had before. STOP rows are not listed in this switch, so their width is
                        // never changed here.
                        if (entranceAddressIndex == arrivalAddressesSize - 1) {
                            // A following address means the row has something after it, which
                            // gives the fixed width; a null result means half width plus
                            // end-aligned titles.
                            if (arrivalAddresses.getNextAddress(arrivalIndex) != null) {
                                setEntranceFixedWidth();
                            } else {
                                setEntranceHalfWidth();
                                alignTitlesToEnd();
                            }
                        }
                    }
                }
                break;
                case SUGGESTED:
                    setEntranceHalfWidth();
            }
        }
    }

    /**
     * Sets the row icon and the two dividers; the divider visibility is set after setDividerWidth
     * in the ARRIVAL and SUGGESTED branches because that helper itself changes the entrance
     * divider's visibility.
     */
    private void updateIconAndDividers() {
        if (displayType != null) {
            switch (displayType) {
                case DEPARTURE:
                    entranceLabelView.setText(getEntranceHint());
                    iconView.setImageDrawable(ru.zenrenix.taxophone.utils.DrawableUtils.getDrawable(R.drawable.ic_departure));
                    CrewType crewType = ru.zenrenix.taxophone.crew.CrewTypeManager.getInstance().getSelectedCrewType();

                    boolean isDeliveryCrew = crewType != null && crewType.isDelivery();
                    boolean isPartnerCrew = crewType != null && crewType.isPartner();

                    // Rows without a separate arrival address, with special transport active, or
                    // with a delivery or partner crew skip the entrance-dependent divider and
                    // margin setup below.
                    if (!(OrderManager.getInstance().isArrivalAddressEnabled()) || SpecialTransportManager.getInstance().isActive() || isDeliveryCrew
                            || isPartnerCrew) {
                        departureTitleDivider.setVisibility(INVISIBLE);
                        departureEntranceDivider.setVisibility(INVISIBLE);
                        setDividerWidth(false);
                        return;
                    }
                    // With entrances off, the title divider spans to the parent's end and the
                    // subtitle and title get small bottom and top margins respectively.
                    if (!OrderManager.getInstance().isEntranceEnabled()) {
                        departureEntranceDivider.setVisibility(GONE);
                        setDividerWidth(true);

                        ViewGroup.MarginLayoutParams subTitleViewParams =
                                (ViewGroup.MarginLayoutParams) subtitleView.getLayoutParams();
                        subTitleViewParams.bottomMargin = (int)getResources().getDimension(R.dimen.small_margin);
                        subtitleView.setLayoutParams(subTitleViewParams);

                        ViewGroup.MarginLayoutParams titleViewParams =
                                (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                        titleViewParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                        titleView.setLayoutParams(titleViewParams);
                    } else {
                        departureTitleDivider.setVisibility(VISIBLE);
                        departureEntranceDivider.setVisibility(VISIBLE);
                        setDividerWidth(false);
                    }
                    break;
                case ARRIVAL:
                    entranceLabelView.setText(null);
                    stopsLabelView.setText(R.string.address_editable_stops);
                    iconView.setImageDrawable(ru.zenrenix.taxophone.utils.DrawableUtils.getDrawable(R.drawable.ic_arrival));
                    setDividerWidth(false);
                    departureTitleDivider.setVisibility(GONE);
                    departureEntranceDivider.setVisibility(GONE);
                    break;
                case STOP:
                    entranceLabelView.setText(null);
                    iconView.setImageDrawable(ru.zenrenix.taxophone.utils.DrawableUtils.getDrawable(R.drawable.ic_stop));
                    setDividerWidth(true);
                    departureEntranceDivider.setVisibility(GONE);
                    break;
                case SUGGESTED:
                    entranceLabelView.setText(null);
                    updateSuggestedIcon();
                    setDividerWidth(false);
                    departureTitleDivider.setVisibility(GONE);
                    departureEntranceDivider.setVisibility(GONE);
                    break;
            }
        }
    }

    /**
     * Delivery crews get a delivery-specific placeholder; any other crew, or no selected crew,
     * gets the departure placeholder.
     */
    private String getDepartureString() {
        CrewType crewType = ru.zenrenix.taxophone.crew.CrewTypeManager.getInstance().getSelectedCrewType();
        boolean isDelivery = crewType != null && crewType.isDelivery();

        return isDelivery
                ? getContext().getString(R.string.delivery_addr_label)
                : getContext().getString(R.string.departure_address_label);
    }

    /**
     * Non-delivery crews see only the entrance label. Delivery crews see the entrance and
     * apartment labels on two lines, except when the departure already has a non-empty entrance,
     * which yields an empty string.
     */
    private String getEntranceHint() {
        String entrance = getContext().getString(R.string.address_editable_entrance);
        String app = getContext().getString(R.string.apartment_label);

        CrewType crewType = ru.zenrenix.taxophone.crew.CrewTypeManager.getInstance().getSelectedCrewType();
        boolean isDelivery = crewType != null && crewType.isDelivery();

        if (!isDelivery) {
            return entrance;
        }

        AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();

        if (departure == null) {
            // %1$s and %2$s place the entrance label first and the apartment label on the next
            // line.
            return String.format("%1$s\n%2$s", entrance, app);
        }

        if (departure.getEntrance() != null && !departure.getEntrance().isEmpty()) {
            return "";
        }

        if (departure.getEntrance() != null && !departure.getEntrance().isEmpty()) {
            return entrance;
        }

        return String.format("%1$s\n%2$s", entrance, app);
    }

    /**
     * Reattaches the entrance label under the entrance number by default and adjusts its bottom
     * margin; it runs for every display type, since it does not check displayType.
     */
    private void updateEntranceLabelMargins() {
        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);

        CrewType crewType = ru.zenrenix.taxophone.crew.CrewTypeManager.getInstance().getSelectedCrewType();
        boolean isDelivery = crewType != null && crewType.isDelivery();

        ViewGroup.MarginLayoutParams params;
        // Non-delivery crews and delivery departures with an entrance both get the same layout:
        // label top to number bottom with no gap and a small bottom margin.
        if (!isDelivery) {
            set.connect(
                    R.id.entrance_label,
                    ConstraintSet.TOP,
                    R.id.entrance_number,
                    ConstraintSet.BOTTOM,
                    0
            );
            params = (ViewGroup.MarginLayoutParams) entranceLabelView.getLayoutParams();
            params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
            entranceLabelView.setLayoutParams(params);
        } else {
            AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();

            if (departure == null || departure.getEntrance() == null || departure.getEntrance().isEmpty()) {
                // Without an apartment the label is aligned with the entrance number
                set.connect(
                        R.id.entrance_label,
                        ConstraintSet.TOP,
                        R.id.entrance_number,
                        ConstraintSet.TOP,
                        (int) getResources().getDimension(R.dimen.small_margin)
                );
                params = (ViewGroup.MarginLayoutParams) entranceLabelView.getLayoutParams();
                // The entrance number's current height is added to the small margin, so the
                // result depends on the height from the last layout pass.
                params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin)
                        + entranceNumberView.getHeight();
                entranceLabelView.setLayoutParams(params);
            } else {
                set.connect(
                        R.id.entrance_label,
                        ConstraintSet.TOP,
                        R.id.entrance_number,
                        ConstraintSet.BOTTOM,
                        0
                );
                params = (ViewGroup.MarginLayoutParams) entranceLabelView.getLayoutParams();
                params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                entranceLabelView.setLayoutParams(params);
            }
        }

        // The cloned constraints are written back in one step after the margins have been set.
        set.applyTo(constraintLayout);
    }

    /**
     * For DEPARTURE the entrance number is shown first and hidden again when entrances are
     * disabled; ARRIVAL and STOP rows always hide both entrance views with INVISIBLE, keeping
     * their space.
     */
    private void updateEntranceVisibility() {
        if (displayType != null) {
            switch (displayType) {
                case DEPARTURE:
                    AddressItem departureAddressItem = new AddressItem(OrderManager.getInstance().getDepartureAddress());

                    entranceNumberView.setText(departureAddressItem.getEntrance());
                    entranceNumberView.setVisibility(VISIBLE);
                    entranceLabelView.setVisibility(VISIBLE);

                    if (!OrderManager.getInstance().isEntranceEnabled()) {
                        entranceNumberView.setVisibility(GONE);
                        entranceLabelView.setVisibility(GONE);
                    }
                    break;
                case ARRIVAL:
                case STOP:
                    OrderManager.getInstance().isEntranceEnabled();
                    entranceNumberView.setVisibility(INVISIBLE);
                    entranceLabelView.setVisibility(INVISIBLE);
                    break;
                case SUGGESTED:
                    // Suggested rows only ever hide the entrance views here; nothing in this
                    // branch makes them visible again.
                    if (!OrderManager.getInstance().isEntranceEnabled()) {
                        entranceNumberView.setVisibility(GONE);
                        entranceLabelView.setVisibility(GONE);
                    }
                    break;
            }
        }
    }

    /**
     * The stops label appears only when a separate arrival is enabled and the route holds at least
     * 2 addresses; e.g. a count of 1 hides it.
     */
    private void updateStopsLabel() {
        if (!OrderManager.getInstance().isArrivalAddressEnabled()) {
            stopsLabelView.setVisibility(GONE);
        } else {
            int addresses = OrderManager.getInstance().getRoute().getAddressCount();

            stopsLabelView.setVisibility(
                    addresses >= 2 ? VISIBLE : GONE
            );
        }
    }

    /**
     * Integer division: a row 721 pixels wide gives an entrance width of 360.
     */
    private void setEntranceHalfWidth() {
        entranceNumberView.setWidth(getWidth() / 2);
    }

    /**
     * Pins the clickable area and the three title views to the end of the root group, then asks
     * for a new layout so the change takes effect.
     */
    private void alignTitlesToEnd() {
        //for alignment to right
        ConstraintSet set = new ConstraintSet();

        set.clone(constraintLayout);

        set.connect(R.id.address_clickable_area, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.title_holder, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);

        set.applyTo(constraintLayout);

        requestLayout();
    }

    /**
     * The layout is inflated with attachToRoot false and then added explicitly, which makes it the
     * single child of this view.
     */
    private void initViews() {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_address_view, this, false);

        addView(view);

        // Looked up through this view rather than the inflated child; later ConstraintSet calls
        // clone and apply against this layout.
        constraintLayout = findViewById(R.id.address_view_group);
        addressClickableArea = view.findViewById(R.id.address_clickable_area);
        entranceClickableArea = view.findViewById(R.id.entrance_clickable_area);

        titleView = view.findViewById(R.id.address_title);
        titleHolder = view.findViewById(R.id.title_holder);
        subtitleView = view.findViewById(R.id.address_subtitle);
        entranceNumberView = view.findViewById(R.id.entrance_number);
        iconView = view.findViewById(R.id.address_icon);

        departureTitleDivider = view.findViewById(R.id.departure_address_title_divider);
        departureEntranceDivider = view.findViewById(R.id.departure_address_entrance_divider);
        entranceLabelView = view.findViewById(R.id.entrance_label);
        stopsLabelView = view.findViewById(R.id.stops_label);
        deleteAddressButton = view.findViewById(R.id.icon_delete_address);

        progressBar = view.findViewById(R.id.progress_icon);

        addAddressButton = view.findViewById(R.id.add_address);
        // The add button's background is built in code from the accent colour with a factor of
        // 0.75 rather than taken from the layout.
        addAddressButton.setBackground(
                ru.zenrenix.taxophone.utils.DrawableUtils.createBackground(R.color.accent, 0.75F)
        );
    }

    /**
     * Fixed-width counterpart of setEntranceHalfWidth, independent of the current row width.
     */
    private void setEntranceFixedWidth() {
        entranceNumberView.setWidth((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
    }

    /**
     * Favorites take precedence over granularity; a null granularity clears the icon, and a
     * granularity other than HOUSE, STREET or POINT leaves the previous icon unchanged.
     */
    private void updateSuggestedIcon() {
        if (suggestedAddress != null) {
            Drawable icon;
            if (suggestedAddress.isFavorite()) {
                icon = ru.zenrenix.taxophone.utils.DrawableUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.secondary_text_color);
                iconView.setImageDrawable(icon);
            } else if (suggestedAddress.getGranularity() == null) {
                iconView.setImageDrawable(null);
            } else if (suggestedAddress.getGranularity().equals(AddressItem.AddressGranularity.HOUSE)) {
                icon = ru.zenrenix.taxophone.utils.DrawableUtils.getTintedDrawable(R.drawable.icon_house, R.color.secondary_text_color);
                iconView.setImageDrawable(icon);
            } else if (suggestedAddress.getGranularity().equals(AddressItem.AddressGranularity.STREET)) {
                icon = ru.zenrenix.taxophone.utils.DrawableUtils.getTintedDrawable(R.drawable.icon_street, R.color.secondary_text_color);
                iconView.setImageDrawable(icon);
            } else if (suggestedAddress.getGranularity().equals(AddressItem.AddressGranularity.POINT)) {
                icon = ru.zenrenix.taxophone.utils.DrawableUtils.getTintedDrawable(R.drawable.icon_point, R.color.secondary_text_color);
                iconView.setImageDrawable(icon);
            }
        }
    }

    /**
     * The stop count is the route size minus one; e.g. 3 addresses give 2, shown as the button
     * text, while 1 address gives 0 and shows the fixed glyph string instead.
     */
    private void updateStopNumber() {
        int stopCount = OrderManager.getInstance().getRoute().getAddressCount() - 1;

        final ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);
        set.applyTo(constraintLayout);
        requestLayout();

        if (stopCount >= 1) {
            addAddressButton.setText(String.valueOf(Math.max(stopCount, 1)));
        } else {
            addAddressButton.setText("\uff0b");
        }
        AddressBeforeCreating address =
                OrderManager.getInstance().getRoute().getNextAddress(arrivalIndex);

        // The button is hidden when no address follows arrivalIndex, and updateDeleteButtonMargin
        // relies on this visibility.
        addAddressButton.setVisibility(address == null ? GONE : VISIBLE);
    }

    /**
     * Right margin follows three cases: medium when the add button is gone, the edit-buttons
     * margin when the route has 2 or more addresses, otherwise the delete-button margin.
     */
    private void updateDeleteButtonMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) deleteAddressButton.getLayoutParams();
        float rightMargin;

        if (addAddressButton.getVisibility() == GONE) {
            rightMargin = getResources().getDimension(R.dimen.medium_margin);
        } else if (OrderManager.getInstance().getRoute().getAddressCount() >= 2) {
            rightMargin = getResources().getDimension(R.dimen.edit_address_buttons_margin);
        } else {
            rightMargin = getResources().getDimension(R.dimen.delete_address_bnt_margin);
        }
        params.rightMargin = (int) rightMargin;
        deleteAddressButton.setLayoutParams(params);
        deleteAddressButton.requestLayout();
    }

    /**
     * false ends the title divider at the title's end and shows the entrance divider; true
     * stretches it to the parent's end and hides the entrance divider.
     */
    private void setDividerWidth(boolean isSpace) {
        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);

        if (!isSpace) {
            set.connect(R.id.departure_address_title_divider, ConstraintSet.END, R.id.address_title,
                    ConstraintSet.END);
            departureEntranceDivider.setVisibility(VISIBLE);
        } else {
            departureEntranceDivider.setVisibility(GONE);
            set.connect(R.id.departure_address_title_divider, ConstraintSet.END,
                    R.id.address_view_group, ConstraintSet.END);
        }

        set.applyTo(constraintLayout);

    }

    /**
     * Switches the delete button between an edit icon with no padding and a normal bottom margin
     * on both buttons (2 or more route addresses) and a delete selector with micro padding and
     * zero bottom margins.
     */
    private void updateDeleteButtonStyle() {
        int addresses = OrderManager.getInstance().getRoute().getAddressCount();

        if (addresses >= 2) {
            deleteAddressButton.setImageResource(R.drawable.ic_pre_screen_position_pin_edit_default);
            deleteAddressButton.setPadding(0, 0, 0, 0);
            final int margin = (int) getResources().getDimension(R.dimen.normal_margin);

            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) deleteAddressButton.getLayoutParams();
            params.bottomMargin = margin;
            deleteAddressButton.setLayoutParams(params);
            deleteAddressButton.requestLayout();

            params = (ViewGroup.MarginLayoutParams) addAddressButton.getLayoutParams();
            params.bottomMargin = margin;
            addAddressButton.setLayoutParams(params);
        } else {
            deleteAddressButton.setImageResource(R.drawable.selector_delete_addr);
            final int pad = (int) getContext().getResources().getDimension(R.dimen.micro_margin);
            deleteAddressButton.setPadding(pad, pad, pad, pad);

            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) deleteAddressButton.getLayoutParams();
            params.bottomMargin = 0;
            deleteAddressButton.setLayoutParams(params);
            deleteAddressButton.requestLayout();

            params = (ViewGroup.MarginLayoutParams) addAddressButton.getLayoutParams();
            params.bottomMargin = 0;
            addAddressButton.setLayoutParams(params);
        }

        addAddressButton.requestLayout();

        // Rows after the first always show the button; the first row shows it only when the
        // route's first option is non-null, otherwise it becomes INVISIBLE so the layout keeps its
        // space.
        deleteAddressButton.setVisibility(arrivalIndex != 0 ? VISIBLE :
                OrderManager.getInstance().getRoute().getFirstOption() == null ? INVISIBLE : VISIBLE);
    }

    /**
     * Nothing is updated until BaseView reports it is ready; then every update method runs in this
     * order on each refresh.
     */
    @Override
    protected void refreshViews() {
        if (!isReadyToRefresh()) {
            return;
        }

        updateAddressTexts();

        updateEntranceLabelMargins();
        updateIconAndDividers();
        updateEntranceVisibility();
        updateStopsLabel();
        updateAddAddressButton();
        updateEntranceWidth();
    }

    /**
     * Always returns an array of length 2; the second slot is null when entrances are disabled, so
     * callers must handle a null element.
     */
    public View[] getDividers() {
        View[] dividers = new View[2];

        dividers[0] = departureTitleDivider;
        if (OrderManager.getInstance().isEntranceEnabled()) {
            dividers[1] = departureEntranceDivider;
        }

        return dividers;
    }

    /**
     * Takes effect only on the next refresh.
     */
    public void setArrivalIndex(int arrivalIndex) {
        this.arrivalIndex = arrivalIndex;
    }

    public void setDeleteAddressClickListener(OnClickListener listener) {
        deleteAddressButton.setOnClickListener(listener);
    }

    /**
     * Like the other setters, this only stores the value and redraws nothing until the next
     * refresh.
     */
    public void setDisplayingType(AddressCategory displayType) {
        this.displayType = displayType;
    }

    /**
     * The spinner and the icon swap using INVISIBLE rather than GONE, so the row does not shift
     * while loading.
     */
    public void setLoadingIndicator(boolean showLoading) {
        if (showLoading) {
            progressBar.setVisibility(VISIBLE);
            iconView.setVisibility(INVISIBLE);
        } else {
            progressBar.setVisibility(INVISIBLE);
            iconView.setVisibility(VISIBLE);
        }
    }

    /**
     * The same button shows either the stop count or the glyph, depending on the route size at the
     * last refresh.
     */
    public void setOnAddAddressClickListener(OnClickListener listener) {
        addAddressButton.setOnClickListener(listener);
    }

    public void setOnAddressClickListener(OnClickListener listener) {
        addressClickableArea.setOnClickListener(listener);
    }

    public void setOnEntranceClickListener(OnClickListener listener) {
        entranceClickableArea.setOnClickListener(listener);
    }

    /**
     * A null value makes the SUGGESTED branches leave the texts and icon unchanged.
     */
    public void setSuggestedDisplayingAddress(AddressItem suggestedAddress) {
        this.suggestedAddress = suggestedAddress;
    }
}
