/*
 * Lists the local news for the currently checked group, and offers a discounts entry that opens
 * DiscountsActivity. On view creation and on every swipe it starts a remote refresh through
 * NewsManager.loadNews. When that finishes or fails, the refresh indicator stops and local news
 * are read again and shown, or the empty message appears when there are none. Tapping an item
 * stores its id and link as NewsManager's current identity and tells the listener. All
 * subscriptions share one composite that onDestroy clears.
 */
package ru.zenrenix.taxophone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.guide.GuideManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.news.NewsManager;
import ru.zenrenix.taxophone.news2.NewsItem;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.web.base.BaseInputFragment;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.activities.DiscountsActivity;
import ru.zenrenix.taxophone.view.adapters.NewsAdapter;

public class NewsListFragment extends BaseInputFragment {
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private RecyclerView recyclerView;
    private NewsAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar loadWaitBar;
    private TextView discountsTitleView;
    private TextView emptyView;
    /**
     * Backs the click positions; only non-empty results replace it, so after an empty result it
     * keeps the previous list while the recycler is hidden.
     */
    private List<NewsItem> items = new ArrayList<>();
    private NewsListListener listener;

    private void setupClickListeners() {
        discountsTitleView.setOnClickListener(this::onDiscountsClick);
    }

    private void loadNews() {
        // The checked group name decides which local news are read.
        final String group = VtmGroupManager.getInstance().getCheckedGroupName();
        final Disposable disposable = NewsManager.getInstance().getLocalNews(group)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onNewsLoaded,
                        throwable -> {
                            Logger.getInstance().logException(throwable);
                        });
        disposables.add(disposable);
    }

    private void setupRefresh() {
        if (getContext() != null && refreshLayout != null) {
            refreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.accent));
            // Pull-to-refresh reuses the same remote refresh that runs on view creation.
            refreshLayout.setOnRefreshListener(this::subscribeToUpdates);
        }
    }

    private void bindViews(@NonNull View view) {
        loadWaitBar = view.findViewById(R.id.load_wait_bar);
        refreshLayout = view.findViewById(R.id.swipe_to_refresh);
        discountsTitleView = view.findViewById(R.id.news_list_discounts);
        // Puts the icon to the left of the discounts text.
        discountsTitleView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getDrawable(R.drawable.ic_stat_new_releases), null, null, null);
        emptyView = view.findViewById(R.id.news_list_empty);
        recyclerView = view.findViewById(R.id.news_list_recycler);
    }

    private void onDiscountsClick(View view) {
        DiscountsActivity.start(getActivity());
        TrackingFacade.getInstance().flush();
    }

    private void onNewsLoaded(List<NewsItem> items) throws Exception {
        this.loadWaitBar.setVisibility(View.GONE);
        showItems(items);
        // The discounts entry is only ever made visible here, and only when GuideManager has a
        // discount picture.
        if (GuideManager.getInstance().hasDiscountImage()) {
            discountsTitleView.setVisibility(View.VISIBLE);
        }
    }

    private void onNewsChanged(List<NewsItem> items) throws Exception {
        // The list passed in is ignored: the spinner stops and the local source is read again, so
        // the screen always shows local news.
        if (refreshLayout.isRefreshing()) {
            stopRefreshing();
        }
        loadNews();
    }

    private void onItemClicked(int position) {
        // Positions index into items, the same list handed to the adapter in showItems, so a tap
        // maps to the matching item.
        final Long id = items.get(position).getId();
        final String key = items.get(position).getLink();
        NewsManager.getInstance().setCurrentIdentity(id, key);
        listener.onItemRead();
    }


    /**
     * Called from onViewCreated and on each swipe, and every call adds a separate subscription to
     * the composite.
     */
    private void subscribeToUpdates() {
        // Waits 500 ms before the load, then handles the result on the main thread; errors are
        // logged, then the refresh indicator is stopped and the local list is read again.
        final Disposable disposable = NewsManager.getInstance().loadNews()
                .delay(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onNewsChanged,
                        throwable -> {
                            Logger.getInstance().logException(throwable);
                            stopRefreshing();
                            loadNews();
                        });
        disposables.add(disposable);
    }

    private void setupRecycler() {
        // setTitles runs after bindViews, so both text views are already bound here.
        setTitles();
        adapter = new NewsAdapter();
        adapter.setOnItemClickListener(this::onItemClicked);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void showItems(List<NewsItem> items) {
        // For example, a result of zero items hides the recycler, shows the empty message and
        // leaves the adapter's data unchanged.
        if (items.size() > 0) {
            this.items = items;
            adapter.setNews(items);
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_list, container, false);
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Results arrive through the main-thread scheduler after the delay, so they are handled
        // after this method returns and the adapter exists by then.
        subscribeToUpdates();
        loadWaitBar.setVisibility(View.VISIBLE);
        setupClickListeners();
        setupRecycler();
        setupRefresh();
    }

    /**
     * The null check allows a call before the views are bound.
     */
    public void stopRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    public void setListener(NewsListListener listener) {
        this.listener = listener;
    }

    public void setTitles() {
        if (discountsTitleView != null) {
            discountsTitleView.setText(R.string.news_item_discounts);
        }
        if (emptyView != null) {
            emptyView.setText(R.string.fragment_news_list_empty_msg);
        }
    }

    public interface NewsListListener {
        void onItemRead();
    }
}
