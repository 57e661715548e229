/*
 * Drives the main screen's bottom panel: a payment tab, a requirements tab with a count, pre-order
 * time and flight number labels, an optional comment field, add-address and add-tech buttons, and
 * a footer button whose label and click action follow the current app mode and edit step. The
 * constructors inflate the layout, look up the child views and subscribe to several singleton
 * streams, and those stream handlers call refreshState. refreshState loads preliminary order info,
 * recomputes currentAppMode, redraws visibility, icons and counts, rebinds the footer click
 * handler and animates the tab colors. The shared fields currentAppMode and displayingType are
 * read by nearly every private method, so refreshState has to run after either one changes for the
 * views to match. User actions leave through MenuTabsListener, and the nested FooterTextHelper
 * picks the footer text from the address, crew type and cost state held by OrderManager and
 * CrewTypeManager.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.validation.ValidatableItem;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResult;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.order.model.AppMode;
import ru.zenrenix.taxophone.view.view.order.model.OrderEditStep;

/**
 * Основной блок интерфейса главного экрана приложения по переходу к логическим шагам создния заказа.
 * Отоброжает доп. дейтсие в зависимости от AppMode
 */
public class MenuTabsAndButtonView extends BaseView {

    /**
     * One-shot animation request set from outside. In the fast-mode allowed branch and the special
     * transport branches, applyModeVisibility resets it to false after acting on it, so
     * setUseAnimation(true) produces a single animated transition there. The fast-mode not-allowed
     * branch reads it without resetting it.
     */
    private boolean useAnimation;
    /**
     * Height of additionalGroup, captured by cacheButtonsHeight. It stays 0 until a call sees a
     * non-zero measured height, and it is never recaptured after that, so later size changes of
     * the group are not reflected.
     */
    private int cachedButtonsHeight;

    /**
     * Container of the guideline and the add buttons. updateGuideline clones and reapplies its
     * ConstraintSet, and showBottomBar rewrites its height to WRAP_CONTENT.
     */
    private ConstraintLayout additionalGroup;

    private View paymentOptionsTabView;
    private ImageView paymentIconView;
    private ImageView paymentIconBackgroundView;
    private TextView paymentTypeText;
    private TextView paymentSubtitleText;

    private View requirementsTabView;
    private ImageView requirementsIconView;
    private ImageView requirementsIconBackgroundView;
    private TextView requirementsCountText;
    private TextView requirementsLabel;

    private TextView preOrderTimeText;
    private TextView flightNumberText;

    /**
     * ConstraintLayout Group helpers: setting their visibility also changes the visibility of
     * every view the layout lists as a member, which is why paymentSubtitleText and
     * requirementsCountText are sometimes set again after the group.
     */
    private Group paymentOptionsGroup;
    private Group requirementsGroup;

    private Button addTechButton;
    private Button addAddressButton;

    /**
     * Custom footer button. Its text, enabled, error and progress flags are rewritten by
     * updateFooterButtonText on each refresh, and its click handler is rebound by
     * updateFooterClickListener.
     */
    private FooterButtonView footerButton;
    private EditText commentEditText;

    private View tabsLargeSeparator;
    private View tabsVerticalSeparator;
    private View footerButtonSeparator;

    /**
     * Host callbacks. Most handlers check it for null, but getFullModeClickHandler and the
     * payment-pending branches of onPaymentTabClick and onFooterClick call it directly, so those
     * paths need a listener to be set first.
     */
    private MenuTabsListener listener;

    /**
     * Current order-edit step. Besides the enum switches, several switches compare
     * displayingType.ordinal() against integer cases, so reordering or inserting OrderEditStep
     * constants changes which branch those switches take.
     */
    private OrderEditStep displayingType = OrderEditStep.NOTHING_SELECTED;
    /**
     * Starts as unspecified and is changed only through setCurrentAppMode, called from
     * updateAppMode or resetSpecialTransportType during refreshState.
     */
    private AppMode currentAppMode = AppMode.APP_IN_UNSPECIFIED_MODE;

    /**
     * Owns every Rx subscription this view makes. clear() in disposeSubscriptions ends them but
     * leaves the container usable, so later subscriptions can still be added.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * All three standard View constructors end in initViews, so layout inflation, view lookup and
     * stream subscriptions happen whichever constructor the framework or code uses.
     */
    public MenuTabsAndButtonView(Context context) {
        super(context);
        initViews();
    }

    public MenuTabsAndButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuTabsAndButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Clears window-level focus first when the context is an AppCompatActivity. A wrapped context
     * fails the instanceof test, and then only the comment field loses focus.
     */
    public void clearCommentFocus() {
        if (getContext() instanceof androidx.appcompat.app.AppCompatActivity) {
            ((androidx.appcompat.app.AppCompatActivity) getContext()).getWindow()
                                                     .getDecorView()
                                                     .clearFocus();
        }
        // Runs regardless of the context type, so the comment field stops holding focus even when
        // the decor view could not be reached.
        commentEditText.clearFocus();
    }

    /**
     * Exposes the container so callers can measure or animate the extra button row.
     */
    public View getAdditionalGroup() {
        return additionalGroup;
    }

    /**
     * @return высота кнопок или 0 в спец режиме
     */
    public int getButtonsViewHeight() {
        // Special transport mode reports 0 whatever has been cached. Otherwise it returns the
        // cached height, which is also 0 until applyModeVisibility has seen a laid-out group.
        return SpecialTransportManager.getInstance()
                                      .isActive() ? 0 : cachedButtonsHeight;
    }

    /**
     * The footer progress flag is touched only while OrderManager reports that no order is being
     * created, so an in-flight creation keeps the footer's current progress state.
     */
    public void setLoadingState(boolean inProgress) {
        if (!OrderManager.getInstance()
                         .isCreatingOrder()) {
            footerButton.setInProgress(!inProgress);
        }

        // Entering the loading state rebuilds the footer click handler, and with it the footer
        // text, from the current mode and step.
        if (inProgress) {
            updateFooterClickListener();
        }
    }

    /**
     * Stores the step only. Nothing is redrawn until refreshState runs, and the tab click
     * listeners keep the toggle target they captured when they were last built.
     */
    public void setDisplayingType(OrderEditStep displayingType) {
        this.displayingType = displayingType;
    }

    public void setFooterButtonState(boolean isEnabled) {
        footerButton.setEnabled(isEnabled);
    }

    public void setListener(MenuTabsListener listener) {
        this.listener = listener;
    }

    /**
     * Consumed by applyModeVisibility on the next refresh. See the field for which branches reset
     * it.
     */
    public void setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    /**
     * Single redraw entry point used by clicks and stream handlers. It does nothing until BaseView
     * reports the view ready.
     */
    @Override
    public void refreshState() {
        if (isViewReady()) {
            // Runs first so the preliminary-cost request starts early. Each call adds another
            // subscription to disposables, and its result later refreshes only the footer text.
            subscribeToOrderInfo();
            // Must come before refreshAll because it sets currentAppMode, and may reset
            // displayingType, which every later step reads.
            updateSpecialTransportState();
            refreshAll();
            updateCommentVisibility();
            // Rebinds the footer after visibility and icons are settled. It also rewrites the
            // footer text through updateFooterButtonText.
            updateFooterClickListener();
            updateTabColors();
        }
    }

