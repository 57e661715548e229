/*
 * Shows the crews (CrewSlot items) of the current special-transport order from the
 * SpecialTransportManager singleton in a RecyclerView, and drives the host's Next button through
 * Listener. Showing the view subscribes to parameter-change events and requests the current order.
 * Results arrive on the main thread, fill the list and, when the order is unavailable, offer its
 * nearest free time as a button. That button, crew removal and the change dialog's confirm each
 * write to the shared OrderManager draft or SpecialTransportManager state, and most then refresh.
 * Every subscription goes into one CompositeDisposable that is cleared on detach.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewSlot;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.dialogs.SpecialTransportChangedDialog;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.view.adapters.SpecialTransportAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.order.model.OrderEditStep;

public class MenuSpecTransportListView extends BaseView implements SpecialTransportAdapter.SpecialTransportListener,
                                                                   SpecialTransportChangedDialog.Listener {

    /**
     * Holds the order request and the parameter-change subscription. clear() on detach disposes
     * them but keeps the container usable, so a later onViewShown can add new ones.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * May be null. Every call on it is guarded, so without a listener the view still updates
     * itself but the Next button is never driven.
     */
    private Listener listener;
    private ConstraintLayout rootView;

    private Button techTimeButton;
    private ProgressBar progressBar;

    private RecyclerView techList;
    private SpecialTransportAdapter techAdapter;

    /**
     * Created once in initDialog and reused. showParamsDialog checks isActive/isAdded before each
     * show.
     */
    private SpecialTransportChangedDialog paramsDialog;
    private Group availableGroup;
    /**
     * Custom view of the single header tab. It is kept so updateSubtitle can rewrite its subtitle
     * later.
     */
    private View tabView;

    /**
     * Host callbacks. Navigation goes through onStateSelected, and setNextEnabled is called from
     * most state changes here, so the last call wins.
     */
    public interface Listener {
        void onStateSelected(final OrderEditStep state);
        void setNextEnabled(final boolean isEnabled);
        void onSetTimeClick(final CrewSlot slot);
    }

    public MenuSpecTransportListView(Context context) {
        super(context);
        initViews();
    }

    public MenuSpecTransportListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuSpecTransportListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void refresh() {
        // When false, the current order is known to be non-null with no groups. The else branch
        // relies on that when clearTechs dereferences it without a check.
        if (isListAvailable()) {
            availableGroup.setVisibility(GONE);
            // The work runs on Schedulers.io() and results come back on the main thread. The handlers
            // touch views, so they must run there. The subscription is added to disposables so
            // onDetachedFromWindow() can dispose it.
            final Disposable subscription = SpecialTransportManager.getInstance()
                .observeCurrentOrder()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderReceived, this::onOrderError);
            disposables.add(subscription);
        } else {
            // No request is made here, so the spinner shown by reload or onViewShown must be
            // hidden directly. The empty shared order is reset, and Next is allowed.
            availableGroup.setVisibility(GONE);
            progressBar.setVisibility(GONE);
            // A null list is handed straight to the adapter.
            setTechs(null);
            clearTechs();
            if (listener != null) {
                listener.setNextEnabled(true);
            }
        }
    }

    /**
     * Returns false only when the manager is busy and the current order exists with an empty group
     * list. Every other case, including a null order, returns true and triggers a fresh request.
     */
    private boolean isListAvailable() {
        final SpecialTransportManager manager = SpecialTransportManager.getInstance();
        final CarsForOrderBundleResult lastOrder = manager.getCurrentOrder();
        if (lastOrder != null && manager.isBusy()) {
            return !lastOrder.getGroups().isEmpty();
        } else {
            return true;
        }
    }

    private void applyOrderState(final CarsForOrderBundleResult currentOrder) {
        // On error this receives null, which leaves the Next state as it was but still hides the
        // spinner.
        if (listener != null && currentOrder != null) {
            listener.setNextEnabled(currentOrder.isAvailable());
        }
        progressBar.setVisibility(GONE);
    }

    private void reportError(final Throwable throwable) {
        Logger.getInstance().logException(throwable);
    }

    private void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    private void clearTechs() {
        final CarsForOrderBundleResult order = SpecialTransportManager.getInstance().getCurrentOrder();
        // Mutates the shared order object in place: it becomes available, has no groups and has no
        // nearest time. Later isListAvailable and Next checks read this reset state.
        order.setAvailable(true);
        order.setGroups(new ArrayList<>());
        order.clearNearestAvailableTime();
    }

    private void updateSubtitle() {
        TextView subTitle = tabView.findViewById(R.id.tab_subtitle);
        // getDateTimeString yields "" when there is no pre-order date or no selected bundle. Even
        // then, DateUtils still receives the call.
        subTitle.setText(DateUtils.formatTechWorkMessage(getDateTimeString()));
    }

    private void showParamsDialog() {
        // The dialog needs a FragmentManager, so under any other Context it is silently not shown.
        if (getContext() instanceof AppCompatActivity) {
            final FragmentActivity activity = (AppCompatActivity) getContext();
            // Showing an already added DialogFragment again would throw or duplicate it. Repeated
            // events while it is open are therefore ignored.
            if (paramsDialog != null && !paramsDialog.isActive() && !paramsDialog.isAdded())
                paramsDialog.show(activity.getSupportFragmentManager(), "REQUEST_PARAM_CHANGED_DIALOG_TAG");
        }
    }

    private void subscribeParamsChanges() {
        final Disposable subscription = SpecialTransportManager.getInstance()
            .getEventSubject()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onParamsChanged, Logger.getInstance()::logException);
        disposables.add(subscription);
    }

    private void updateAvailability(CarsForOrderBundleResult orders) {
        // Three outcomes. A null or available order hides the notice. An unavailable order with a
        // nearest time shows messages and the time button. An unavailable order with an empty time
        // leaves the group's visibility unchanged.
        if (orders != null && !orders.isAvailable()) {
            if (!TextUtils.isEmpty(orders.getNearestAvailableTime())) {
                availableGroup.setVisibility(VISIBLE);
                showTechMessages();
                showTimeButton(orders);
            }
        } else {
            availableGroup.setVisibility(GONE);
        }
    }

    private void restoreSelection() {
        final SpecialTransportManager manager = SpecialTransportManager.getInstance();
        final OrderManager orderManager = OrderManager.getInstance();
        final CarsForOrderBundleResult result = manager.getCurrentOrder();
        // Copies the server's order values back into local state. The ISO order time becomes the
        // draft's pre-order date. A non-zero duration goes onto the selected bundle. A duration of
        // 0 counts as absent and is not applied.
        if (result != null) {
            Calendar time = null;
            Integer duration = null;
            if (result.getOrderTime() != null) {
                time = DateUtils.parseIsoCalendar(result.getOrderTime());
            }
            if (result.getDuration() != 0) {
                duration = result.getDuration();
            }
            if (time != null) {
                orderManager.getOrderDraft().setPreOrderDate(time.getTime());
            }
            if (duration != null && manager.getSelectedBundle() != null) {
                // The duration is applied only when a bundle is selected.
                manager.getSelectedBundle().setDuration(duration);
            }
        }
    }

    private void tintProgressBar() {
        // Before Lollipop the indeterminate drawable is not themed, so it is tinted to the accent
        // colour by hand. From Lollipop on nothing is done here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable progressBarDrawable = progressBar.getIndeterminateDrawable();
            if (progressBarDrawable != null) {
                progressBarDrawable.setColorFilter(
                    ContextCompat.getColor(this.getContext(), R.color.accent),
                    PorterDuff.Mode.SRC_IN
                );
            }
        }
    }

    private void refreshSubtitle() {
        updateSubtitle();
    }

    private String formatTimeText(final CarsForOrderBundleResult response) {
        if (response == null) {
            return "";
        }
        try {
            // The calendar is computed before the bundle check, so a bad time still throws. That
            // IllegalArgumentException is logged, and the method returns "".
            final Calendar orderTime = getOrderCalendar(response);
            final WorkType selected = SpecialTransportManager.getInstance().getSelectedBundle();
            if (selected == null) {
                return "";
            }
            final int duration = selected.getDuration();
            // Passes false as the last flag, while getDateTimeString passes true for the subtitle,
            // so the two texts can be formatted differently from similar inputs.
            return DateUtils.formatTechWorkTime(orderTime.getTime(), duration, false);
        } catch (IllegalArgumentException e) {
            Logger.getInstance().logException(e);
        }
        return "";
    }

    // Shifts the response time into the order's time zone when the two differ.
    private Calendar getOrderCalendar(CarsForOrderBundleResult response) throws IllegalArgumentException {
        final Calendar calendar = response.getNearestAvailableCalendar();
        final TimeZoneInfo timeZone = response.getTimeZone();
        final TimeZoneInfo deviceTimeZone = OrderManager.getInstance().getOrderDraft().getTimeZone();
        // equals is called on the draft's zone, so that zone must be non-null. The response's zone
        // must also be non-null when they differ.
        if (!deviceTimeZone.equals(timeZone)) {
            // Offsets are treated as minutes. For example, draft offset 180 and response offset
            // 120 add 60 minutes, so 10:00 in the response's zone becomes 11:00 in the draft's
            // zone.
            calendar.add(Calendar.MINUTE, deviceTimeZone.getUtcOffset() - timeZone.getUtcOffset());
        }
        return calendar;
    }

    private void initViews() {
        // attachToRoot is true, so the returned root is this view. The later findViewById calls on
        // this and on root search the same tree.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_list_view, this, true);
        // Order matters here. Views must be bound before tintProgressBar uses progressBar, and the
        // adapter must exist before initRecycler attaches it.
        bindViews(root);
        tintProgressBar();
        initTabs();
        initTechAdapter();
        initRecycler();
        initDialog();
    }

    private void initTechAdapter() {
        techAdapter = new SpecialTransportAdapter();
        techAdapter.setListener(this);
    }

    private String getDateTimeString() {
        final OrderManager manager = OrderManager.getInstance();
        final Date orderDraftDate = manager.getOrderDraft().getPreOrderDate();
        if (orderDraftDate == null) {
            return "";
        }
        final WorkType selected = SpecialTransportManager.getInstance().getSelectedBundle();
        if (selected == null) {
            return "";
        }
        final TimeZoneInfo timeZone = OrderManager.getInstance().getOrderDraft().getTimeZone();
        final int duration = selected.getDuration();
        // Re-expresses the stored draft date in the draft's time zone before formatting it with
        // the bundle's duration.
        return DateUtils.formatTechWorkTime(
            PreOrderTime.getInstance().getCalendarForTimeZone(orderDraftDate, timeZone).getTime(),
            duration, true
        );
    }

    private void animateLayout() {
        // beginDelayedTransition animates the layout changes made right after it. In
        // onOrderChanged those are the new list items and the availability group. When the view is
        // not shown the changes apply instantly.
        if (isShown()) {
            final TransitionSet set = new AutoTransition();
            set.setDuration(getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            TransitionManager.beginDelayedTransition(rootView, set);
        }
    }

    private void showTechMessages() {
        final TextView mainMessageView = findViewById(R.id.tech_availability_msg);
        mainMessageView.setText(R.string.special_transport_create_order_tech_availability_msg);
        final TextView additionalMessageView = findViewById(R.id.tech_availability_comment);
        additionalMessageView.setText(R.string.special_transport_create_order_tech_availability_comment);
    }

    private void showTimeButton(final CarsForOrderBundleResult response) {
        final String techWorkTime = formatTimeText(response);
        techTimeButton.setText(techWorkTime);
        // The listener captures this specific response. A click always uses the time of the result
        // that drew the button, even if a newer one has arrived since.
        techTimeButton.setOnClickListener(v -> onTimeClicked(response, v));
    }

    private void initRecycler() {
        techList.setLayoutManager(new LinearLayoutManager(getContext()));
        techList.setAdapter(techAdapter);
    }

    private void initDialog() {
        paramsDialog = new SpecialTransportChangedDialog();
        // Not cancelable, so the user has to answer it. The answer comes back through onConfirm.
        paramsDialog.setCancelable(false);
        paramsDialog.setListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTabs() {
        TabLayout headerTabs = findViewById(R.id.header_tab);
        // Returning true consumes every touch, so the header tab works as a static title and
        // cannot be selected.
        headerTabs.setOnTouchListener((v, event) -> true);
        final TabLayout.Tab tab = headerTabs.newTab();
        // Inflated without a parent because TabLayout adopts it through setCustomView.
        tabView = LayoutInflater.from(getContext()).inflate(R.layout.layout_cutsom_tab, null);
        TextView tabTitle = tabView.findViewById(R.id.tab_title);
        tabTitle.setText(R.string.special_transport_create_order_header_title);
        tab.setCustomView(tabView);
        headerTabs.addTab(tab);
    }

    private void setTechs(List<CrewSlot> orders) {
        techAdapter.setItems(orders);
        // A full rebind. Each update redraws every row instead of animating item changes.
        techAdapter.notifyDataSetChanged();
    }

    private void onOrderChanged(CarsForOrderBundleResult orders) {
        animateLayout();
        setTechs(orders.getGroups());
        updateAvailability(orders);
    }

    private void bindViews(View view) {
        rootView = findViewById(R.id.root_view);

        techTimeButton = view.findViewById(R.id.tech_availability_time);
        progressBar = view.findViewById(R.id.load_progressbar);

        techList = findViewById(R.id.tech_list_recycler);

        availableGroup = findViewById(R.id.available_status_view_group);
        // The availability notice starts hidden. Only updateAvailability shows it.
        availableGroup.setVisibility(GONE);
    }

    private void onTimeClicked(CarsForOrderBundleResult response, View v) {
        try {
            final Calendar calendar = getOrderCalendar(response);
            final Calendar min = MenuSelectPreOrderView.PickerDateBounds.getMinDate();
            final Calendar max = MenuSelectPreOrderView.PickerDateBounds.getMaxDate(false);
            // Only a time inside the pre-order picker's bounds, inclusive at both ends, is
            // applied. Outside them the click does nothing. An accepted time becomes the draft's
            // pre-order date, then crew links are cleared and the list is requested again for that
            // time.
            if (calendar != null && calendar.compareTo(min) >= 0 && calendar.compareTo(max) <= 0) {
                OrderManager.getInstance().getOrderDraft().setPreOrderDate(calendar.getTime());
                updateSubtitle();
                SpecialTransportManager.getInstance().clearCrewLinks();
                refresh();
            }
        } catch (IllegalArgumentException e) {
            Logger.getInstance().logException(e);
        }
    }

    private void onOrderReceived(CarsForOrderBundleResult orders) throws Exception {
        // Next is set from availability before the list is redrawn. onOrderChanged expects a
        // non-null result.
        applyOrderState(orders);
        onOrderChanged(orders);
    }

    private void onOrderError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
        // Hides the spinner without changing Next, then logs.
        applyOrderState(null);
        reportError(throwable);
    }

    private void onParamsChanged(CarsForOrderBundleResult orders) throws Exception {
        // The payload is ignored. Any event only opens the confirmation dialog.
        showParamsDialog();
    }

    /**
     * Returns true when the press was consumed by returning to the request step. Without a
     * listener, or while hidden, it returns false so the host can handle back.
     */
    public boolean handleBack() {
        if (listener != null && isViewShown()) {
            listener.onStateSelected(OrderEditStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        } else {
            return false;
        }
    }

    public void reload() {
        // The spinner is shown before refresh, whose success or error handler hides it again.
        showProgress();
        refresh();
    }

    @Override
    public void onConfirm() {
        // Called from the change dialog. It pulls the server's time and duration into local state
        // and then redraws the tab subtitle.
        restoreSelection();
        refreshSubtitle();
    }

    @Override
    protected void onViewShown() {
        subscribeParamsChanges();
        showProgress();
        refresh();
        // Next is first set from the cached order and later overwritten by applyOrderState when
        // the request returns. An unavailable list allows Next. Otherwise it needs an available
        // order with at least one group, and a null order disables it.
        updateSubtitle();
        if (listener != null) {
            if (!isListAvailable()) {
                listener.setNextEnabled(true);
                return;
            }
            final CarsForOrderBundleResult result = SpecialTransportManager.getInstance().getCurrentOrder();
            if (result != null) {
                final List<CrewSlot> groups = result.getGroups();
                listener.setNextEnabled(result.isAvailable() && !groups.isEmpty());
            } else {
                listener.setNextEnabled(false);
            }
        }
    }

    @Override
    public void onRemoveClick(final CrewSlot crew) {
        final SpecialTransportManager manager = SpecialTransportManager.getInstance();
        // The busy flag is set before the guards, so it stays true even when nothing is removed.
        // That flag feeds isListAvailable.
        manager.setBusy(true);
        final CarsForOrderBundleResult lastOrder = manager.getCurrentOrder();
        if (lastOrder == null) {
            return;
        }
        // Removal needs both a crew and a non-empty group list. Otherwise nothing is removed and
        // nothing is refreshed.
        if (lastOrder.getGroups().isEmpty() || crew == null) {
            return;
        }
        manager.removeCrew(crew);
        showProgress();
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops pending requests and event delivery so no handler touches this view after detach.
        disposables.clear();
        setTechs(new ArrayList<>());
        // Also frees Glide's in-memory image cache, presumably holding the list's images, when the
        // view leaves the window.
        com.bumptech.glide.Glide.get(getContext()).clearMemory();
        if (listener != null) {
            // Next is re-enabled so the host is not left with a disabled button once this step is
            // gone.
            listener.setNextEnabled(true);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // On regaining focus, Next is recomputed from the cached order with the same rule as
        // onViewShown. Nothing changes when the order or the listener is null.
        if (focused) {
            final CarsForOrderBundleResult result = SpecialTransportManager.getInstance().getCurrentOrder();
            if (result != null && listener != null) {
                final List<CrewSlot> groups = result.getGroups();
                listener.setNextEnabled(result.isAvailable() && !groups.isEmpty());
            }
        }
    }

    @Override
    public void onSetTimeClick(CrewSlot crew) {
        if (listener != null) {
            // The slot is passed to the host before the step changes to work-time selection, so
            // the next step can read it.
            listener.onSetTimeClick(crew);
            listener.onStateSelected(OrderEditStep.SELECTING_WORK_TIME);
        }
    }

    /**
     * May be replaced or set to null at any time. All uses read the field at call time.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
