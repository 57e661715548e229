/*
 * Shows crews from CrewCache in a RecyclerView under a TabLayout and reports a tapped crew to a
 * CrewSelectListener. Each tab selection, reloadCurrentTab and onViewShown reload the crews field
 * from CrewCache's merged list. updateList then narrows that list to the crew type chosen in
 * CrewTypeManager and hands the result to the adapter. The selectable flag and selectedTabId are
 * shared between these paths: clicks are ignored until a load sets selectable, and
 * reloadCurrentTab replays selectedTabId.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.utils.animation.ScreenLayoutHelper;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewListView;

public class MenuSelectCrewListView extends BaseView {

    private RecyclerView recyclerView;
    private CrewInfoAdapter crewAdapter;
    private TextView emptyText;
    private ProgressBar progressBar;
    /**
     * Unfiltered list for the current tab, reassigned from CrewCache on each load; null or empty
     * leads to the empty text.
     */
    private List<Crew> crews;

    private CrewSelectListener crewSelectListener;
    /**
     * Gates onCrewClicked; it starts false, becomes true after a non-empty tab load or
     * onViewShown, and setSelectable can change it at any time.
     */
    private boolean selectable;
    /**
     * Id of the last tab filterByTab handled, replayed by reloadCurrentTab as a string; it stays 0
     * until a tab has loaded.
     */
    private int selectedTabId;
    private TabLayout tabLayout;

    public MenuSelectCrewListView(Context context) {
        super(context);
        init();
    }

    public MenuSelectCrewListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuSelectCrewListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Adds the nearest tab always, the most-rated tab only in CrewCache debug mode and the
     * favourite tab only when feature two is on; each tab's tag carries its id, so the listener
     * finds the tab by tag and not by position.
     */
    private void setupTabs() {
        final TabLayout.Tab nearest = tabLayout.newTab();
        nearest.setText(R.string.select_crew_view_tab_nearest);
        nearest.setTag(SelectCrewListView.NEAREST_TAB_ID);
        tabLayout.addTab(nearest);

        if (CrewCache.getInstance().isDebugMode()) {
            final TabLayout.Tab mostRated = tabLayout.newTab();
            mostRated.setText(R.string.select_crew_view_tab_most_rated);
            mostRated.setTag(SelectCrewListView.MOST_RATED_TAB_ID);
            tabLayout.addTab(mostRated);
        }

        if (CrewCache.getInstance().isFeatureTwoEnabled()) {
            final TabLayout.Tab favourite = tabLayout.newTab();
            favourite.setText(R.string.select_crew_view_tab_favorite);
            favourite.setTag(SelectCrewListView.FAVOURITE_TAB_ID);
            tabLayout.addTab(favourite);
        }
    }

    /**
     * Only onTabSelected acts, so tapping the tab that is already selected does not reload the
     * list.
     */
    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabReselected(TabLayout.Tab tab) { }
            @Override public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab tag holds the tab id
                String tabId = tab.getTag() != null ? tab.getTag().toString() : null;
                // A tab without a tag yields null, which filterByTab ignores.
                filterByTab(tabId);
            }
        });
    }

    /**
     * Keeps only non-null crews whose group id equals the id of the type selected in
     * CrewTypeManager. Null crews give null, and with no selected type it returns crews itself
     * rather than a copy. Example: group ids 3, 5, 3 with selected type 3 yield the first and
     * third crew.
     */
    private List<Crew> filterCrewsByType() {
        if (crews == null) return null;

        final CrewType crewType = CrewTypeManager.getInstance().getSelectedType();

        if (crewType == null) return crews;

        final List<Crew> res = new ArrayList<>();

        for (Crew crew : crews) {
            if (crew == null) continue;
            if (crew.getCrewGroupId() == crewType.getId()) {
                res.add(crew);
            }
        }

        return res;
    }

    @Override
    protected void onViewShown() {
        // Every time the view is shown it resets to the nearest tab and the top of the list.
        selectNearestTab();
    }

    /**
     * bindViews must run before setupRecyclerView and setupTabs, which use the bound views; the
     * tab listener is added last, so auto-selecting the first added tab does not trigger
     * filterByTab.
     */
    private void init() {
        final View container = LayoutInflater
                .from(getContext())
                .inflate(R.layout.layout_menu_select_crew_list_view, this, true);

        setupAdapter();
        bindViews(container);
        setupRecyclerView();
        setupTabs();
        setupTabListener();
    }

    private void setupAdapter() {
        crewAdapter = new CrewInfoAdapter(getContext());
        crewAdapter.setOnItemClickListener((position) -> onCrewClicked(position));
    }

    private void bindViews(View container) {
        tabLayout = container.findViewById(R.id.tab_layout_view);
        emptyText = container.findViewById(R.id.available_crews_no_available_crews);
        recyclerView = container.findViewById(R.id.available_crews_recycler_view);
        progressBar = container.findViewById(R.id.load_progress);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(crewAdapter);
    }

    /**
     * Reads the crew from crewAdapter.getCrews(), not from crews, so the position matches the rows
     * on screen; the click is dropped when selection is off, no listener is set, the list is null,
     * the position is past its end or the entry is null.
     */
    private void onCrewClicked(int position) {
        if (!selectable || crewSelectListener == null) {
            return;
        }
        List<Crew> crews = crewAdapter.getCrews();

        if (crews == null) {
            return;
        }

        if (position >= crews.size() || crews.isEmpty()) {
            return;
        }

        Crew crew = crews.get(position);

        if (crew == null) {
            return;
        }

        crewSelectListener.onCrewSelected(crew);
    }

    /**
     * Returns true only when it forwarded onBackRequested, which needs a listener and a shown
     * view; otherwise it does nothing and returns false.
     */
    public boolean onBackPressed() {
        if (crewSelectListener != null && isViewShown()) {
            crewSelectListener.onBackRequested();
            return true;
        }
        return false;
    }

    public void setListener(CrewSelectListener crewSelectListener) {
        this.crewSelectListener = crewSelectListener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Runs only while the view is shown; filterByTab and selectNearestTab hide the progress bar
     * again, and selectable is left as it was.
     */
    public void showLoading() {
        if (!isViewShown()) {
            return;
        }
        recyclerView.setAlpha(0.5f);
        progressBar.setVisibility(VISIBLE);
        ScreenLayoutHelper.fadeVisibility(emptyText, false, null);
    }

    /**
     * Nearest uses CrewCache's merged list as is, most-rated uses copyCrewsOf it and favourite
     * uses getCrewsWithoutDuplicatesOf it. An id that matches no tab leaves crews and
     * selectedTabId unchanged but still redraws from them.
     */
    private void filterByTab(String tabId) {
        if (tabId == null) {
            return;
        }

        final List<Crew> mergedCrews = CrewCache.getInstance().getMergedCrews();

        // Ids are compared as strings because they arrive from tab tags through toString.
        if (tabId.equals(String.valueOf(SelectCrewListView.NEAREST_TAB_ID))) {
            crews = mergedCrews;
            selectedTabId = SelectCrewListView.NEAREST_TAB_ID;
        } else if (tabId.equals(String.valueOf(SelectCrewListView.MOST_RATED_TAB_ID))) {
            crews = CrewCache.getInstance().copyCrewsOf(mergedCrews);
            selectedTabId = SelectCrewListView.MOST_RATED_TAB_ID;
        } else if (tabId.equals(String.valueOf(SelectCrewListView.FAVOURITE_TAB_ID))) {
            crews = CrewCache.getInstance().getCrewsWithoutDuplicatesOf(mergedCrews);
            selectedTabId = SelectCrewListView.FAVOURITE_TAB_ID;
        }

        progressBar.setVisibility(GONE);

        // selectedTabId is already set at this point, so an empty tab is still the one
        // reloadCurrentTab replays, while selectable keeps its old value.
        if(crews == null || crews.isEmpty()) {
            showEmptyState();
            return;
        }

        updateList();

        selectable = true;
    }

    /**
     * Reads the merged crews and selects the tab at index NEAREST_TAB_ID, then fills the list
     * itself. Unlike filterByTab, it changes selectedTabId only when the list is non-empty. When
     * no tab sits at that index, the list and empty text are left untouched, yet selectable is
     * still set.
     */
    private void selectNearestTab() {
        progressBar.setVisibility(GONE);

        crews = CrewCache.getInstance().getMergedCrews();

        final TabLayout.Tab tab = tabLayout.getTabAt(SelectCrewListView.NEAREST_TAB_ID);
        if(tab != null) {
            // If this tab is not already selected, select() also fires the tab listener, so
            // filterByTab runs as well.
            tab.select();

            if(crews == null || crews.isEmpty()) {
                showEmptyState();
            } else {
                updateList();

                selectedTabId = SelectCrewListView.NEAREST_TAB_ID;
            }
        }
        selectable = true;
        recyclerView.scrollToPosition(0);
    }

    /**
     * Leaves the adapter's data as it was; only updateList clears it.
     */
    private void showEmptyState() {
        emptyText.setText(R.string.available_crews_no_available_crews);
        recyclerView.setVisibility(GONE);
        ScreenLayoutHelper.fadeVisibility(emptyText, true, null);
    }

    /**
     * Does nothing while hidden, because onViewShown reloads the list when the view appears.
     */
    public void reloadCurrentTab() {
        if (!isViewShown()) {
            return;
        }

        filterByTab(String.valueOf(selectedTabId));
    }

    /**
     * Even when the tab itself has crews, an empty type-filtered result clears the adapter and
     * shows the empty text. Setting alpha to 0 or 1 also undoes the 0.5 dimming that showLoading
     * leaves.
     */
    private void updateList() {
        final List<Crew> filterCrews = filterCrewsByType();

        if (filterCrews == null || filterCrews.isEmpty()) {
            crewAdapter.setCrews(new ArrayList<>());
            recyclerView.setAlpha(0f);
            recyclerView.setVisibility(GONE);
            showEmptyState();
        } else {
            recyclerView.setAlpha(1f);
            crewAdapter.setCrews(filterCrews);
            emptyText.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
        }

        crewAdapter.notifyDataSetChanged();
    }

    /**
     * Receives the tapped crew and back presses; it is set through setListener and may stay null.
     */
    public interface CrewSelectListener {

        void onCrewSelected(Crew crew);

        void onBackRequested();
    }
}
