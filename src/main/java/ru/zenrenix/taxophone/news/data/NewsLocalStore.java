package ru.zenrenix.taxophone.news.data;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.database.DatabaseProvider;
import ru.zenrenix.taxophone.news2.NewsItem;

/**
 * Database access for news; every write runs on the io scheduler and is tracked so dispose cancels
 * pending work.
 */
public class NewsLocalStore {
    private PublishSubject<Object> changeSubject;
    private CompositeDisposable disposables;

    public NewsLocalStore() {
        changeSubject = PublishSubject.create();
        disposables = new CompositeDisposable();
    }

    private void deleteAll(String tmKey) {
        DatabaseProvider.getInstance().getDatabase().newsDao().deleteByTmKey(tmKey);
    }

    private List<NewsItem> getNewsByKey(String tmKey) {
        return DatabaseProvider.getInstance().getDatabase().newsDao().getByTmKey(tmKey);
    }

    // An already read item that arrives again is marked unread and counted as such
    private void upsertNews(NewsItem item) throws Exception {
        // The link field is used as the group key here.
        String tmKey = item.getLink();
        NewsItem existing = DatabaseProvider.getInstance().getDatabase().newsDao().findById(item.getId(), tmKey);

        if (existing != null) {
            if (existing.isReadFlag()) {
                NewsPreferences.incrementUnreadCount(tmKey);
                existing.setRead(false);
            }
            existing.setTitle(item.getTitle());
            existing.setBody(item.getBody());
            // Writes are queued asynchronously, so the counter is raised before the item is
            // stored.
            updateNewsAsync(existing);
        } else {
            NewsPreferences.incrementUnreadCount(tmKey);
            updateNewsAsync(item);
        }
    }

    /**
     * Old items are read before deletion so replace can keep their state; the unread count is then
     * recomputed from the database, which overrides any increments made meanwhile.
     */
    private void mergeNews(String tmKey, List items) throws Exception {
        List<NewsItem> oldItems = getNewsByKey(tmKey);
        deleteAll(tmKey);
        replaceNewsList(oldItems, items);
        updateUnreadCount(tmKey);
    }

    private void writeItem(NewsItem item) throws Exception {
        DatabaseProvider.getInstance().getDatabase().newsDao().insert(item);
        // Emits after every insert; with no subscribers the event is dropped.
        changeSubject.onNext(new Object());
    }

    private void replaceNewsList(List<NewsItem> oldItems, List<NewsItem> newItems) {
        DatabaseProvider.getInstance().getDatabase().newsDao().replace(oldItems, newItems);
    }

    private void updateUnreadCount(String tmKey) {
        NewsPreferences.setUnreadCount(DatabaseProvider.getInstance().getDatabase().newsDao().getByReadState(tmKey, false).size(), tmKey);
    }

    public synchronized void saveNewsAsync(NewsItem item) {
        Disposable disposable = Completable
                .fromAction(() -> upsertNews(item))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe();

        disposables.add(disposable);
    }

    /**
     * After dispose, the composite disposes any later subscription immediately, so writes queued
     * from then on are cancelled.
     */
    public void dispose() {
        if (disposables != null) {
            disposables.dispose();
        }
    }

    public List<NewsItem> getNews(String tmKey) {
        // Unread items always come first, each group in the DAO's sort order.
        List<NewsItem> unreadNews = DatabaseProvider.getInstance().getDatabase().newsDao().getSortedByReadState(tmKey, false);
        List<NewsItem> readNews = DatabaseProvider.getInstance().getDatabase().newsDao().getSortedByReadState(tmKey, true);

        List<NewsItem> combined = new ArrayList<>(unreadNews.size() + readNews.size());
        combined.addAll(unreadNews);
        combined.addAll(readNews);

        return combined;
    }

    public NewsItem findNews(Long id, String tmKey) {
        return DatabaseProvider.getInstance().getDatabase().newsDao().findById(id, tmKey);
    }

    public void syncNews(List<NewsItem> items, String tmKey) {
        Disposable disposable = Completable.
                fromAction(() -> mergeNews(tmKey, items))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe();

        disposables.add(disposable);
    }

    public void updateNewsAsync(NewsItem item) {
        Disposable disposable = Completable.
                fromAction(() -> writeItem(item))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe();

        disposables.add(disposable);
    }
}
