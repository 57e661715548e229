package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter3;

/**
 * Page with the list of the order's requirements (options) for the selected crew type. For an
 * order not yet created a choice goes to the requirement repository; for a created order
 * (CREATED_ORDER) it is added to the order copy given with setUpdatedOrder, which the listener
 * reads back with getUpdatedOrder.
 */
public class MenuSelectRequirementsListView extends DestroyableView
        implements RequirementsAdapter.OnRequirementSelectedListener {

    public enum RequirementsWorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    public interface RequirementsListener {
        default void onRequirementsChanged() {
        }

        default void onNextClicked() {
        }

        default void onBackClicked() {
        }

        void refresh();
    }

    private final CompositeDisposable disposables = new CompositeDisposable();

    private RequirementsAdapter adapter;

    /**
     * A view whose mode is never set stores choices in the repository.
     */
    private RequirementsWorkMode workMode = RequirementsWorkMode.UNCREATED_ORDER;
    private Order2 updatedOrder;
    private RequirementsListener listener;

    public MenuSelectRequirementsListView(Context context) {
        super(context);
        initView();
    }

    public MenuSelectRequirementsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuSelectRequirementsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RequirementsAdapter();
        adapter.setScreenMode(RequirementsAdapter3.Mode.PARAMS);
        adapter.setListener(this);
        // The adapter gets this view's disposables, so destroy() ends what it subscribes.
        adapter.setDisposables(disposables);
        recyclerView.setAdapter(adapter);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setWorkMode(RequirementsWorkMode workMode) {
        this.workMode = workMode;
        // The adapter is told the mode too; setting the field alone does not change how rows are
        // shown.
        adapter.setDisplayMode(workMode);
    }

    public void setUpdatedOrder(Order2 updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public Order2 getUpdatedOrder() {
        return updatedOrder;
    }

    public void setListener(RequirementsListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the options offered for the selected crew type again, each one as it was chosen for
     * that type (kept in the crew store, where the order reads it), if it was. The adapter adds
     * its link rows to the list it gets, so it gets a new list.
     */
    @Override
    public void refresh() {
        RequirementRepository repository = RequirementRepository.getInstance();
        CrewType type = CrewTypeManager.getInstance().getSelectedType();
        List<Requirement> chosen = repository.getRequirements(type, false, true);
        List<Requirement> shown = new ArrayList<>();
        for (Requirement offered : repository.getTypeRequirements(type)) {
            // Matching uses Requirement.equals, and an equal chosen entry replaces the offered
            // one. Offered [A, B, C] and chosen [B'] with B' equal to B show [A, B', C]. A chosen
            // entry not offered for the type is not shown.
            int at = chosen == null ? -1 : chosen.indexOf(offered);
            shown.add(at < 0 ? offered : chosen.get(at));
        }
        adapter.setRequirements(shown);
        adapter.refresh();
    }

    @Override
    public void onRequirementSelected(Requirement requirement) {
        // In CREATED_ORDER mode without an order copy, the choice goes to the repository instead.
        if (workMode == RequirementsWorkMode.CREATED_ORDER && updatedOrder != null) {
            updatedOrder.addRequirement(new RequirementState(requirement));
        } else {
            RequirementRepository.getInstance().addRequirement(CrewTypeManager.getInstance().getSelectedType(), requirement);
        }
        if (listener != null) {
            // The listener is notified in both modes.
            listener.onRequirementsChanged();
        }
    }

    @Override
    public void destroy() {
        // clear() disposes the subscriptions but keeps the composite open, so the adapter can add
        // to it again after destroy.
        disposables.clear();
    }
}