    /**
     * The check guards against a container that was disposed elsewhere. Because subscribeToStreams
     * runs only from initViews, the manager streams are not resubscribed afterwards; only new
     * preliminary-info requests made by refreshState get added.
     */
    public void disposeSubscriptions() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
    }

    /**
     * The requirements tab is enabled when crew types, requirements and settings all pass
     * ValidatableItem.isValid and at least one of four features is offered. Example: all three
     * valid but no requirements, no pre-order, no extra options and no comment gives false.
     */
    private boolean isRequirementsTabEnabled(
            RequirementsGroup requirements, CrewTypesResponse types, SettingsSnapshot settings) {
        boolean isTypesEnabled = ValidatableItem.isValid(types);

        boolean isRequirementEnabled = ValidatableItem.isValid(requirements);
        boolean isSettingsEnabled = ValidatableItem.isValid(settings);

        // A single invalid input, for example a null settings snapshot, disables the tab however
        // many features are allowed.
        boolean isAllEnabled = isTypesEnabled && isRequirementEnabled && isSettingsEnabled;

        boolean hasAvailableRequirements = RequirementRepository.getInstance()
                                                                .hasAvailableRequirements();
        boolean isPreOrderAvailable = OrderManager.getInstance()
                                                  .isPreOrderAvailable();
        boolean isExtraOptionsAllowed = OrderManager.getInstance()
                                                    .isExtraOptionsAllowed();
        boolean isCommentAllowed = OrderManager.getInstance()
                                               .isCommentAllowed();

        // Any one of the four flags is enough to allow the tab.
        boolean isTabAllowed = hasAvailableRequirements || isPreOrderAvailable || isExtraOptionsAllowed || isCommentAllowed;

        return isAllEnabled && isTabAllowed;
    }

    /**
     * Used for the payment tab despite its name. All three inputs must be true; refreshAll passes
     * the synchronizer's isSynchronized and isActual flags as the last two.
     */
    private boolean isRequirementsReady(SettingsSnapshot settings, boolean isReadyState, boolean isWaitingState) {
        boolean isSettingsReady = ValidatableItem.isValid(settings);

        return isSettingsReady && isReadyState && isWaitingState;
    }

    /**
     * Pre-order, and with it the payment group, needs PaymentManager's live mode and an inactive
     * special transport mode.
     */
    private boolean isPreOrderAllowed() {
        return PaymentManager.getInstance()
                             .isLiveMode() && !SpecialTransportManager.getInstance()
                                                                      .isActive();
    }

    /**
     * True when requirements exist or pre-order is available, and false in special transport mode
     * whatever those say.
     */
    private boolean isPaymentInfoVisible() {
        boolean isRequirementsAdded = RequirementRepository.getInstance()
                                                           .hasRequirements();
        boolean hasAssignedDriver = OrderManager.getInstance()
                                                .isPreOrderAvailable();

        return (isRequirementsAdded || hasAssignedDriver) && !SpecialTransportManager.getInstance()
                                                                                     .isActive();
    }

    /**
     * Moves the guideline inside additionalGroup by editing a clone of its current constraints and
     * applying it back. Cases that set nothing keep the guideline where the cloned constraints had
     * it.
     */
    private void updateGuideline() {
        androidx.constraintlayout.widget.ConstraintSet set = new androidx.constraintlayout.widget.ConstraintSet();

        // Cloning from the live layout keeps every other constraint as it is, so only the
        // guideline percent can change.
        set.clone(additionalGroup);

        boolean isCacheOnly = !PaymentManager.getInstance()
                                             .isLiveMode();

        switch (currentAppMode) {
            // Fast-mode example: pre-order allowed and payment info visible gives 0.5; only
            // pre-order gives 1.0; only payment info gives 0.0; neither leaves the previous
            // percent in place.
            case APP_IN_FAST_MODE:
                if (isPreOrderAllowed() && isPaymentInfoVisible()) {
                    set.setGuidelinePercent(R.id.guideline, 0.5f);
                } else if (isPreOrderAllowed()) {
                    set.setGuidelinePercent(R.id.guideline, 1.0f);
                } else if (isPaymentInfoVisible()) {
                    set.setGuidelinePercent(R.id.guideline, 0.0f);
                }
                break;
            // The final screen and the special transport request step both set -1f rather than a
            // value between 0 and 1.
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                set.setGuidelinePercent(R.id.guideline, -1f);
                break;
            // Special transport steps other than SELECTING_SPECIAL_TRANSPORT_REQUEST leave the
            // guideline untouched.
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                        set.setGuidelinePercent(R.id.guideline, -1f);
                        break;
                    default:
                        break;
                }
                break;
            // Covers the remaining modes, such as unspecified and the full-mode middle screen: 0.0
            // outside live payment mode, 0.5 in it.
            default:
                if (isCacheOnly) {
                    set.setGuidelinePercent(R.id.guideline, 0.0f);
                } else {
                    set.setGuidelinePercent(R.id.guideline, 0.5f);
                }
                break;
        }

        // Without applyTo the edited set would have no effect on the layout.
        set.applyTo(additionalGroup);
    }

    /**
     * Subscribes once, from initViews. Crew types, requirements, settings, sync and actuality
     * changes all lead to refreshState on the main thread. An error is logged and, following
     * RxJava rules, ends that subscription, so that stream stops driving refreshes.
     */
    private void subscribeToStreams() {
        io.reactivex.disposables.Disposable d = CrewTypeManager.getInstance()
                                   .getCrewTypesObservable()
                                   .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                   .subscribe(this::onCrewTypesChanged, e -> Logger.getInstance()
                                                                           .logException(e));
        disposables.add(d);

        d = RequirementRepository.getInstance()
                                 .getRequirementsObservable()
                                 .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                 .subscribe(this::onRequirementChanged, e -> Logger.getInstance()
                                                                           .logException(e));
        disposables.add(d);

        d = SettingsManager.getInstance()
                           .getSettingsObservable()
                           .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                           .subscribe(this::onPriceChanged, e -> Logger.getInstance()
                                                               .logException(e));
        disposables.add(d);

        d = AppDataSynchronizer.getInstance()
                               .getSyncObservable()
                               .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                               .subscribe(this::onPaymentOptionsChanged, e -> Logger.getInstance()
                                                                            .logException(e));
        disposables.add(d);

        d = AppDataSynchronizer.getInstance()
                               .getActualityObservable()
                               .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                               .subscribe(this::onRequirementsLoaded, e -> Logger.getInstance()
                                                                         .logException(e));
        disposables.add(d);

        // Client changes first disable crew type selection in doOnNext, then onCrewGroupsLoaded
        // resets CrewTypeManager and refreshes. An error re-enables selection through
        // onCrewGroupsError.
        d = ClientManager.getInstance()
                         .getClientSubject()
                         .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                         .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                         .doOnNext(this::disableCrewTypes)
                         .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                         .subscribe(this::onCrewGroupsLoaded, this::onCrewGroupsError);
        disposables.add(d);
    }

    /**
     * Called at the end of initViews. Every stream is observed through
     * AndroidSchedulers.mainThread(), which posts its emissions, so handlers that touch the
     * separators run after these fields are filled.
     */
    private void findSeparatorViews() {
        tabsLargeSeparator = findViewById(R.id.tabs_large_separator);
        tabsVerticalSeparator = findViewById(R.id.tabs_vertical_separator);
        footerButtonSeparator = findViewById(R.id.footer_button_separator);
    }

    /**
     * Inflates and wires the panel, then puts the tabs and crew types into the disabled state
     * until data arrives. The listener is still null here, so the crew type call only affects
     * later behaviour through the subsequent refreshes.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot is true, so the layout's children become children of this view and
        // findViewById on this finds them.
        inflater.inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);

        additionalGroup = findViewById(R.id.additional_buttons);

        findPaymentViews();
        findRequirementsViews();
        findPrimaryViews();
        initAddTechButton();
        initAddAddressButton();
        setTabClickListeners();
        setupCommentField();

        // With no listener yet this is a no-op; the call matters only for subclasses or later
        // refreshes.
        setCrewTypesSelectionEnabled(false);
        setPaymentOptionsTabEnabled(false);
        setRequirementsTabEnabled(false);

        // Subscribing here ties stream handling to construction, before a listener may have been
        // set; handlers that need the listener check it or run refreshState, which checks
        // isViewReady.
        subscribeToStreams();
        findSeparatorViews();
    }

    /**
     * The payment icon starts with the colored cash drawable, which stays until updatePaymentIcons
     * finds a known payment type.
     */
    private void findPaymentViews() {
        paymentOptionsTabView = findViewById(R.id.select_payment_options_tab_view);
        paymentIconView = findViewById(R.id.select_payment_options_icon);
        paymentIconBackgroundView = findViewById(R.id.select_payment_options_icon_background);
        paymentIconView.setImageDrawable(ResourceUtils.getColoredDrawable(R.drawable.ic_cash));
        paymentTypeText = findViewById(R.id.payment_type);
        paymentSubtitleText = findViewById(R.id.payment_type_subtitle);
    }

    private void findRequirementsViews() {
        requirementsTabView = findViewById(R.id.select_requirements_tab_view);
        requirementsIconView = findViewById(R.id.select_requirements_icon);
        requirementsIconView.setImageDrawable(ResourceUtils.getVectorDrawable((R.drawable.ic_requirements_pre_order)));
        requirementsIconBackgroundView = findViewById(R.id.select_requirements_icon_background);
        // The background copy of the icon is tinted with the secondary accent. updateTabColors
        // cross-fades the foreground and background copies by alpha to show which tab is selected.
        requirementsIconBackgroundView.setImageDrawable(ResourceUtils.getTintedVectorDrawable((R.drawable.ic_requirements_pre_order),
                                                                                              R.color.secondary_accent_color));
        requirementsCountText = findViewById(R.id.select_requirements_count_text_view);
        requirementsLabel = findViewById(R.id.requirements_label);
        preOrderTimeText = findViewById(R.id.pre_order_time);
        flightNumberText = findViewById(R.id.flight_number_msg);
    }

    private void findPrimaryViews() {
        paymentOptionsGroup = findViewById(R.id.payment_options_view_group);
        requirementsGroup = findViewById(R.id.requirements_view_group);
        commentEditText = findViewById(R.id.menu_comment);
        footerButton = findViewById(R.id.footer_button);
    }

    /**
     * Hidden at start. In the shown code it is made visible by the special transport branch of
     * applyModeVisibility for one ordinal only.
     */
    private void initAddTechButton() {
        addTechButton = (Button) findViewById(R.id.add_tech);
        addTechButton.setText(R.string.special_transport_create_order_add_tech);
        ResourceUtils.setButtonDrawables(addTechButton,
                                         R.drawable.icon_add,
                                         R.drawable.add_tech_drawable);
        addTechButton.setOnClickListener(this::onAddTechClick);
        addTechButton.setVisibility(View.GONE);
    }

    /**
     * Hidden at start and shown by hideAllInfo while all addresses are being edited.
     */
    private void initAddAddressButton() {
        addAddressButton = (Button) findViewById(R.id.add_address);
        addAddressButton.setText(R.string.favorite_addr_activity_add_new_addr);
        ResourceUtils.setButtonDrawables(addAddressButton,
                                         R.drawable.icon_add,
                                         R.drawable.add_tech_drawable);
        addAddressButton.setOnClickListener(this::onAddAddressClick);
        addAddressButton.setVisibility(View.GONE);
    }

    /**
     * These initial listeners are replaced at once by the disabled-tab calls in initViews, which
     * set null, and again on each refresh.
     */
    private void setTabClickListeners() {
        paymentOptionsTabView.setOnClickListener(paymentTabClickListener());
        requirementsTabView.setOnClickListener(requirementsTabClickListener());
    }

    /**
     * The target step is decided when the listener is built, not when it is tapped. Example: built
     * while SELECTING_PAYMENT_OPTIONS is shown, a tap goes back to NOTHING_SELECTED; built in any
     * other step, a tap opens payment options. Refreshes rebuild it, so the toggle follows the
     * step.
     */
    private View.OnClickListener paymentTabClickListener() {
        return displayTypeClickListener(displayingType.equals(OrderEditStep.SELECTING_PAYMENT_OPTIONS)
                                        ? OrderEditStep.NOTHING_SELECTED
                                        : OrderEditStep.SELECTING_PAYMENT_OPTIONS);
    }

    /**
     * Captures the target step in the lambda; the click itself goes through onDisplayTypeSelected,
     * which needs a listener.
     */
    private View.OnClickListener displayTypeClickListener(OrderEditStep type) {
        return view -> onDisplayTypeSelected(type, view);
    }

    /**
     * Same toggle rule as the payment tab, keyed on SELECTING_REQUIREMENTS.
     */
    private View.OnClickListener requirementsTabClickListener() {
        return displayTypeClickListener(displayingType.equals(OrderEditStep.SELECTING_REQUIREMENTS)
                                        ? OrderEditStep.NOTHING_SELECTED
                                        : OrderEditStep.SELECTING_REQUIREMENTS);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupCommentField() {
        // Returning false from onCommentTouch lets the EditText still handle the touch, so focus
        // and the cursor work normally after the soft-input mode is changed.
        commentEditText.setOnTouchListener((view, event) -> onCommentTouch(view, event));

        // Each edit is pushed to OrderManager at once, so the stored comment follows the field
        // without an explicit save step.
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // updateCommentField's setText also lands here and writes the same comment back to
                // OrderManager.
                OrderManager.getInstance()
                            .setComment(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private boolean onCommentTouch(View view, MotionEvent motionEvent) {
        setKeyboardAdjustPan();
        return false;
    }

    /**
     * Changes the soft-input mode for the whole activity window, and that setting stays after the
     * comment field loses focus.
     */
    private void setKeyboardAdjustPan() {
        Context context = getContext();
        if (context instanceof androidx.appcompat.app.AppCompatActivity) {
            ((androidx.appcompat.app.AppCompatActivity) context).getWindow()
                                                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Отображение информации о способе/доп услугах оплаты
     */
    private void setPaymentOptionsTabEnabled(boolean isEnabled) {
        // Tints the payment icon with the accent or a gray color, and removes the click listener
        // when disabled. The switch on the payment type string throws NullPointerException if
        // getPaymentType() returns null.
        int tabColor = getTabColor(isEnabled);
        String paymentType = PaymentManager.getInstance()
                                           .getPaymentOptions()
                                           .getPaymentType();
        // Only the cash-based keys get the tint; card and gPay icons keep the drawables chosen in
        // updatePaymentIcons.
        switch (paymentType) {
            case "cash":
            case "cashless":
            case "cashless_n_cash":
                ResourceUtils.setImageTint(paymentIconView, tabColor);
                break;
        }

        // The listener is rebuilt here, so an enabled tab picks up the toggle target for the
        // current displayingType.
        View.OnClickListener listener = isEnabled ? paymentTabClickListener() : null;
        paymentOptionsTabView.setOnClickListener(listener);
    }

    /**
     * Colors are read from resources on each call.
     */
    private int getTabColor(boolean isEnabled) {
        int accentColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.accent);
        int disabledColor = androidx.core.content.ContextCompat.getColor(getContext(), android.R.color.darker_gray);
        return isEnabled ? accentColor : disabledColor;
    }

    /**
     * Отображение иконок на панели универсала
     */
    private void updatePaymentIcons() {
        // Chooses the icon, its tinted background copy, the title, the title margin and the icon
        // size from the payment type key. An unrecognised key changes only the subtitle, which is
        // updated before the switch for every key.
        String paymentType = PaymentManager.getInstance()
                                           .getPaymentOptions()
                                           .getPaymentType();

        ClientInfo client = ClientManager.getInstance()
                                         .getCurrentClient();
        // The subtitle depends on the client type and on displayingType, so it is recomputed on
        // each icon update.
        updatePaymentSubtitle(paymentType, client);

        switch (paymentType) {
            // For this key the icon and background use CENTER_CROP and the enlarged 1.55 icon
            // layout, while the title is set to a fixed literal.
            case "gPay":
                paymentIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentIconBackgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentTypeText.setText("Google Pay");
                paymentIconView.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                // The background copy is the same mark tinted with the secondary accent over a
                // white fill, so the alpha cross-fade in updateTabColors swaps between the two
                // versions.
                Drawable blueDrawable = ResourceUtils.getTintedDrawableWithFill(R.drawable.ic_google_pay_mark_800_gray,
                                                                                R.color.secondary_accent_color,
                                                                                Color.parseColor("#FFFFFF"));

                paymentIconBackgroundView.setImageDrawable(blueDrawable);
                setTopMargin(paymentTypeText, 0);
                setImageLayout(true);
                break;
            // Cash is the only case that gives the title a non-zero top margin, micro_margin.
            case "cash":
                paymentIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentIconBackgroundView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentIconBackgroundView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_cash, R.color.secondary_accent_color));
                paymentIconView.setImageDrawable(ResourceUtils.getColoredDrawable(R.drawable.ic_cash));
                paymentTypeText.setText(R.string.select_payment_options_cash);
                setTopMargin(paymentTypeText, (int) getResources().getDimension(R.dimen.micro_margin));
                setImageLayout(false);
                break;
            // For both cashless keys the title shows the client's name, or the individual client
            // label when there is no current client.
            case "cashless_n_cash":
            case "cashless":
                paymentIconView.setScaleType(ImageView.ScaleType.CENTER);
                paymentIconBackgroundView.setScaleType(ImageView.ScaleType.CENTER);
                paymentIconBackgroundView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_beznal, R.color.secondary_accent_color));
                paymentIconView.setImageDrawable(ResourceUtils.getVectorDrawable(R.drawable.ic_beznal));
                paymentTypeText.setText(client != null ? client.getName() : getContext().getText(R.string.activity_balance_item_client_type_individual));
                setTopMargin(paymentTypeText, 0);
                setImageLayout(false);
                break;

            // The card icon comes from the saved card's brand checks, with a generic bank card
            // icon as the fallback.
            case "card":
                paymentIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentIconBackgroundView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                SavedCard savedCard = PaymentManager.getInstance()
                                                    .getPaymentOptions()
                                                    .getSavedCard();
                // With a saved card the title becomes the card name.
                if (savedCard != null) {
                    if (savedCard.isVisa()) {
                        paymentIconView.setImageResource(R.drawable.ic_visa);
                        paymentIconBackgroundView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_visa, R.color.secondary_accent_color));
                    } else if (savedCard.isMastercard()) {
                        paymentIconView.setImageResource(R.drawable.ic_mastercard);
                        paymentIconBackgroundView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_mastercard,
                                                                                                   R.color.secondary_accent_color));
                    } else {
                        paymentIconView.setImageDrawable(ResourceUtils.getColoredDrawable(R.drawable.ic_bank_card));
                        paymentIconBackgroundView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_bank_card,
                                                                                                   R.color.secondary_accent_color));
                    }
                    paymentTypeText.setText(savedCard.getName());
                    setTopMargin(paymentTypeText, 0);
                } else {
                    // With no saved card only the foreground icon and the margin are updated; the
                    // title text and the background icon keep what an earlier call set.
                    paymentIconView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_bank_card,
                                                                                     R.color.secondary_accent_color));
                    setTopMargin(paymentTypeText, 0);
                }

                setImageLayout(false);
                break;
        }
    }

    /**
     * Null views and negative margins are ignored. The cast requires the parent's layout params to
     * be MarginLayoutParams and throws ClassCastException otherwise.
     */
    private void setTopMargin(View view, int topMargin) {
        if ((view == null) || (topMargin < 0)) {
            return;
        }

        // Reassigning the params together with requestLayout makes the new margin take effect on
        // the next layout pass.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin = topMargin;
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    /**
     * Scales the icon box by 1.55 when isGoogle is true and by 1.0 otherwise, and picks the
     * matching top margin.
     */
    private void setImageLayout(boolean isGoogle) {
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) paymentIconView.getLayoutParams();
        // Example: with a 40px height dimension and a 24px icon size, the enlarged box is 62px by
        // 37px, since the int cast truncates 37.2.
        layoutParams.height = (int) ((isGoogle ? 1.55f : 1.0f) * getResources().getDimension(R.dimen.payment_item_height_small));
        layoutParams.width = (int) ((isGoogle ? 1.55f : 1.0f) * getResources().getDimension(R.dimen.icon_size));

        // The enlarged box uses payment_icon_top_margin and the normal box uses medium_margin.
        if (isGoogle) {
            layoutParams.topMargin = (int) (getResources().getDimension(R.dimen.payment_icon_top_margin));
        } else {
            layoutParams.topMargin = (int) (getResources().getDimension(R.dimen.medium_margin));
        }

        paymentIconView.setLayoutParams(layoutParams);
        paymentIconView.requestLayout();
        paymentIconBackgroundView.requestLayout();
    }

    /**
     * Отображение иконок на панели требований
     */
    private void updateRequirementsCount() {
        // Shows how many requirements are selected for the current crew type. This happens only in
        // fast mode; other modes hide the whole requirements group and the count.
        if (currentAppMode == AppMode.APP_IN_FAST_MODE) {
            CrewType crewType = CrewTypeManager.getInstance()
                                               .getSelectedCrewType();

            if (crewType != null) {
                // The two boolean flags are passed as they stand; the result may be null, which is
                // handled below like an empty list.
                List<Requirement> list = RequirementRepository.getInstance()
                                                              .getSelectedRequirements(crewType,
                                                                                       true,
                                                                                       false);
                // Example: three selected requirements show "3", visible unless all addresses are
                // being edited, where the count is kept but made invisible.
                if ((list != null) && !list.isEmpty()) {
                    requirementsCountText.setText(String.valueOf(list.size()));
                    // While addresses are being edited the text is set but hidden, so the count
                    // reappears correctly when the step changes.
                    if (displayingType != OrderEditStep.EDITING_ALL_ADDRESS) {
                        requirementsCountText.setVisibility(View.VISIBLE);
                    } else {
                        requirementsCountText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    requirementsCountText.setText(null);
                }
            }
            requirementsLabel.setText(R.string.requirements_views_list_title);
        } else {
            // Outside fast mode the requirements group and count are hidden here, though
            // applyModeVisibility may show the group again for its own mode.
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCountText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @param paymentType описание способа оплаты - ключ
     * @param client      описание - получатель платежа - значение
     */
    private void updatePaymentSubtitle(String paymentType, ClientInfo client) {
        // Clears the text first, so branches that set nothing leave an empty subtitle with
        // whatever visibility it already had.
        paymentSubtitleText.setText(null);

        // Without a client the subtitle is hidden and no client-type logic runs.
        if (client == null) {
            paymentSubtitleText.setVisibility(View.INVISIBLE);
            return;
        }

        // Individual clients get a subtitle only for cashless keys; entity clients get one for
        // card, cash and cashless keys.
        switch (client.getClientType()) {
            case INDIVIDUAL: {
                switch (paymentType) {
                    case "cashless_n_cash":
                    case "cashless": {
                        // The subtitle is shown only outside the final screen and special
                        // transport mode, and only in live payment mode.
                        if (!currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)
                                && !SpecialTransportManager.getInstance()
                                                           .isActive()) {
                            if (PaymentManager.getInstance()
                                              .isLiveMode()) {
                                // Made visible before setCacheLessPaymentOptionSubtitle checks the
                                // step, so in an excluded step the subtitle stays visible with the
                                // null text set at the top.
                                paymentSubtitleText.setVisibility(View.VISIBLE);
                                String text = getContext().getString(R.string.activity_balance_item_client_type_individual);
                                setCacheLessPaymentOptionSubtitle(text);
                            }
                        }
                    }
                    break;
                    // A card payment hides the subtitle for individual clients.
                    case "card":
                        paymentSubtitleText.setText(null);
                        paymentSubtitleText.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
            }
            break;
            // For entity clients visibility is not reset here; setCacheLessPaymentOptionSubtitle
            // makes it visible when it writes text.
            case ENTITY: {
                if (!currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)
                        && !SpecialTransportManager.getInstance()
                                                   .isActive()) {
                    switch (paymentType) {
                        case "card":
                        case "cash":
                            setCacheLessPaymentOptionSubtitle(client.getName());
                            break;
                        case "cashless_n_cash":
                        case "cashless":
                            String text = getContext().getString(R.string.activity_balance_item_client_type_entity);
                            setCacheLessPaymentOptionSubtitle(text);
                            break;
                        default:
                            break;
                    }
                }
            }
            break;
            default:
                break;
        }

    }

    /**
     * Writes and shows the subtitle only in live payment mode and outside the address, comment,
     * phone and add-special-transport steps. Otherwise it leaves both text and visibility
     * unchanged.
     */
    private void setCacheLessPaymentOptionSubtitle(String someText) {
        if (PaymentManager.getInstance()
                          .isLiveMode()) {
            if ((displayingType != OrderEditStep.EDITING_ALL_ADDRESS)
                    && (displayingType != OrderEditStep.ADDING_COMMENT)
                    && (displayingType != OrderEditStep.ADDING_PHONE)
                    && (displayingType != OrderEditStep.ADDING_SPECIAL_TRANSPORT)) {
                paymentSubtitleText.setVisibility(View.VISIBLE);
                paymentSubtitleText.setText(someText);
            }
        }
    }

    /**
     * Отображение основных кнопок
     */
    private void applyModeVisibility() {
        // Sets which panel parts are shown for the current mode and step. The height is cached
        // first, before any branch hides the group, so it records the size from the last layout
        // pass.
        cacheButtonsHeight();

        // Unspecified, middle-screen and final-screen modes break to the shared tail at the end.
        // Fast mode, special transport mode, the address-editing cases and unknown modes return
        // early and skip it.
        switch (currentAppMode) {
            // Outside address editing, the extra row, payment group and subtitle are hidden before
            // the shared tail runs.
            case APP_IN_UNSPECIFIED_MODE:
                if (displayingType != OrderEditStep.EDITING_ALL_ADDRESS) {
                    additionalGroup.setVisibility(View.GONE);
                    paymentOptionsGroup.setVisibility(View.INVISIBLE);
                    paymentSubtitleText.setVisibility(View.INVISIBLE);
                } else {
                    // Address editing shows only the add-address row, and the return keeps the
                    // shared tail from making the separators and pre-order label visible again.
                    hideAllInfo();
                    return;
                }
                break;

            // Fast mode decides the payment group, then the extra row, then the requirements group
            // and separators.
            case APP_IN_FAST_MODE:
                if (displayingType != OrderEditStep.EDITING_ALL_ADDRESS) {
                    updatePaymentGroupVisibility();
                    // When ordering is allowed, a pending animation calls handleFullModeDismiss
                    // once and otherwise the bottom bar is shown at full height. When ordering is
                    // not allowed, the row is either animated through showFastModeDetails or
                    // simply hidden.
                    if (OrderManager.getInstance()
                                    .isAllowedToOrder()) {
                        // The flag is cleared before the call so a refresh triggered by the
                        // listener does not repeat the dismissal.
                        if (useAnimation) {
                            useAnimation = false;
                            handleFullModeDismiss();
                        } else {
                            showBottomBar();
                        }
                    } else {
                        // In this branch the flag is left set, so the next refresh can call
                        // showFastModeDetails again.
                        if (useAnimation) {
                            showFastModeDetails();
                        } else {
                            additionalGroup.setVisibility(View.GONE);
                        }
                    }

                    // The requirements group follows isPaymentInfoVisible. The vertical separator
                    // is also set here, but its final state comes from the check further down.
                    boolean infoVisibility = isPaymentInfoVisible();
                    if (infoVisibility) {
                        requirementsGroup.setVisibility(View.VISIBLE);
                        tabsVerticalSeparator.setVisibility(View.VISIBLE);
                    } else {
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        tabsVerticalSeparator.setVisibility(View.GONE);
                    }

                    requirementsCountText.setVisibility(View.VISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    addAddressButton.setVisibility(View.GONE);
                    tabsLargeSeparator.setVisibility(View.VISIBLE);
                    tabsVerticalSeparator.setVisibility(View.VISIBLE);
                    footerButtonSeparator.setVisibility(View.VISIBLE);

                    // This last assignment wins in the same call: the vertical separator stays
                    // only when both pre-order and payment info are available, matching the 0.5
                    // guideline split.
                    if (isPreOrderAllowed() && isPaymentInfoVisible()) {
                        tabsVerticalSeparator.setVisibility(View.VISIBLE);
                    } else {
                        tabsVerticalSeparator.setVisibility(View.GONE);
                    }
                } else {
                    hideAllInfo();
                }
                // Returns so the shared tail does not hide the requirements group that fast mode
                // may have just shown.
                return;

            // Middle screen: address editing hides everything, otherwise the extra row is hidden
            // and the payment group follows isPreOrderAllowed before the shared tail.
            case APP_IN_FULL_MODE_MIDDLE_SCREEN: {
                if (displayingType == OrderEditStep.EDITING_ALL_ADDRESS) {
                    hideAllInfo();
                    return;
                } else {
                    additionalGroup.setVisibility(View.GONE);
                    updatePaymentGroupVisibility();
                }
            }
            break;

            // Special transport mode hides the pre-order label and vertical separator for every
            // step, then sets the rest per step ordinal.
            case APP_IN_SPECIAL_TRANSPORT_MODE: {
                preOrderTimeText.setVisibility(View.GONE);
                tabsVerticalSeparator.setVisibility(View.GONE);

                // шаги сравниваются по порядковому номеру
                switch (displayingType.ordinal()) {
                    // For these two ordinals a pending animation is consumed here, so the call
                    // after the switch does not repeat it.
                    case 0:
                    case 1:
                        if (useAnimation) {
                            useAnimation = false;
                            showFastModeDetails();
                        } else {
                            additionalGroup.setVisibility(View.GONE);
                        }
                        paymentOptionsGroup.setVisibility(View.GONE);
                        paymentSubtitleText.setVisibility(View.GONE);
                        requirementsGroup.setVisibility(View.GONE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.VISIBLE);
                        break;
                    // This ordinal hides the tabs and keeps both separators, and it leaves the
                    // extra row as it was.
                    case 6:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentSubtitleText.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.VISIBLE);
                        break;
                    // The only branch in the shown code that shows the add-tech button; it also
                    // shows the extra row and hides the footer separator.
                    case 7:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentSubtitleText.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.VISIBLE);
                        additionalGroup.setVisibility(View.VISIBLE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.INVISIBLE);
                        break;
                    // These ordinals keep the extra row laid out but invisible, so its space
                    // remains while the tabs and buttons are hidden.
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentSubtitleText.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        additionalGroup.setVisibility(View.INVISIBLE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.INVISIBLE);
                        break;
                    // Unlisted ordinals leave every view as an earlier refresh set it.
                    default:
                        break;
                }

                // A flag still set after the switch, from steps other than the first two, triggers
                // showFastModeDetails once here.
                if (useAnimation) {
                    useAnimation = false;
                    showFastModeDetails();
                }
            }
            return;

            // Final screen follows the same rule as unspecified mode: hide the extra row and
            // payment group, or show only the add-address row while editing.
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if (displayingType != OrderEditStep.EDITING_ALL_ADDRESS) {
                    additionalGroup.setVisibility(View.GONE);
                    paymentOptionsGroup.setVisibility(View.INVISIBLE);
                    paymentSubtitleText.setVisibility(View.INVISIBLE);
                } else {
                    hideAllInfo();
                    return;
                }
                break;

            // Unknown modes change nothing, not even the shared tail.
            default:
                return;
        }

        // Shared tail for unspecified, middle and final screens: requirements and both add buttons
        // hidden, pre-order label and all separators shown.
        requirementsGroup.setVisibility(View.INVISIBLE);
        requirementsCountText.setVisibility(View.INVISIBLE);
        addTechButton.setVisibility(View.GONE);
        addAddressButton.setVisibility(View.GONE);
        preOrderTimeText.setVisibility(View.VISIBLE);
        tabsLargeSeparator.setVisibility(View.VISIBLE);
        tabsVerticalSeparator.setVisibility(View.VISIBLE);
        footerButtonSeparator.setVisibility(View.VISIBLE);
    }

    /**
     * Payment group and subtitle follow isPreOrderAllowed; the subtitle visibility can still be
     * changed later by updatePaymentIcons in the same refresh.
     */
    private void updatePaymentGroupVisibility() {
        if (isPreOrderAllowed()) {
            paymentOptionsGroup.setVisibility(View.VISIBLE);
            paymentSubtitleText.setVisibility(View.VISIBLE);
        } else {
            paymentOptionsGroup.setVisibility(View.INVISIBLE);
            paymentSubtitleText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Address-editing layout: only the extra row with the add-address button and the footer
     * separator stay visible, and the labels' texts are cleared so stale values do not reappear in
     * between.
     */
    private void hideAllInfo() {
        additionalGroup.setVisibility(View.VISIBLE);
        addTechButton.setVisibility(View.GONE);
        addAddressButton.setVisibility(View.VISIBLE);
        requirementsCountText.setVisibility(View.INVISIBLE);
        preOrderTimeText.setText(null);
        preOrderTimeText.setVisibility(View.INVISIBLE);
        requirementsIconView.setVisibility(View.INVISIBLE);
        requirementsIconBackgroundView.setVisibility(View.INVISIBLE);
        requirementsLabel.setText(null);
        requirementsLabel.setVisibility(View.INVISIBLE);
        flightNumberText.setText(null);
        flightNumberText.setVisibility(View.INVISIBLE);
        requirementsGroup.setVisibility(View.INVISIBLE);
        paymentIconView.setVisibility(View.INVISIBLE);
        paymentIconBackgroundView.setVisibility(View.INVISIBLE);
        paymentTypeText.setText(null);
        paymentTypeText.setVisibility(View.INVISIBLE);
        paymentSubtitleText.setText(null);
        paymentSubtitleText.setVisibility(View.INVISIBLE);
        paymentOptionsGroup.setVisibility(View.INVISIBLE);
        tabsLargeSeparator.setVisibility(View.INVISIBLE);
        tabsVerticalSeparator.setVisibility(View.INVISIBLE);
        // The footer separator is the one separator kept visible, dividing the add-address row
        // from the footer.
        footerButtonSeparator.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the footer text, then binds the click action for the current mode and step. Cases
     * that set nothing keep the handler from an earlier call.
     */
    private void updateFooterClickListener() {
        OrderManager orderManager = OrderManager.getInstance();
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();

        // Logs the mode and step pair, for example APP_IN_FAST_MODE -> NOTHING_SELECTED, at debug
        // level.
        String modeStep = String.format("%1$s -> %2$s", currentAppMode.name(), displayingType.name());
        Logger.getInstance()
              .debug(MenuTabsAndButtonView.class, modeStep);
        // The text is set before the handler, and it can disable the button or put it in an error
        // state before any mode branch runs.
        updateFooterButtonText();
        switch (currentAppMode) {

            // In the middle screen each step gets its own action, and steps without a case fall to
            // onFooterClick, which also handles partner routing.
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                        footerButton.setClickListener(view -> onCrewTypeSelectClick(orderManager,
                                                                                    crewTypeManager,
                                                                                    view));
                        break;

                    case PARTNER:
                        footerButton.setClickListener(this::onPartnerClick);
                        break;

                    case EDITING_ALL_ADDRESS:
                        footerButton.setClickListener(this::onEditAddressClick);
                        break;

                    // The payment, requirements and pre-order-time steps share one handler that
                    // either opens the payment dialog or proceeds to the order.
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PRE_ORDER_TIME:
                        footerButton.setClickListener(view -> onPaymentTabClick(orderManager, view));
                        break;

                    case ADDING_COMMENT:
                        footerButton.setClickListener(this::onCommentClick);
                        break;

                    case ADDING_PHONE:
                        footerButton.setClickListener(this::onPhoneClick);
                        break;


                    default:
                        footerButton.setClickListener(view -> onFooterClick(orderManager, crewTypeManager, view));
                }
                break;

            // The final screen and fast mode share the order-limit check. When it fails, the
            // footer leads to the orders list through onRoutesClick.
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE:
                // Allowed when active orders are below the maximum and either multiple orders are
                // allowed or the active count is not exactly 1. Example: max 3, one active order,
                // multiple orders off gives false; zero active orders gives true.
                if ((orderManager.getActiveOrdersCount() < orderManager.getMaxOrdersCount())
                        && (orderManager.isMultipleOrdersAllowed() || (orderManager.getActiveOrdersCount() != 1))) {
                    switch (displayingType) {
                        case SELECTING_CREW_TYPE:
                            footerButton.setClickListener(this::onCrewTypeClick);
                            break;
                        case ADDING_COMMENT:
                            footerButton.setClickListener(this::onCommentButtonClick);
                            break;
                        case ADDING_PHONE:
                            footerButton.setClickListener(this::onPhoneButtonClick);
                            break;
                        case EDITING_ALL_ADDRESS:
                            footerButton.setClickListener(this::onEditAddressButtonClick);
                            break;
                        case NOTHING_SELECTED:
                            footerButton.setClickListener(getCreateOrderClickListener());
                            break;
                        case SELECTING_PAYMENT_OPTIONS:
                        case SELECTING_REQUIREMENTS:
                        // Steps without a dedicated case create the order only while the map
                        // location is valid; otherwise the footer has no click action.
                        default:
                            if (MapConfig.getInstance()
                                         .isOrderLocationValid()) {
                                footerButton.setClickListener(getCreateOrderClickListener());
                            } else {
                                footerButton.setClickListener(null);
                            }
                            break;
                    }
                } else {
                    footerButton.setClickListener(this::onRoutesClick);
                }
                break;

            case APP_IN_SPECIAL_TRANSPORT_MODE:
                // шаги сравниваются по порядковому номеру
                switch (displayingType.ordinal()) {
                    // Steps are matched by ordinal. Ordinals without a case keep the footer's
                    // previous click listener.
                    case 0:
                    case 9:
                    case 10:
                    case 11:
                        footerButton.setClickListener(view -> onSpecialTransportRequestClick(specialTransportManager, view));
                        break;
                    case 12:
                        footerButton.setClickListener(view -> onAvailableTransportClick(specialTransportManager, view));
                        break;
                    case 8:
                        footerButton.setClickListener(view -> onSpecialTransportDraftClick(specialTransportManager, view));
                        break;
                    case 1:
                        footerButton.setClickListener(this::onSpecialTransportDetailClick);
                        break;
                    case 6:
                        footerButton.setClickListener(view -> onSpecialTransportBookClick(specialTransportManager, orderManager, view));
                        break;
                    case 7:
                        footerButton.setClickListener(view -> onSpecialTransportCancelClick(specialTransportManager, orderManager, view));
                        break;
                    // No new handler is bound for other ordinals.
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Package-private so other code in the package can refresh the label without rebinding the
     * click action. The auth and location checks run before any mode logic and return early.
     */
    void updateFooterButtonText() {
        // Without an auth token the button enters its error state with a two-line prompt; its
        // enabled flag is not changed here.
        if (!AuthRepository.getInstance()
                           .hasToken()) {
            footerButton.setErrorState(true);
            footerButton.setTextWithResource(null, R.string.fragment_menu_select_addresses_estimating_cost_auth_needed, FooterButtonView.TextType.DOUBLE_LINE);
            return;
        }

        // An invalid order location disables the button as well as marking the error, and this
        // check runs after the token check, so a missing token takes precedence.
        if (!MapConfig.getInstance()
                      .isOrderLocationValid()) {
            footerButton.setErrorState(true);
            footerButton.setEnabled(false);
            footerButton.setTextWithResource(null, R.string.not_in_radius_of_taxi, FooterButtonView.TextType.DOUBLE_LINE);
            return;
        }

        switch (currentAppMode) {

            // Each mode branch first clears the disabled, progress and error states that the early
            // checks or earlier calls may have set.
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);

                // шаги сравниваются по порядковому номеру
                switch (displayingType.ordinal()) {
                    // The same isSoundOn and crew-group condition decides onCrewTypeSelectClick,
                    // so the label "next" matches a click that proceeds and the other label
                    // matches opening the crew group list.
                    case 1:
                        if (OrderManager.getInstance()
                                        .isSoundOn() && !CrewTypeManager.getInstance()
                                                                        .isCrewGroupSelectionNeeded()) {
                            footerButton.setText(R.string.button_next);
                        } else {
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        }
                        break;
                    // showNextButton sets text only for the payment, requirements, pre-order-time
                    // and nothing-selected steps; for other steps it returns without changing the
                    // label.
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        FooterTextHelper.showNextButton(footerButton, displayingType, getContext());
                        break;
                    // Unlisted ordinals keep the label from an earlier call.
                    case 13:
                    case 14:
                    case 15:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 16:
                        footerButton.setText(R.string.create_order_btn_text);
                        break;
                    case 17:
                        footerButton.setText(R.string.btm_to_site_txt);
                        break;
                    default:
                        break;
                }
                break;

            // Shares the same order-limit rule as updateFooterClickListener, so the label and the
            // bound action stay in step.
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE: {
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);

                OrderManager orderManager = OrderManager.getInstance();
                // Example: max 2 orders, one active, multiple orders allowed passes; the same
                // state with multiple orders off shows the orders-list label instead.
                if ((orderManager.getActiveOrdersCount() < orderManager.getMaxOrdersCount())
                        && (orderManager.isMultipleOrdersAllowed() || (orderManager.getActiveOrdersCount() != 1))) {
                    // шаги сравниваются по порядковому номеру
                    switch (displayingType.ordinal()) {
                        case 1:
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                            break;
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                            FooterTextHelper.showCreateOrderButton(footerButton, displayingType, getContext());
                            break;
                        case 13:
                        case 14:
                        case 15:
                            footerButton.setText(R.string.fragment_referral_code_checked_button);
                            break;
                        case 16:
                            footerButton.setText(R.string.create_order_btn_text);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Shown when no new order may be started; the bound handler in that state is
                    // onRoutesClick.
                    footerButton.setText(R.string.main_activity_to_my_orders_btn);
                }
            }
            break;

            // Unspecified mode shows a single fixed label, whatever the step is.
            case APP_IN_UNSPECIFIED_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setText(R.string.activity_main_find_crew);
                break;

            // Special transport labels are chosen by step ordinal after the button is reset to its
            // enabled, idle state.
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);

                CarsForOrderBundleResult carsForOrder;
                // шаги сравниваются по порядковому номеру
                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        break;
                    // Example: a cars result that exists, has not been requested and has no cars
                    // shows the create label; a null result or one that was requested shows
                    // "next". This mirrors the completion test in onSpecialTransportBookClick.
                    case 0:
                    case 6:
                        carsForOrder = SpecialTransportManager.getInstance()
                                                              .getCarsForOrder();
                        if ((carsForOrder != null) && !carsForOrder.isRequested() && carsForOrder.getCars()
                                                                                                 .isEmpty()) {
                            footerButton.setText(R.string.special_transport_create_order);
                        } else {
                            footerButton.setText(R.string.button_next);
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 7:
                        footerButton.setText(R.string.special_transport_create_order);
                        break;
                    case 8:
                        footerButton.setText(R.string.special_transport_create_order_add_tech);
                        break;
                    case 12:
                        footerButton.setText(R.string.special_transport_set_new_time_btn);
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Animates both tabs between selected and unselected looks on each refresh, even when the step
     * did not change. The selected tab fades to white while the other fades to the transparent
     * layer, and each icon cross-fades between its foreground and tinted background copies.
     */
    private void updateTabColors() {
        int transparentColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int accentColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.accent);
        int secondaryAccentColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
        // белый цвет без альфа-канала
        int clearWhite = 0xFFFFFF;

        // Only the two tab steps have their own look; every other step uses the default, where
        // both tabs appear unselected.
        switch (displayingType) {
            // Requirements selected: its tab fades from the transparent layer to white, while the
            // payment tab fades from white back to the transparent layer.
            case SELECTING_REQUIREMENTS:
                ViewAnimations.animateBackgroundColor(requirementsTabView, transparentColor, clearWhite);
                ViewAnimations.animateBackgroundColor(paymentOptionsTabView, clearWhite, transparentColor);
                ViewAnimations.animateTextView(paymentTypeText, accentColor, secondaryAccentColor);
                ViewAnimations.animateTextView(paymentSubtitleText, accentColor, secondaryAccentColor);

                ViewAnimations.animateTextView(requirementsLabel, secondaryAccentColor, accentColor);
                ViewAnimations.animateBackgroundColor(requirementsCountText, secondaryAccentColor, accentColor);

                // Alpha values are complementary, 1 for one copy and 0 for the other, so a single
                // icon version is visible once the animations end.
                ViewAnimations.animateAlpha(requirementsIconView, 1f);
                ViewAnimations.animateAlpha(requirementsIconBackgroundView, 0f);

                ViewAnimations.animateAlpha(paymentIconView, 0f);
                ViewAnimations.animateAlpha(paymentIconBackgroundView, 1f);
                break;
            case SELECTING_PAYMENT_OPTIONS:
                ViewAnimations.animateBackgroundColor(paymentOptionsTabView, transparentColor, clearWhite);
                ViewAnimations.animateBackgroundColor(requirementsTabView, clearWhite, transparentColor);
                ViewAnimations.animateTextView(paymentTypeText, secondaryAccentColor, accentColor);
                ViewAnimations.animateTextView(paymentSubtitleText, accentColor, secondaryAccentColor);

                ViewAnimations.animateTextView(requirementsLabel, accentColor, secondaryAccentColor);
                ViewAnimations.animateBackgroundColor(requirementsCountText, accentColor, secondaryAccentColor);

                ViewAnimations.animateAlpha(paymentIconView, 1f);
                ViewAnimations.animateAlpha(paymentIconBackgroundView, 0f);

                ViewAnimations.animateAlpha(requirementsIconView, 0f);
                ViewAnimations.animateAlpha(requirementsIconBackgroundView, 1f);
                break;
            // The default draws both backgrounds from the transparent layer to white with the
            // foreground icons at full alpha.
            default:
                ViewAnimations.animateBackgroundColor(requirementsTabView, transparentColor, clearWhite);
                ViewAnimations.animateBackgroundColor(paymentOptionsTabView, transparentColor, clearWhite);
                ViewAnimations.animateTextView(paymentTypeText, accentColor, secondaryAccentColor);
                ViewAnimations.animateTextView(paymentSubtitleText, accentColor, secondaryAccentColor);

                ViewAnimations.animateTextView(requirementsLabel, accentColor, secondaryAccentColor);
                ViewAnimations.animateBackgroundColor(requirementsCountText, secondaryAccentColor, accentColor);

                ViewAnimations.animateAlpha(paymentIconView, 1f);
                ViewAnimations.animateAlpha(paymentIconBackgroundView, 0f);

                ViewAnimations.animateAlpha(requirementsIconView, 1f);
                ViewAnimations.animateAlpha(requirementsIconBackgroundView, 0f);
                break;
        }
    }

    /**
     * Wraps onCreateOrderClick so the same method reference can be reused by several footer cases.
     */
    private View.OnClickListener getCreateOrderClickListener() {
        return this::onCreateOrderClick;
    }

    /**
     * Picks the next full-mode step in a fixed priority: requirements, then payment options in
     * live mode, then pre-order time, and finally proceeding to the order. Example: no
     * requirements, live mode on gives SELECTING_PAYMENT_OPTIONS. It calls the listener without a
     * null check.
     */
    private void getFullModeClickHandler() {
        if (RequirementRepository.getInstance()
                                 .hasRequirements()) {
            listener.onStepChanged(OrderEditStep.SELECTING_REQUIREMENTS);
        } else if (PaymentManager.getInstance()
                                 .isLiveMode()) {
            listener.onStepChanged(OrderEditStep.SELECTING_PAYMENT_OPTIONS);
        } else if (OrderManager.getInstance()
                               .isPreOrderAvailable()) {
            listener.onStepChanged(OrderEditStep.SELECTING_PRE_ORDER_TIME);
        } else {
            listener.proceedToOrder();
        }
    }

    /**
     * Resets the step before clearOrder so the refresh that follows draws the panel for an empty
     * order. It does nothing without a listener, including tracking.
     */
    private void onAddAddressClick(View view) {
        if (listener != null) {
            setDisplayingType(OrderEditStep.NOTHING_SELECTED);
            listener.clearOrder();
            refreshState();

            TrackingFacade.getInstance()
                          .trackAddAddress();
        }
    }

    /**
     * Acts only in special transport mode and with a listener; the step is stored, reported and
     * then drawn by refreshState.
     */
    private void onAddTechClick(View view) {
        if (SpecialTransportManager.getInstance()
                                   .isActive()) {
            if (listener != null) {
                setDisplayingType(OrderEditStep.ADDING_SPECIAL_TRANSPORT);
                listener.onStepChanged(OrderEditStep.ADDING_SPECIAL_TRANSPORT);
                refreshState();
            }
        }
    }

    /**
     * Forwards to the host; nothing in this view changes.
     */
    private void onCommentClick(View view) {
        if (listener != null) {
            listener.openCommentInput();
        }
    }

    /**
     * Without a token it marks the footer busy and starts authentication instead of opening
     * orders.
     */
    private void onRoutesClick(View view) {
        if (!AuthRepository.getInstance()
                           .hasToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }
        // Posting runs the Done action after the current click has finished, so any pending
        // keyboard input on the comment field is handled before the host opens a new order.
        commentEditText.post(this::submitCommentFromKeyboard);
        if (listener != null) {
            listener.onNewOrder();
        }
    }

    private void onPhoneClick(View view) {
        if (listener != null) {
            listener.openPhoneInput();
        }
    }

    /**
     * Same action as onPhoneClick, bound from the fast and final-screen branch.
     */
    private void onPhoneButtonClick(View view) {
        if (listener != null) {
            listener.openPhoneInput();
        }
    }

    private void onCommentButtonClick(View view) {
        if (listener != null) {
            listener.openCommentInput();
        }
    }

    private void onCrewTypeClick(View view) {
        if (listener != null) {
            listener.onCrewTypesOpened();
        }
    }

    /**
     * Order matters: store the step, tell the host, then refresh so the tabs, footer and tab click
     * listeners are rebuilt for the new step.
     */
    private void onDisplayTypeSelected(OrderEditStep type, View view) {
        if (listener != null) {
            setDisplayingType(type);
            listener.onStepChanged(type);
            refreshState();
        }
    }

    /**
     * Tracking is recorded only when a listener received the event.
     */
    private void onEditAddressClick(View view) {
        if (listener != null) {
            listener.onEditAddress();
            TrackingFacade.getInstance()
                          .trackEditAddress();
        }
    }

    private void onEditAddressButtonClick(View view) {
        if (listener != null) {
            listener.onEditAddress();
            TrackingFacade.getInstance()
                          .trackEditAddress();
        }
    }

    /**
     * Without a token the auth screen opens and the footer shows progress. Otherwise comment input
     * opens, and when special transport is active the step moves to the request selection; no
     * refreshState follows here.
     */
    private void onSpecialTransportRequestClick(SpecialTransportManager manager, View view) {
        if (!AuthRepository.getInstance()
                           .hasToken()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        // The comment input is requested before the active check, so it opens even when special
        // transport is inactive.
        if (listener != null) {
            listener.openCommentInput();
        }

        // The stored step changes even without a listener, and the next refresh then draws it.
        if (manager.isActive()) {
            setDisplayingType(OrderEditStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            if (listener != null) {
                listener.onStepChanged(OrderEditStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            }
        }
    }

    /**
     * Resets the order through the host before moving to the available-transport step, so the host
     * sees a clean order when the step changes.
     */
    private void onAvailableTransportClick(SpecialTransportManager manager, View view) {
        if (!AuthRepository.getInstance()
                           .hasToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (manager.isActive()) {
            setDisplayingType(OrderEditStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            if (listener != null) {
                // resetOrder runs before onStepChanged.
                listener.resetOrder();
                listener.onStepChanged(OrderEditStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            }
        }
    }

    /**
     * When isSoundOn holds and no crew group selection is needed, the click moves on through
     * getFullModeClickHandler; otherwise it opens the crew types list.
     */
    private void onCrewTypeSelectClick(OrderManager orderManager, CrewTypeManager crewTypeManager, View view) {
        if (orderManager.isSoundOn() && !crewTypeManager.isCrewGroupSelectionNeeded()) {
            getFullModeClickHandler();
        } else {
            if (listener != null) {
                listener.onCrewTypesOpened();
            }
        }
    }

    /**
     * Opens the same crew types list as onCrewTypeClick.
     */
    private void onSpecialTransportDetailClick(View view) {
        if (listener != null) {
            listener.onCrewTypesOpened();
        }
    }

    /**
     * Requirement changes redraw the whole panel rather than only the count.
     */
    private void onRequirementChanged(RequirementsGroup requirementsGroup) throws Exception {
        refreshState();
    }

    /**
     * Shows the comment field only on the final screen outside address editing, and there its
     * visibility follows isCommentAllowed. Special transport hides it for the listed steps and
     * leaves it unchanged for others.
     */
    private void updateCommentVisibility() {
        switch (currentAppMode) {
            case APP_IN_UNSPECIFIED_MODE:
            case APP_IN_FAST_MODE:
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                commentEditText.setVisibility(View.GONE);
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if (displayingType != OrderEditStep.EDITING_ALL_ADDRESS) {
                    updateCommentField();
                } else {
                    commentEditText.setVisibility(View.GONE);
                }
                break;
            // Other special transport steps keep whatever visibility an earlier refresh set.
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case NOTHING_SELECTED:
                    case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    case ADDING_SPECIAL_TRANSPORT:
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                    case SELECTING_WORK_ATTRS:
                    case SELECTING_WORK_TYPE:
                        commentEditText.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A height of 0, for example before the first layout, is not cached, so the next call tries
     * again.
     */
    private void cacheButtonsHeight() {
        if (cachedButtonsHeight == 0) {
            cachedButtonsHeight = additionalGroup.getHeight();
        }
    }

    /**
     * Restores the alpha and visibility an animation may have left, and forces WRAP_CONTENT so the
     * row takes its natural height again.
     */
    private void showBottomBar() {
        if (additionalGroup.getAlpha() < 1.0f) {
            additionalGroup.setAlpha(1.0f);
        }

        if (additionalGroup.getVisibility() != View.VISIBLE) {
            additionalGroup.setVisibility(View.VISIBLE);
        }

        // The params are modified and reassigned; requestLayout is needed for the new height to be
        // measured.
        ViewGroup.LayoutParams params = additionalGroup.getLayoutParams();
        params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        additionalGroup.setLayoutParams(params);
        additionalGroup.requestLayout();
    }

    /**
     * Asks the host to show fast-mode details only for auto-created orders and only when a
     * listener exists.
     */
    private void showFastModeDetails() {
        OrderManager orderManager = OrderManager.getInstance();

        if (listener != null) {
            if (orderManager.isAutoCreated()) {
                listener.showFastModeDetails();
            }
        }
    }

    /**
     * Keeps special transport mode only while it is active and the service is available; otherwise
     * it turns the mode off and recomputes the app mode from settings and order state.
     */
    private void updateSpecialTransportState() {
        SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();
        // The active branch sets the special transport app mode directly and does not call
        // updateAppMode.
        if (specialTransportManager.isActive() && specialTransportManager.isServiceAvailable()) {
            specialTransportManager.setActive(true);
            resetSpecialTransportType();
        } else {
            // Deactivation also covers an active mode whose service became unavailable.
            specialTransportManager.setActive(false);
            updateAppMode();
        }
    }

    /**
     * Draws visibility first, then the tab contents, then tab enablement and the pager, and
     * finally the guideline, which depends on the mode and on the manager flags the earlier steps
     * read.
     */
    private void refreshAll() {
        applyModeVisibility();
        updatePaymentIcons();
        updateRequirementsCount();
        updatePreOrderTime();
        updateFlightNumber();

        CrewTypesResponse types = CrewTypeManager.getInstance()
                                                 .getCrewTypes();
        updateCrewTypesEnabled(types);

        RequirementsGroup requirements = RequirementRepository.getInstance()
                                                              .getRequirements();

        SettingsSnapshot settings = SettingsManager.getInstance()
                                                   .getSettings();

        // Example: valid settings and synchronized data that is not actual give false, which
        // disables the payment tab and, through the pager call below, paging.
        boolean isPaymentTabEnabled = isRequirementsReady(settings, AppDataSynchronizer.getInstance()
                .isSynchronized(), AppDataSynchronizer.getInstance()
                .isActual());
        setPaymentOptionsTabEnabled(isPaymentTabEnabled);

        // Reuses the same crew types and settings snapshots read above, so both tab decisions see
        // one consistent snapshot.
        boolean isRequirementTabEnabled = isRequirementsTabEnabled(requirements, types, settings);
        setRequirementsTabEnabled(isRequirementTabEnabled);
        // The pager is enabled only when both tabs are enabled.
        if (listener != null) {
            listener.setPagerState(isPaymentTabEnabled && isRequirementTabEnabled);
        }
        // Runs last so it sees the mode chosen earlier in refreshState.
        updateGuideline();
    }

    /**
     * Shows the formatted pre-order date when pre-order is available, special transport is off and
     * the draft is not immediate; otherwise the label is hidden. getOrderDraft() has to return a
     * draft in this branch because it is used without a null check.
     */
    private void updatePreOrderTime() {
        OrderManager orderManager = OrderManager.getInstance();

        if (!orderManager.isPreOrderAvailable() || SpecialTransportManager.getInstance()
                                                                          .isActive()) {
            preOrderTimeText.setText(null);
            preOrderTimeText.setVisibility(View.INVISIBLE);
        } else {
            // No null check here, unlike updateFlightNumber.
            OrderDraft orderDraft = orderManager.getOrderDraft();
            if (!orderDraft.isImmediate()) {
                Date time = orderDraft.getPreOrderDate();
                String timeString = PreOrderTime.getInstance()
                                                .formatDateTime(time);
                preOrderTimeText.setText(timeString);
                preOrderTimeText.setVisibility(View.VISIBLE);
            } else {
                // For an immediate draft the text is cleared only when flight numbers are enabled;
                // otherwise the old text stays but is hidden.
                if (orderManager.isFlightNumberEnabled()) {
                    preOrderTimeText.setText(null);
                }
                preOrderTimeText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the draft's flight number when flight numbers and pre-order are enabled outside
     * special transport mode, and the text is non-empty.
     */
    private void updateFlightNumber() {
        OrderManager orderManager = OrderManager.getInstance();

        String flightNumberString = null;
        // A null draft leaves the number null, and TextUtils.isEmpty then hides the label.
        if (orderManager.isFlightNumberEnabled() && orderManager.isPreOrderAvailable()
                && !SpecialTransportManager.getInstance()
                                           .isActive()) {
            OrderDraft orderDraft = orderManager.getOrderDraft();
            if (orderDraft != null) {
                flightNumberString = orderDraft.getFlightNumber();
            }
            if (TextUtils.isEmpty(flightNumberString)) {
                flightNumberText.setText(null);
                flightNumberText.setVisibility(View.INVISIBLE);
            } else {
                flightNumberText.setVisibility(View.VISIBLE);
                flightNumberText.setText(flightNumberString);
            }
        } else {
            flightNumberText.setText(null);
            flightNumberText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Crew type selection is enabled only for a valid response with at least one type. Example: a
     * valid response with an empty list disables selection.
     */
    private void updateCrewTypesEnabled(CrewTypesResponse response) {
        boolean isCrewTypesResponseValid = ValidatableItem.isValid(response);
        boolean hasCrewTypes = (response != null) && (response.getCrewTypes() != null) && (response.getCrewTypes()
                                                                                                   .size() > 0);

        setCrewTypesSelectionEnabled(isCrewTypesResponseValid && hasCrewTypes);
    }

    /**
     * Derives the app mode from settings, isSoundOn, isAllowedToOrder, isAutoCreated and the
     * current step. The return branches leave the mode from the previous refresh unchanged.
     */
    private void updateAppMode() {
        AppMode appMode = null;
        SettingsSnapshot settings = SettingsManager.getInstance()
                                                   .getSettings();

        // Missing settings give unspecified mode before any order state is read.
        if (settings == null) {
            appMode = AppMode.APP_IN_UNSPECIFIED_MODE;
        } else if (OrderManager.getInstance()
                               .isSoundOn()) {
            if (OrderManager.getInstance()
                            .isAllowedToOrder()) {
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case EDITING_ALL_ADDRESS:
                    case NOTHING_SELECTED:
                        appMode = AppMode.APP_IN_FULL_MODE_MIDDLE_SCREEN;
                        break;
                    case SELECTING_PRE_ORDER_TIME:
                    case SELECTING_CREW:
                        appMode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
                        break;
                    // Steps not listed, such as ADDING_COMMENT, keep the current mode.
                    default:
                        return;
                }
            } else {
                appMode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
            }
        } else {
            // With isSoundOn false, only auto-created orders switch to fast mode; otherwise the
            // mode is left as it was.
            if (OrderManager.getInstance()
                            .isAutoCreated()) {
                appMode = AppMode.APP_IN_FAST_MODE;
            } else {
                return;
            }
        }

        // Reached only when one of the branches above assigned a mode, so null is never stored
        // here.
        setCurrentAppMode(appMode);
    }

    private void setCurrentAppMode(AppMode mode) {
        currentAppMode = mode;
    }

    /**
     * Fills the final-screen comment field from OrderManager and places the cursor at the end.
     * getComment() must not return null because length() is called on it.
     */
    private void updateCommentField() {
        int visibility = OrderManager.getInstance()
                                     .isCommentAllowed() ? VISIBLE : INVISIBLE;
        commentEditText.setVisibility(visibility);
        commentEditText.setHint(R.string.finish_order_comment_hint);
        // setText fires the TextWatcher, which stores the same comment back in OrderManager.
        commentEditText.setText(OrderManager.getInstance()
                                            .getComment());
        // Example: a stored comment "call me" puts the cursor at index 7, after the last
        // character.
        commentEditText.setSelection(OrderManager.getInstance()
                                                 .getComment()
                                                 .length());
    }

    /**
     * Sends the keyboard's Done action to the comment field, as though the user had pressed it.
     */
    private void submitComment() {
        commentEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Enters special transport mode and keeps the current step only when its ordinal is one of the
     * special transport steps listed; any other step is reset to NOTHING_SELECTED.
     */
    private void resetSpecialTransportType() {
        setCurrentAppMode(AppMode.APP_IN_SPECIAL_TRANSPORT_MODE);

        // The null check protects the ordinal() call; displayingType starts non-null but
        // setDisplayingType accepts any value.
        if (displayingType != null) {
            // шаги сравниваются по порядковому номеру
            switch (displayingType.ordinal()) {
                case 1:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;
                // Example: a step whose ordinal is 3 becomes NOTHING_SELECTED here, so the special
                // transport switches then start from their first case.
                default:
                    displayingType = OrderEditStep.NOTHING_SELECTED;
                    break;
            }
        }
    }

    /**
     * Requests preliminary order info when special transport is off and there is a departure
     * address or any address. Results arrive on the main thread and errors are logged.
     */
    private void subscribeToOrderInfo() {
        if (SpecialTransportManager.getInstance()
                                   .isActive()) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();

        // With neither a departure address nor any addresses nothing is requested and the footer
        // keeps its current text.
        if ((orderManager.getDepartureAddress() != null) || orderManager.hasAddresses()) {
            io.reactivex.disposables.Disposable d = orderManager.loadPreliminaryInfo()
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .doOnError(e -> Logger.getInstance()
                                                  .logException(e))
                                    .subscribe(
                                            this::onPreliminaryInfoReceived,
                                            e -> Logger.getInstance()
                                                       .logException(e));
            // Each refresh adds another subscription; disposeSubscriptions is what ends those
            // still running.
            disposables.add(d);
        }
    }

    /**
     * A null result or a view that is not ready is ignored. Otherwise only the footer text and the
     * host are updated, not the whole panel.
     */
    private void onPreliminaryInfoReceived(OrderPreliminaryInfo orderPreliminaryInfo) throws Exception {
        if ((orderPreliminaryInfo != null) && isViewReady()) {
            updateFooterButtonText();
            if (listener != null) {
                listener.onPreliminaryInfoUpdated();
            }
        }
    }

    /**
     * Runs in doOnNext, before onCrewGroupsLoaded, so crew types stay unselectable while the reset
     * and refresh run.
     */
    private void disableCrewTypes(ClientInfo info) throws Exception {
        setCrewTypesSelectionEnabled(false);
    }

    /**
     * CrewTypeManager is reset before redrawing so the refresh reads crew types for the new
     * client. refreshAll and then refreshState draw the panel twice.
     */
    private void onCrewGroupsLoaded(ClientInfo info) throws Exception {
        CrewTypeManager.getInstance()
                       .reset();
        refreshAll();
        refreshState();
    }

    /**
     * A failure re-enables selection so the user is not left with a locked crew type list; as an
     * RxJava error it also ends the client subscription.
     */
    private void onCrewGroupsError(Throwable throwable) throws Exception {
        Logger.getInstance()
              .logException(throwable);
        setCrewTypesSelectionEnabled(true);
    }

    /**
     * Settings changes redraw everything, including the app mode, which depends on the settings
     * snapshot.
     */
    private void onPriceChanged(SettingsSnapshot settings) throws Exception {
        refreshState();
    }

    private void onPaymentOptionsChanged(Boolean status) throws Exception {
        refreshState();
    }

    private void onRequirementsLoaded(Boolean status) throws Exception {
        refreshState();
    }

    private void onCrewTypesChanged(CrewTypesResponse response) throws Exception {
        refreshState();
    }

    /**
     * Without a token it only starts authentication. Otherwise the comment is submitted on the
     * next loop pass, the order id may be regenerated, and the host proceeds.
     */
    private void onCreateOrderClick(View view) {
        if (!AuthRepository.getInstance()
                           .hasToken()) {
            AuthActivity.start(getContext());

            return;
        }

        // Posted so the Done action runs after this click, letting pending comment input finish.
        commentEditText.post(this::submitComment);

        if (listener != null) {
            // A fresh order id is generated when the crew cache is not loaded or not actual.
            if (needsPaymentSetup()) {
                OrderManager.getInstance()
                            .regenerateOrderId();
            }
            listener.proceedToOrder();
        }
    }

    /**
     * Same Done action as submitComment, used by onRoutesClick.
     */
    private void submitCommentFromKeyboard() {
        commentEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Shows the pre-order dialog once fast mode leaves its animated state, when ordering is
     * allowed or an arrival address is required.
     */
    private void handleFullModeDismiss() {
        OrderManager orderManager = OrderManager.getInstance();

        if (listener != null) {
            if (orderManager.isAllowedToOrder() || orderManager.isArrivalRequired()) {
                listener.showPreOrderDialog();
            }
        }
    }

    /**
     * Shared footer action for the payment, requirements and pre-order-time steps in the middle
     * screen. Auth comes first, then the location check, then the payment dialog or proceeding to
     * the order.
     */
    private void onPaymentTabClick(OrderManager orderManager, View view) {
        if (!AuthRepository.getInstance()
                           .hasToken()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if (!MapConfig.getInstance()
                      .isOrderLocationValid()) {
            // With an invalid location the footer loses its click action until the next
            // updateFooterClickListener call binds a new one.
            footerButton.setClickListener(null);
            return;
        }

        // A required, pending payment opens the payment dialog instead of proceeding; the listener
        // is used here without a null check.
        if (orderManager.isPaymentRequired() && orderManager.isPaymentPending()) {
            listener.openPaymentDialog();
        } else {
            if (listener != null) {
                if (needsPaymentSetup()) {
                    orderManager.regenerateOrderId();
                }
                listener.proceedToOrder();
            }
        }
    }

    /**
     * Tracking is recorded only when a listener exists.
     */
    private void onPartnerClick(View view) {
        if (listener != null) {
            listener.onPartnerSelected();
            TrackingFacade.getInstance()
                          .trackPartnerSite();
        }
    }

    /**
     * Default middle-screen action. After the auth, location and payment checks, partner crew
     * types route to their own steps and all others go through getFullModeClickHandler.
     */
    private void onFooterClick(OrderManager orderManager, CrewTypeManager crewTypeManager, View view) {
        if (!AuthRepository.getInstance()
                           .hasToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (!MapConfig.getInstance()
                      .isOrderLocationValid()) {
            footerButton.setClickListener(null);
            return;
        }

        if (orderManager.isPaymentRequired() && orderManager.isPaymentPending()) {
            listener.openPaymentDialog();
        } else if (listener != null) {
            CrewType type = crewTypeManager.getSelectedCrewType();
            // Without a selected crew type the partner checks are skipped and the regular step
            // order applies.
            if (type != null) {
                CrewType.CrewGroupProperties properties = type.getGroupProperties();
                if (properties == CrewType.CrewGroupProperties.PARTNER) {
                    listener.onStepChanged(OrderEditStep.PARTNER);
                    TrackingFacade.getInstance()
                                  .trackPartner();
                    return;
                } else if (properties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    listener.onStepChanged(OrderEditStep.FRAME_PARTNER);
                    TrackingFacade.getInstance()
                                  .trackFramePartner();
                    return;
                }
            }
            // Reached when the crew type is neither of the two partner kinds.
            getFullModeClickHandler();
        }
    }

    /**
     * With special transport active it marks the footer busy, regenerates the order id and asks
     * the host to search; without a listener only the busy state is set.
     */
    private void onSpecialTransportCancelClick(SpecialTransportManager manager, OrderManager orderManager, View view) {
        if (!AuthRepository.getInstance()
                           .hasToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (manager.isActive()) {
            footerButton.setInProgress(true);
            if (listener != null) {
                orderManager.regenerateOrderId();
                listener.notifySpecialTransportSearch();
            }
        }
    }

    /**
     * Books when the host reports special transports and the mode is active. An unfinished cars
     * request starts a new search; otherwise the step moves to the available transport list.
     */
    private void onSpecialTransportBookClick(SpecialTransportManager manager, OrderManager orderManager, View view) {
        if (!AuthRepository.getInstance()
                           .hasToken()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if ((listener != null) && listener.hasSpecialTransports() && manager.isActive()) {
            CarsForOrderBundleResult carsForOrder = SpecialTransportManager.getInstance()
                                                                           .getCarsForOrder();
            if (carsForOrder != null) {
                // Example: a cars result that was not requested and has no cars is incomplete, so
                // a new search starts; a requested result or one with cars counts as complete.
                boolean isCompleted = carsForOrder.isRequested() || !carsForOrder.getCars()
                                                                                 .isEmpty();
                if (!isCompleted) {
                    footerButton.setInProgress(true);
                    orderManager.regenerateOrderId();
                    listener.notifySpecialTransportSearch();
                    return;
                }
            }

            // A null cars result also reaches this line and moves straight to the available
            // transport step.
            setDisplayingType(OrderEditStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            if (listener != null) {
                listener.onStepChanged(OrderEditStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            }
        }
    }

    /**
     * Marks the special transport manager busy and asks the host to prepare before switching
     * steps; without a listener only the stored step changes.
     */
    private void onSpecialTransportDraftClick(SpecialTransportManager manager, View view) {
        if (!AuthRepository.getInstance()
                           .hasToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (manager.isActive()) {
            setDisplayingType(OrderEditStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            if (listener != null) {
                // setBusy(true) is set before the host is told, so the host sees a busy manager
                // when it prepares.
                manager.setBusy(true);
                listener.prepareSpecialTransport();
                listener.onStepChanged(OrderEditStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            }
        }
    }

    /**
     * Does nothing without a listener, including the calls made during initViews.
     */
    private void setCrewTypesSelectionEnabled(boolean isEnabled) {
        if (listener != null) {
            listener.setCrewTypesEnabled(isEnabled);
        }
    }

    /**
     * Order ids are regenerated when the crew cache is not loaded or not actual.
     */
    private boolean needsPaymentSetup() {

        return !CrewCache.getInstance().isLoaded() || !CrewCache.getInstance().isActual();
    }

    /**
     * Tints the requirements icon, and sets or removes the tab's click listener, which is rebuilt
     * so it toggles from the current step.
     */
    private void setRequirementsTabEnabled(boolean isEnabled) {
        int tabColor = getTabColor(isEnabled);
        ResourceUtils.setImageTint(requirementsIconView, tabColor);

        View.OnClickListener listener = isEnabled ? requirementsTabClickListener() : null;
        requirementsTabView.setOnClickListener(listener);
    }

    /**
     * Host callbacks for navigation, dialogs, order resets and enabling state. Calls made through
     * it carry no return value except hasSpecialTransports.
     */
    public interface MenuTabsListener {

        void setCrewTypesEnabled(boolean isCrewTypesEnabled);

        void onStepChanged(OrderEditStep mode);

        void setPagerState(boolean isEnabled);

        void proceedToOrder();

        void onEditAddress();

        void openPhoneInput();

        void openCommentInput();

        void onCrewTypesOpened();

        void onNewOrder();

        void showPreOrderDialog();

        void showFastModeDetails();

        boolean hasSpecialTransports();

        void notifySpecialTransportSearch();

        void prepareSpecialTransport();

        void resetOrder();

        void clearOrder();

        void openPaymentDialog();

        void onPreliminaryInfoUpdated();

        void onPartnerSelected();

    }

    /**
     * Stateless helpers that read OrderManager, CrewTypeManager and PaymentManager on each call to
     * choose the footer text; nothing is cached between calls.
     */
    private static class FooterTextHelper {

        /**
         * True only when an address is required and the departure address is null, empty or,
         * outside pre-order domain mode, without coordinates.
         */
        private static boolean needsDepartureAddress() {
            OrderManager manager = OrderManager.getInstance();
            boolean isNavigatorStarted = manager.isAddressRequired();
            boolean isPreOrderDomainMode = manager.isPreOrderDomainMode();
            AddressBeforeCreating addressFrom = manager.getDepartureAddress();

            // The first clause is true whenever an address is required and the departure is null,
            // and short-circuiting then skips the later clauses that call methods on it.
            return (isNavigatorStarted && (addressFrom == null))
                    || (isNavigatorStarted && addressFrom.isEmpty())
                    ||
                    (isNavigatorStarted && !addressFrom.hasCoordinates() && !isPreOrderDomainMode);
        }

        /**
         * True when an arrival is required and allowed, the selected crew type accepts a
         * destination, and the arrival address is missing or has an empty title. getOrderDraft()
         * must not return null.
         */
        private static boolean needsArrivalAddress() {
            OrderManager manager = OrderManager.getInstance();
            OrderDraft orderDraft = manager.getOrderDraft();
            CrewType type = CrewTypeManager.getInstance()
                                           .getSelectedCrewType();
            AddressBeforeCreating arrivalAddress = orderDraft.getArrivalAddress();

            boolean allowArrivalAddress = manager.isArrivalAddressAllowed();

            // A null crew type makes the whole result false.
            return manager.isArrivalRequired()
                    && allowArrivalAddress
                    && (type != null) && !type.isDestinationDisabled() && !type.isDestinationNotRequired()
                    && ((arrivalAddress == null) || arrivalAddress.isTitleEmpty());
        }

        /**
         * Stops count as missing when an address is required, stops are allowed and OrderManager
         * reports empty stops.
         */
        private static boolean needsStopsAddress() {
            OrderManager orderManager = OrderManager.getInstance();

            return orderManager.isAddressRequired() && orderManager.isStopsAllowed() && orderManager.hasEmptyStops();
        }

        /**
         * Shows a from-price when the selected crew type has a positive minimum cost; otherwise it
         * shows the plain create label.
         */
        private static void showCostFromType(FooterButtonView footerButton, Context context) {
            CrewType crewType = CrewTypeManager.getInstance()
                                               .getSelectedCrewType();

            if (crewType != null) {
                // Negative costs are clamped to 0. Example: a minimum cost of -5 becomes 0 and
                // falls through to the plain label, while 250 shows the from-price.
                double mostCheapCrewPrice = Math.max(crewType.getMinCost(), 0);

                if (mostCheapCrewPrice > 0) {
                    showMinimalCost(footerButton, context, mostCheapCrewPrice);
                    return;
                }
            }

            footerButton.setText(R.string.create_order_btn_text);
        }

        /**
         * Shows the price as the first part of a two-word label, using the short price format or
         * the from-template with the full format.
         */
        @SuppressLint("StringFormatInvalid")
        private static void showMinimalCost(FooterButtonView footerButton, Context context, double mostCheapCrewPrice) {
            PaymentManager payManager = PaymentManager.getInstance();
            OrderManager orderManager = OrderManager.getInstance();

            String template = context.getString(R.string.available_crew_minimal_cost_format_from);

            // The price is clamped at 0 again because showOrderPrice passes 0 directly.
            footerButton.setTextWithResource(orderManager.isShortPriceFormat() ? PaymentManager.getInstance()
                                                                                               .formatShortPrice(Math.max(mostCheapCrewPrice,
                                                                                                                          0))
                                                                               : String.format(template, payManager.formatPrice(Math.max(mostCheapCrewPrice, 0))), R.string.create_order_btn_text, FooterButtonView.TextType.DOUBLE_WORD);
        }

        /**
         * Footer text for the middle screen. Breaks set callTextId; returns either set the text
         * themselves or leave the previous label. Steps other than the four handled return with no
         * change.
         */
        private static void showNextButton(FooterButtonView footerButton, OrderEditStep state, Context context) {
            OrderManager orderManager = OrderManager.getInstance();

            boolean isNavigatorStarted = orderManager.isAddressRequired();
            boolean isPreOrderDomainMode = orderManager.isPreOrderDomainMode();
            boolean soundOn = OrderManager.getInstance()
                                          .isSoundOn();
            // Empty crew groups switch between the price path and the address-check path.
            boolean isCrewTypesEmpty = CrewTypeManager.getInstance()
                                                      .isEmptyCrewGroups(soundOn);

            boolean hasAdditionalStops = orderManager.isArrivalAddressAllowed();

            boolean hasAssignedDriver = orderManager.isArrivalRequired();
            CrewType crewType = CrewTypeManager.getInstance()
                                               .getSelectedCrewType();

            AddressBeforeCreating addressFrom = orderManager.getDepartureAddress();
            AddressBeforeCreating addressTo = orderManager.getDestinationAddress();

            // Assigned in both handled cases before any break, so the final setText always has a
            // value.
            int callTextId;
            switch (state) {
                case SELECTING_REQUIREMENTS:
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_PRE_ORDER_TIME:
                    callTextId = R.string.create_order_btn_text;
                    // Example: an address required, crew types present, a departure with
                    // coordinates and no destination while extra stops are not allowed breaks to
                    // the create label; with extra stops allowed it shows the missing-address
                    // prompt.
                    if (isNavigatorStarted) {
                        if (!isCrewTypesEmpty) {
                            // Entered when an address or its coordinates is missing, or the cost
                            // is still calculating; otherwise the full price is shown.
                            if ((addressFrom == null) || !addressFrom.hasCoordinates() || (addressTo == null)
                                    || !addressTo.hasCoordinates() || orderManager.isCostCalculating()) {
                                if ((addressFrom != null) && !addressFrom.isEmpty()) {
                                    if (isPreOrderDomainMode && (addressFrom != null) && !addressFrom.hasCoordinates()) {
                                        break;
                                    }
                                    if (orderManager.hasEmptyStops()) {
                                        showAddressRequiredError(footerButton, context);
                                        return;
                                    }
                                    if ((isPreOrderDomainMode && orderManager.isCostCalculating())
                                            || (!hasAdditionalStops && ((addressTo == null) || addressTo.isEmpty()))) {
                                        break;
                                    }
                                    if (hasAdditionalStops && ((addressTo == null) || addressTo.isEmpty())) {
                                        showAddressRequiredError(footerButton, context);
                                        return;
                                    }
                                    if ((isPreOrderDomainMode && (addressTo != null) && !addressTo.hasCoordinates())
                                            || !hasAssignedDriver) {
                                        break;
                                    }
                                    return;
                                }
                                showAddressRequiredError(footerButton, context);
                                return;
                            }
                            // Both addresses have coordinates and no cost calculation is running,
                            // so the concrete price can be shown.
                            showOrderPrice(footerButton, context);
                            return;
                        }
                        // With empty crew groups, a crew type that needs no destination keeps the
                        // plain create label.
                        if ((crewType != null) && crewType.isDestinationNotRequired()) {
                            break;
                        }
                        if ((addressFrom != null) && addressFrom.hasCoordinates() && (addressTo != null)
                                && addressTo.hasCoordinates() && !orderManager.isCostCalculating()) {
                            showOrderPrice(footerButton, context);
                            return;
                        }
                        if ((addressFrom == null) || addressFrom.isEmpty()) {
                            showAddressRequiredError(footerButton, context);
                            return;
                        }
                        // Departure checks are skipped in pre-order domain mode when the departure
                        // has no coordinates, and then the code reaches the from-price below.
                        if (!isPreOrderDomainMode || (addressFrom == null) || addressFrom.hasCoordinates()) {
                            if (orderManager.hasEmptyStops()) {
                                showAddressRequiredError(footerButton, context);
                                return;
                            }
                            if ((!isPreOrderDomainMode || !orderManager.isCostCalculating())
                                    && (hasAdditionalStops || ((addressTo != null) && !addressTo.isEmpty()))) {
                                if (hasAdditionalStops && ((addressTo == null) || addressTo.isEmpty())) {
                                    showAddressRequiredError(footerButton, context);
                                    return;
                                }
                                if ((!isPreOrderDomainMode || (addressTo == null) || addressTo.hasCoordinates())
                                        && hasAssignedDriver) {
                                    // Returning here leaves the previous footer label unchanged.
                                    return;
                                }
                            }
                        }
                    } else if (!isCrewTypesEmpty) {
                        break;
                    }
                    // Reached with no address requirement and empty crew groups, or when the
                    // address checks above did not decide.
                    showCostFromType(footerButton, context);
                    return;
                // In the nothing-selected step the break label is "next". Example: an address
                // required, crew types present and both addresses complete skip the checks and
                // show "next", not a price.
                case NOTHING_SELECTED:
                    callTextId = R.string.button_next;
                    if (isNavigatorStarted) {
                        if (isCrewTypesEmpty) {
                            // With empty crew groups, a crew type that needs or allows no
                            // destination, or a fully located route, keeps the "next" label.
                            if (((crewType != null) && crewType.isDestinationNotRequired())
                                    || ((crewType != null) && crewType.isDestinationDisabled())
                                    || ((addressFrom != null) && addressFrom.hasCoordinates() && (addressTo != null)
                                    && addressTo.hasCoordinates() && !orderManager.isCostCalculating())) {
                                break;
                            }
                            if ((addressFrom != null) && !addressFrom.isEmpty()) {
                                if (isPreOrderDomainMode && (addressFrom != null) && !addressFrom.hasCoordinates()) {
                                    break;
                                }
                                if (orderManager.hasEmptyStops()) {
                                    showAddressRequiredError(footerButton, context);
                                    return;
                                }
                                if ((isPreOrderDomainMode && orderManager.isCostCalculating())
                                        || (!hasAdditionalStops && ((addressTo == null) || addressTo.isEmpty()))) {
                                    break;
                                }
                                if (hasAdditionalStops && ((addressTo == null) || addressTo.isEmpty())) {
                                    showAddressRequiredError(footerButton, context);
                                    return;
                                }
                                if ((isPreOrderDomainMode && (addressTo != null) && !addressTo.hasCoordinates())
                                        || !hasAssignedDriver) {
                                    break;
                                }
                                return;
                            }
                            showAddressRequiredError(footerButton, context);
                            return;
                        }
                        // Same missing-address checks as the empty-groups case, applied when crew
                        // groups exist and the route is incomplete.
                        if ((addressFrom == null) || !addressFrom.hasCoordinates() || (addressTo == null)
                                || !addressTo.hasCoordinates() || orderManager.isCostCalculating()) {
                            if ((addressFrom != null) && !addressFrom.isEmpty()) {
                                if (isPreOrderDomainMode && (addressFrom != null) && !addressFrom.hasCoordinates()) {
                                    break;
                                }
                                if (orderManager.hasEmptyStops()) {
                                    showAddressRequiredError(footerButton, context);
                                    return;
                                }
                                if ((isPreOrderDomainMode && orderManager.isCostCalculating())
                                        || (!hasAdditionalStops && ((addressTo == null) || addressTo.isEmpty()))) {
                                    break;
                                }
                                if (hasAdditionalStops && ((addressTo == null) || addressTo.isEmpty())) {
                                    showAddressRequiredError(footerButton, context);
                                    return;
                                }
                                if ((isPreOrderDomainMode && (addressTo != null) && !addressTo.hasCoordinates())
                                        || !hasAssignedDriver) {
                                    break;
                                }
                                return;
                            }
                            showAddressRequiredError(footerButton, context);
                            return;
                        }
                    }
                    break;
                default:
                    // Steps not handled keep whatever label is already on the button.
                    return;
            }
            // Applies the break label chosen by the case: create for the payment-like steps,
            // "next" for the nothing-selected step.
            footerButton.setText(callTextId);
        }

        /**
         * Footer text for the final screen and fast mode. It follows showNextButton's checks, but
         * the break label is create in both cases and a complete route with crew types present
         * shows the price.
         */
        private static void showCreateOrderButton(FooterButtonView footerButton, OrderEditStep state, Context context) {
            OrderManager orderManager = OrderManager.getInstance();

            boolean isNavigatorStarted = orderManager.isAddressRequired();
            boolean isPreOrderDomainMode = orderManager.isPreOrderDomainMode();
            boolean soundOn = OrderManager.getInstance()
                                          .isSoundOn();
            boolean isCrewTypesEmpty = CrewTypeManager.getInstance()
                                                      .isEmptyCrewGroups(soundOn);

            boolean hasAdditionalStops = orderManager.isArrivalAddressAllowed();

            boolean hasAssignedDriver = orderManager.isArrivalRequired();
            CrewType crewType = CrewTypeManager.getInstance()
                                               .getSelectedCrewType();

            AddressBeforeCreating addressFrom = orderManager.getDepartureAddress();
            AddressBeforeCreating addressTo = orderManager.getDestinationAddress();

            switch (state) {
                case SELECTING_REQUIREMENTS:
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_PRE_ORDER_TIME:
                    // Example: crew types present and both addresses located with no calculation
                    // running shows the price; a missing departure shows the address prompt.
                    if (isNavigatorStarted) {
                        if (!isCrewTypesEmpty) {
                            if ((addressFrom != null) && addressFrom.hasCoordinates() && (addressTo != null)
                                    && addressTo.hasCoordinates() && !orderManager.isCostCalculating()) {
                                showOrderPrice(footerButton, context);
                                return;
                            }
                            if ((addressFrom != null) && !addressFrom.isEmpty()) {
                                if (isPreOrderDomainMode && (addressFrom != null) && !addressFrom.hasCoordinates()) {
                                    break;
                                }
                                if (!orderManager.hasEmptyStops()) {
                                    if ((isPreOrderDomainMode && orderManager.isCostCalculating())
                                            || (!hasAdditionalStops && ((addressTo == null) || addressTo.isEmpty()))) {
                                        break;
                                    }
                                    if (!hasAdditionalStops || ((addressTo != null) && !addressTo.isEmpty())) {
                                        if ((isPreOrderDomainMode && (addressTo != null) && !addressTo.hasCoordinates())
                                                || !hasAssignedDriver) {
                                            break;
                                        }
                                        return;
                                    }
                                }
                            }
                            // Any path through the checks that does not break or return ends at
                            // the missing-address prompt.
                            showAddressRequiredError(footerButton, context);
                            return;
                        }
                        if ((addressFrom != null) && addressFrom.hasCoordinates() && (addressTo != null)
                                && addressTo.hasCoordinates() && !orderManager.isCostCalculating()) {
                            showOrderPrice(footerButton, context);
                            return;
                        }
                        if ((addressFrom == null) || addressFrom.isEmpty()) {
                            showAddressRequiredError(footerButton, context);
                            return;
                        }
                        if (!isPreOrderDomainMode || (addressFrom == null) || addressFrom.hasCoordinates()) {
                            if (orderManager.hasEmptyStops()) {
                                showAddressRequiredError(footerButton, context);
                                return;
                            }
                            if ((!isPreOrderDomainMode || !orderManager.isCostCalculating())
                                    && (hasAdditionalStops || ((addressTo != null) && !addressTo.isEmpty()))) {
                                if (hasAdditionalStops && ((addressTo == null) || addressTo.isEmpty())) {
                                    showAddressRequiredError(footerButton, context);
                                    return;
                                }
                                if ((!isPreOrderDomainMode || (addressTo == null) || addressTo.hasCoordinates())
                                        && hasAssignedDriver) {
                                    return;
                                }
                            }
                        }
                    } else if (!isCrewTypesEmpty) {
                        break;
                    }
                    // With no address requirement and empty crew groups, the selected type's
                    // minimum cost is shown.
                    showCostFromType(footerButton, context);
                    return;

                case NOTHING_SELECTED:
                    // A crew type that needs no destination skips all address checks and gets the
                    // plain create label; a null crew type still goes through them.
                    if (isNavigatorStarted && ((crewType == null) || !crewType.isDestinationNotRequired())) {
                        if (isCrewTypesEmpty) {
                            if ((addressFrom != null) && addressFrom.hasCoordinates() && (addressTo != null)
                                    && addressTo.hasCoordinates() && !orderManager.isCostCalculating()) {
                                break;
                            }
                            if ((addressFrom != null) && !addressFrom.isEmpty() && !orderManager.hasEmptyStops()) {
                                if (isPreOrderDomainMode && (addressFrom != null) && !addressFrom.hasCoordinates()) {
                                    break;
                                }
                                if (!orderManager.hasEmptyStops()) {
                                    if ((isPreOrderDomainMode && orderManager.isCostCalculating())
                                            || (!hasAdditionalStops && ((addressTo == null) || addressTo.isEmpty()))) {
                                        break;
                                    }
                                    if (!hasAdditionalStops || ((addressTo != null) && !addressTo.isEmpty())) {
                                        if ((isPreOrderDomainMode && (addressTo != null) && !addressTo.hasCoordinates())
                                                || !hasAssignedDriver) {
                                            break;
                                        }
                                        return;
                                    }
                                }
                            }
                            showAddressRequiredError(footerButton, context);
                            return;
                        }
                        if ((addressFrom != null) && addressFrom.hasCoordinates() && (addressTo != null)
                                && addressTo.hasCoordinates() && !orderManager.isCostCalculating()) {
                            showOrderPrice(footerButton, context);
                            return;
                        }
                        if ((addressFrom != null) && !addressFrom.isEmpty()) {
                            if (isPreOrderDomainMode && (addressFrom != null) && !addressFrom.hasCoordinates()) {
                                break;
                            }
                            if (!orderManager.hasEmptyStops()) {
                                if ((isPreOrderDomainMode && orderManager.isCostCalculating())
                                        || (!hasAdditionalStops && ((addressTo == null) || addressTo.isEmpty()))) {
                                    break;
                                }
                                if (!hasAdditionalStops || ((addressTo != null) && !addressTo.isEmpty())) {
                                    if ((isPreOrderDomainMode && (addressTo != null) && !addressTo.hasCoordinates())
                                            || !hasAssignedDriver) {
                                        break;
                                    }
                                    return;
                                }
                            }
                        }
                        showAddressRequiredError(footerButton, context);
                        return;
                    }
                    // Reached when no address is required or a check broke, giving the plain
                    // create label.
                    break;
                default:
                    return;
            }
            // Example: no address requirement in the nothing-selected step ends here with the
            // create label.
            footerButton.setText(R.string.create_order_btn_text);
        }

        /**
         * Shows the selected crew type's preliminary cost with a create label. Missing data falls
         * back to showMinimalCost with 0, which renders a cost of 0 through the same formatting.
         */
        private static void showOrderPrice(FooterButtonView footerButton, Context context) {
            CrewType crewType = CrewTypeManager.getInstance()
                                               .getSelectedCrewType();

            if (crewType == null) {
                showMinimalCost(footerButton, context, 0);
                return;
            }

            // Default crew types receive the current order params before their cost is looked up.
            if (crewType instanceof DefaultCrewType) {
                crewType.setOrderParams(OrderManager.getInstance()
                                                    .getOrderParams());
            }

            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance()
                                                                    .getPreliminaryInfo();
            // Without preliminary info there is no cost to read, so the zero-cost label is shown.
            if (orderPreliminaryInfo == null) {
                showMinimalCost(footerButton, context, 0);
                return;
            }

            boolean soundOn = OrderManager.getInstance()
                                          .isSoundOn();
            // When no arrival is required, an address is required and crew groups are empty, the
            // zero-cost label is shown instead of a per-type cost.
            if (!OrderManager.getInstance()
                             .isArrivalRequired() &&
                    OrderManager.getInstance()
                                .isAddressRequired() &&
                    CrewTypeManager.getInstance()
                                   .isEmptyCrewGroups(soundOn)) {
                showMinimalCost(footerButton, context, 0);
                return;
            }

            // getCrewTypeCost must return an entry for the type; negative costs are clamped to 0.
            double price = Math.max(orderPreliminaryInfo.getCrewTypeCost(crewType)
                                                        .getCost(), 0);

            boolean isPriceConfirmed = crewType.isFixedPrice();
            // Example: a non-fixed price of 350 is prefixed with "~", while a fixed price or a
            // price of 0 gets no prefix.
            String approximately = (!isPriceConfirmed && (price > 0)) ? "~" : "";
            if (OrderManager.getInstance()
                            .isShortPriceFormat()) {
                footerButton.setTextWithResource(String.format("%1$s%2$s", approximately, PaymentManager.getInstance()
                                                                                                        .formatShortPrice(price)), R.string.create_order_btn_text, FooterButtonView.TextType.DOUBLE_WORD);
            } else {
                footerButton.setTextWithResource(String.format("%1$s%2$s", approximately, PaymentManager.getInstance()
                                                                                                        .formatPrice(price)), R.string.create_order_btn_text,
                        FooterButtonView.TextType.DOUBLE_WORD);
            }
        }

        /**
         * Picks one missing-address message by priority: departure and arrival together, then
         * departure, arrival and stops alone. When none is missing it falls back to the price.
         */
        private static void showAddressRequiredError(FooterButtonView footerButton, Context context) {
            boolean departureAddress = needsDepartureAddress();
            boolean arrivalAddress = needsArrivalAddress();
            boolean stopsAddress = needsStopsAddress();

            String preAdditive = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);

            // Nothing missing means the earlier checks were only waiting on coordinates or cost,
            // so the price path is used instead of a prompt.
            if (!departureAddress && !arrivalAddress && !stopsAddress) {
                showOrderPrice(footerButton, context);
            } else if (departureAddress && arrivalAddress) {
                String resultText =
                        String.format(
                                "%1$s%2$s",
                                preAdditive,
                                context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival));
                footerButton.setErrorState(false);
                footerButton.setTextWithType(null, resultText, FooterButtonView.TextType.DOUBLE_LINE);
            } else if (departureAddress) {
                String resultText =
                        String.format(
                                "%1$s%2$s",
                                preAdditive,
                                context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure));
                footerButton.setErrorState(false);
                footerButton.setTextWithType(null, resultText, FooterButtonView.TextType.DOUBLE_LINE);
            } else if (arrivalAddress) {
                String resultText =
                        String.format(
                                "%1$s%2$s",
                                preAdditive,
                                context.getString(R.string.fragment_menu_select_addresses_estimating_cost_arrival));
                footerButton.setErrorState(false);
                footerButton.setTextWithType(null, resultText, FooterButtonView.TextType.DOUBLE_LINE);
            } else if (stopsAddress) {
                String resultText =
                        String.format(
                                "%1$s%2$s",
                                preAdditive,
                                context.getString(R.string.fragment_menu_select_addresses_estimating_cost_stops));
                footerButton.setErrorState(false);
                footerButton.setTextWithType(null, resultText, FooterButtonView.TextType.DOUBLE_LINE);
            }
        }
    }

    /**
     * Hidden uses GONE, so the footer takes no space in the layout while hidden.
     */
    public void setFooterVisible(boolean visible) {
        footerButton.setVisibility(visible ? VISIBLE : GONE);
    }
}
