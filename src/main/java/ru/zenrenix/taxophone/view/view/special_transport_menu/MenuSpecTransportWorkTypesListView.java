/*
 * Shows the special-transport work types as a selectable list and stores the user's choice in
 * SpecialTransportManager. Loading starts each time the view is attached: the bundle list is
 * fetched on an IO thread and delivered on the main thread. The screen then switches between
 * progress bar, list and empty-list message. Selecting a row clears the manager's current order,
 * deselects the previous work type's requirements and makes the tapped one current. Unless the
 * manager is busy with an order that has no cars, it then subscribes to the current-order stream.
 * All subscriptions live in one CompositeDisposable that is cleared on detach.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter2;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.order.model.OrderEditStep;

public class MenuSpecTransportWorkTypesListView extends BaseView {

    private ProgressBar progressBar;
    private RecyclerView workTypesRecycler;
    private TextView emptyListView;

    private RequirementsAdapter2 adapter;

    /**
     * Holds every live subscription; clear() on detach disposes them but, unlike dispose(), still
     * accepts new ones after reattaching.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private MenuActionListener listener;

    public MenuSpecTransportWorkTypesListView(Context context) {
        super(context);
        initialize();
    }

    public MenuSpecTransportWorkTypesListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public MenuSpecTransportWorkTypesListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Left empty: the list is loaded on attach by loadWorkTypes, not on refresh.
     */
    @Override
    protected void refreshView() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Hidden up front so an earlier error message does not show during the reload.
        emptyListView.setVisibility(View.GONE);
        loadWorkTypes();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (disposables != null && !disposables.isDisposed())
            disposables.clear();

        super.onDetachedFromWindow();
    }

    public void setListener(MenuActionListener listener) {
        this.listener = listener;
    }

    public boolean handleBack() {
        if (listener != null && isMenuVisible()) {
            listener.onMenuAction(OrderEditStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }

        return false;
    }

    private void initialize() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_work_types_list_view, this, true);
        bindViews(rootView);
        tintProgressBar();
        setupTabs();
        createAdapter();
    }

    private void setupTabs() {
        TabLayout tabs = findViewById(R.id.header_tab);

        // Consumes every touch so the header tab ignores user input.
        tabs.setOnTouchListener((View v, MotionEvent event) -> true);

        TabLayout.Tab tab = tabs.newTab();
        tab.setText(R.string.special_transport_request_type_header);
        tabs.addTab(tab);
    }

    private void createAdapter() {
        adapter = new RequirementsAdapter2(getContext());
    }

    /**
     * A null list is shown as empty. Adapter and click listener are set on each load because this
     * is where the data first reaches the RecyclerView.
     */
    private void updateWorkTypes(List<WorkType> workTypes) {
        List<WorkType> workTypesList = (workTypes == null) ? new ArrayList<>() : workTypes;
        adapter.setRequirements(workTypesList);
        adapter.setOnItemClickListener(this::onWorkTypeSelected);
        workTypesRecycler.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void bindViews(View rootView) {
        workTypesRecycler = rootView.findViewById(R.id.recycler);
        workTypesRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        progressBar = rootView.findViewById(R.id.load_progressbar);

        emptyListView = rootView.findViewById(R.id.empty_list);
        emptyListView.setText(R.string.work_types_empty_list);
    }

    /**
     * Hides the list and shows progress until one of the two callbacks switches them back.
     */
    private void loadWorkTypes() {
        progressBar.setVisibility(VISIBLE);
        workTypesRecycler.setVisibility(GONE);

        Disposable disposable = SpecialTransportManager.getInstance().observeBundleList()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onWorkTypesLoaded, this::onLoadError);

        disposables.add(disposable);
    }

    /**
     * Receives a raw List from the bundle stream and passes it on as work types without a check.
     */
    private void onWorkTypesLoaded(List requirements) throws Exception {
        progressBar.setVisibility(GONE);
        workTypesRecycler.setVisibility(VISIBLE);
        emptyListView.setVisibility(GONE);

        updateWorkTypes(requirements);
    }

    /**
     * On failure the empty-list message takes the list's place and the error is only logged.
     */
    private void onLoadError(Throwable t) throws Exception {
        progressBar.setVisibility(GONE);
        workTypesRecycler.setVisibility(GONE);
        emptyListView.setVisibility(VISIBLE);

        Logger.getInstance().logException(t);
    }

    /**
     * The position indexes the manager's bundle list, not the adapter, so both must keep the same
     * order. The current order is cleared first, even for an out-of-range position, which then
     * does nothing more. The old work type's requirements are deselected before switching, and the
     * time-changed flag that MenuSpecTransportSetTime raises is reset for the new type.
     */
    private void onWorkTypeSelected(int position) {
        SpecialTransportManager.getInstance().clearCurrentOrder();
        List<WorkType> workTypes = SpecialTransportManager.getInstance().getBundles();

        if (workTypes != null && position >= 0 && position < workTypes.size()) {
            WorkType selectedWorkType = workTypes.get(position);
            if (selectedWorkType != null) {
                WorkType currentWorkType = SpecialTransportManager.getInstance().getSelectedWorkType();
                if (currentWorkType != null) {
                    List<Requirement> currentWorkTypeRequirements = currentWorkType.getRequirements();
                    if (currentWorkTypeRequirements != null && !currentWorkTypeRequirements.isEmpty()) {
                        RequirementRepository.getInstance().deselectRequirements(currentWorkTypeRequirements);
                    }
                }

                SpecialTransportManager.getInstance().setSelectedWorkType(selectedWorkType);
                SpecialTransportManager.getInstance().setTimeChanged(false);
            }

            // Runs even when the bundle at that position is null.
            adapter.notifyDataSetChanged();
            saveSelectedWorkType();
        }
    }

    /**
     * Subscribes only so the manager produces the current order; the emitted order is ignored and
     * errors are only logged.
     */
    private void saveSelectedWorkType() {
        if (hasSelectableRequirements()) {
            Disposable disposable = SpecialTransportManager.getInstance().observeCurrentOrder()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(order -> {}, e -> Logger.getInstance().logException(e));

            disposables.add(disposable);
        }
    }

    /**
     * False only when the manager is busy and already holds a current order with no cars; any
     * other state, including no order, lets the save go ahead.
     */
    private boolean hasSelectableRequirements() {
        SpecialTransportManager manager = SpecialTransportManager.getInstance();
        CarsForOrderBundleResult currentOrder = manager.getCurrentOrder();

        if (currentOrder != null && manager.isBusy())
            return !currentOrder.getCars().isEmpty();

        return true;
    }

    private void tintProgressBar() {
        // Below API 21 the indeterminate drawable is tinted by hand with the accent colour; newer
        // versions are left as they are.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            Drawable drawable = progressBar.getIndeterminateDrawable();
            if (drawable != null) {
                int inactiveColor = ContextCompat.getColor(getContext(), R.color.accent);
                drawable.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public interface MenuActionListener {
        void onMenuAction(OrderEditStep nextStep);
    }
}
