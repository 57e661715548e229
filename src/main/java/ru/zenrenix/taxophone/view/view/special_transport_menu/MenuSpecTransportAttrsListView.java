/*
 * Lists the requirements of special transport in one of three modes, taking them from
 * SpecialTransportManager. STATUS reads the current bundle, PARAMS the selected work type and
 * HISTORY the selected route. refresh syncs the footer to the mode and reloads the list. Tapping a
 * row fetches the list again and opens RequirementListDialog, whose onItemSelected callback writes
 * the chosen entry into the matching requirement and redraws that row. A Listener receives footer
 * clicks and back navigation, and PARAMS is the mode set at construction.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderDetails;
import ru.zenrenix.taxophone.dialogs.RequirementListDialog;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter3;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.order.model.OrderEditStep;

public class MenuSpecTransportAttrsListView extends BaseView implements RequirementListDialog.OnItemSelectedListener {

    private TextView emptyView;
    private FooterButtonView footerButton;
    private View footerSeparator;
    private RecyclerView recycler;

    private RequirementsAdapter3.Mode displayMode;
    private RequirementsAdapter3 adapter;

    private Listener listener;

    public MenuSpecTransportAttrsListView(Context context) {
        super(context);
        initView();
    }

    public MenuSpecTransportAttrsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuSpecTransportAttrsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void hideEmpty() {
        emptyView.setVisibility(GONE);
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.layout_menu_special_transport_attrs_list_view, this, true);

        // setupTabs looks the tab up on this view, so it only works after the inflate. bindViews
        // must run before setupFooter and setupAdapter, because those use the footer button and
        // recycler it assigns.
        setupTabs();
        bindViews(rootView);
        setupFooter();
        setupAdapter();
    }

    private void setupFooter() {
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        footerButton.setClickListener(this::onFooterClick);
    }

    private void refreshList() {
        List<Requirement> requirements = getRequirementsList();
        // A null or empty list hides the recycler and shows the empty message instead.
        if (requirements == null || requirements.isEmpty()) {
            recycler.setVisibility(GONE);
            showEmpty();
            return;
        }

        hideEmpty();
        // Sorts the fetched list in place with the repository comparator before handing it to the
        // adapter.
        Collections.sort(requirements, RequirementRepository.getInstance().getRequirementComparator());

        adapter.setRequirements(requirements);
        if (recycler.getVisibility() != View.VISIBLE) {
            recycler.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    private List<Requirement> getRequirementsList() {
        List<Requirement> requirements = null;
        SpecialTransportManager manager = SpecialTransportManager.getInstance();
        // Returns null when the mode's source object is missing, which refreshList treats the same
        // as an empty list.
        switch (displayMode) {
            case STATUS:
                OrderBundle currentBundle = manager.getCurrentBundle();
                if (currentBundle != null) {
                    requirements = currentBundle.getRequirements();
                }
                break;
            case PARAMS:
                WorkType orderBundle = manager.getSelectedBundle();
                if (orderBundle != null) {
                    requirements = orderBundle.getRequirements();
                }
                break;
            case HISTORY:
                OrderDetails orderDetails = manager.getSelectedRoute();
                if (orderDetails != null) {
                    requirements = orderDetails.getRequirements();
                }
                break;
        }
        return requirements;
    }

    private void setupDivider() {
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.attrs_divider);
        // If the drawable does not resolve, no divider is added at all.
        if (dividerDrawable != null) {
            divider.setDrawable(dividerDrawable);
            recycler.addItemDecoration(divider);
        }
    }

    private void setupAdapter() {
        adapter = new RequirementsAdapter3(getContext());
        // The adapter must exist before setDisplayMode, because that method forwards the mode to
        // it.
        setDisplayMode(RequirementsAdapter3.Mode.PARAMS);
        setupDivider();
        adapter.setOnItemClickListener(this::onItemClick);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTabs() {
        // Called on this view rather than rootView; it finds the tab because the layout is already
        // attached.
        TabLayout tabLayout = findViewById(R.id.header_tab);

        // Consume all touch events so the header tab can't be interacted with
        tabLayout.setOnTouchListener((view, motionEvent) -> true);

        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(R.string.special_transport_request_attrs_hint);
        tabLayout.addTab(tab);
    }

    private void bindViews(View rootView) {
        emptyView = rootView.findViewById(R.id.list_empty);
        footerButton = rootView.findViewById(R.id.footer_button);
        footerSeparator = rootView.findViewById(R.id.footer_button_separator);
        recycler = rootView.findViewById(R.id.recycler);
    }

    private void onFooterClick(View view) {
        // Only STATUS and HISTORY forward clicks; in PARAMS the footer is also hidden by
        // updateFooter.
        if (displayMode != RequirementsAdapter3.Mode.STATUS && displayMode != RequirementsAdapter3.Mode.HISTORY) {
            return;
        }

        if (listener != null) {
            listener.onFooterClicked();
        }
    }

    private void onItemClick(int index) {
        List<Requirement> requirements = getRequirementsList();
        // The check rejects any index at or past the end of the list.
        if (requirements == null || requirements.size() <= index) {
            return;
        }
        showAttributeDialog(requirements.get(index));
    }

    /**
     * Wired in by resetAdapter; it resolves the index in the same way as onItemClick.
     */
    private void onRequirementClick(int index) {
        List<Requirement> requirements = getRequirementsList();
        if (requirements == null || requirements.size() <= index) {
            return;
        }
        showAttributeDialog(requirements.get(index));
    }

    private void updateFooter() {
        // PARAMS hides both the button and its separator and stops clicks. Every other mode shows
        // them and makes the button clickable again.
        if (displayMode == RequirementsAdapter3.Mode.PARAMS) {
            footerButton.setVisibility(GONE);
            footerSeparator.setVisibility(GONE);
            footerButton.setClickable(false);
        } else {
            footerButton.setVisibility(VISIBLE);
            footerSeparator.setVisibility(VISIBLE);
            footerButton.setClickable(true);
        }
    }

    private void showEmpty() {
        emptyView.setText(R.string.special_transport_request_attrs_not_attrs);
        emptyView.setVisibility(VISIBLE);
    }

    private void showAttributeDialog(Requirement requirement) {
        // Without an AppCompatActivity context there is no fragment manager, so no dialog is
        // shown.
        if (getContext() instanceof AppCompatActivity) {
            FragmentManager fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
            RequirementListDialog dialog = new RequirementListDialog();
            dialog.setRequirement(requirement);
            // The dialog reports the user's choice back through onItemSelected on this view.
            dialog.setListener(this);
            dialog.show(fragmentManager, "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    @Override
    public void refresh() {
        // The footer is updated before the list so it matches the current mode even when the list
        // turns out empty.
        updateFooter();
        refreshList();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The recycled row views are dropped before the superclass detaches the view.
        releaseRecyclerView(recycler);
        super.onDetachedFromWindow();
    }

    /**
     * Only stores the mode and forwards it to the adapter; call refresh to reload the list and
     * footer for the new mode.
     */
    public void setDisplayMode(RequirementsAdapter3.Mode displayMode) {
        this.displayMode = displayMode;
        adapter.setMode(displayMode);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean handleBack() {
        if (listener != null && isOpened()) {
            listener.onSelectionRequested(OrderEditStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }
        return false;
    }

    public void resetAdapter() {
        // Replaces the adapter with a fresh one in PARAMS mode and leaves it unfilled until the
        // next refresh. The divider stays because item decorations belong to the RecyclerView.
        adapter = new RequirementsAdapter3(getContext());
        setDisplayMode(RequirementsAdapter3.Mode.PARAMS);
        adapter.setOnItemClickListener(this::onRequirementClick);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onItemSelected(Requirement requirement, int listItemSelectedValueIndex) {
        List<Requirement> requirements = getRequirementsList();
        if (requirements == null || requirements.isEmpty()) {
            return;
        }

        for (int i = 0, size = requirements.size(); i < size; i++) {
            Requirement selectedRequirement = requirements.get(i);
            // The dialog's requirement is matched by equals against each entry. Null entries, and
            // matches whose value is null, are skipped and the search goes on.
            if (selectedRequirement == null || !selectedRequirement.equals(requirement)) {
                continue;
            }
            Requirement.Value value = selectedRequirement.getValue();

            if (value == null) {
                continue;
            }
            Requirement.ValueType type = value.getValueType();

            // The chosen index picks from the value's own option list: for ENUM options A, B and
            // C, index 1 stores B. Other types are left unchanged, but their row is still redrawn.
            if (type == Requirement.ValueType.NUM_LIST) {
                List<Double> list = value.getTypeNumListValues();
                if (list != null && !list.isEmpty()) {
                    value.setCurrentValue(list.get(listItemSelectedValueIndex));
                }
            } else if (type == Requirement.ValueType.ENUM) {
                List<String> list = value.getTypeStrListValues();
                if (list != null && !list.isEmpty()) {
                    value.setCurrentValue(list.get(listItemSelectedValueIndex));
                }
            }
            adapter.notifyItemChanged(i);
            // Only the first usable match is updated.
            return;
        }
    }

    /**
     * Implemented by the host to receive footer clicks in STATUS or HISTORY mode and back requests
     * from handleBack.
     */
    public interface Listener {
        void onFooterClicked();

        void onSelectionRequested(OrderEditStep step);
    }

    /**
     * Drops the row views the list keeps for reuse.
     */
    private void releaseRecyclerView(RecyclerView recyclerView) {
        if (recyclerView != null) {
            recyclerView.getRecycledViewPool().clear();
        }
    }
}
