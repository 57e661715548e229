/*
 * Declares news-item storage operations that are all scoped by a VtmKey string, and builds replace
 * on top of the abstract insert. Each fresh item is written separately with the read flag its
 * stored counterpart had.
 */
package ru.zenrenix.taxophone.news.dao;

import androidx.collection.LongSparseArray;

import ru.zenrenix.taxophone.news2.NewsItem;

import java.util.List;

public abstract class NewsDao {
    public abstract List<NewsItem> getByTmKey(String vtmKey);

    public abstract List<NewsItem> getByReadState(String vtmKey, boolean wasRead);

    public abstract List<NewsItem> getSortedByReadState(String vtmKey, boolean wasRead);

    public abstract void insert(NewsItem... entities);

    public abstract NewsItem findById(Long id, String vtmKey);

    public abstract void deleteByTmKey(String vtmKey);

    // Stores the new items, carrying over the read state of already stored items with the same ItemId.
    public void replace(List<NewsItem> existingList, List<NewsItem> newList) {
        // Each stored item's id maps to its read flag. With duplicate ids the later item wins, and
        // a null id fails when it is unboxed to the long key.
        LongSparseArray<Boolean> state = new LongSparseArray<>();
        for (NewsItem existing : existingList) {
            state.put(existing.getId(), existing.isReadFlag());
        }

        for (NewsItem newNews : newList) {
            // The null default marks fresh items that are not in existingList, and those keep the
            // read state they arrived with.
            Boolean wasRead = (Boolean) state.get(newNews.getId(), null);
            if (wasRead != null) {
                newNews.setRead(wasRead);
            }
            insert(newNews);
        }
    }
}
