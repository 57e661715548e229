/*
 * Shows the title and body of the news item that NewsManager holds as current, an identity that
 * NewsListFragment sets when an item is tapped. onCreate reads the id and key, and onViewCreated
 * binds the text views and fetches the item on the io scheduler, delivering it on the main thread.
 * On success the formatted date goes to the listener and the item is marked read. On failure the
 * error is logged and the listener is told. The subscription is kept in a composite that onDestroy
 * clears.
 */
package ru.zenrenix.taxophone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.news.NewsManager;
import ru.zenrenix.taxophone.news2.NewsItem;
import ru.zenrenix.taxophone.web.base.BaseInputFragment;

public class NewsDetailFragment extends BaseInputFragment {
    /**
     * Holds the load subscription so onDestroy can cancel it if the fragment goes away first.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private String newsType;
    private Long newsId;

    private TextView titleView;
    private TextView textView;
    private NewsDetailListener listener;

    /**
     * Acts only on unread items, so showing an item again does not repeat removeNews and
     * markNewsRead; the link is the key passed for the read state.
     */
    private void markAsRead(@NonNull NewsItem item) {
        if (!item.isReadFlag()) {
            item.setRead(true);
            NewsManager.getInstance().removeNews(item);
            NewsManager.getInstance().markNewsRead(item.getLink());
        }
    }

    private void loadNews() {
        final Disposable request = NewsManager.getInstance()
                .getNewsItem(newsId, newsType)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showNews,
                        this::onLoadError);
        disposables.add(request);
    }

    private void showNews(NewsItem item) throws Exception {
        titleView.setText(item.getTitle());
        textView.setText(item.getBody());
        // The listener is dereferenced here and in onLoadError, so setListener must be called
        // before the load completes.
        listener.showImage(item.formatDate(getContext()));
        markAsRead(item);
    }

    private void onLoadError(Throwable error) throws Exception {
        Logger.getInstance().logException(error);
        listener.showImageError();
    }

    public void setListener(NewsDetailListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation; a later change of the current identity does not affect this
        // instance.
        newsId = NewsManager.getInstance().getCurrentId();
        newsType = NewsManager.getInstance().getCurrentKey();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_detail, container, false);
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.news_detail_title);
        textView = view.findViewById(R.id.news_detail_text);
        loadNews();
    }

    public interface NewsDetailListener {
        void showImage(String text);

        void showImageError();
    }
}
