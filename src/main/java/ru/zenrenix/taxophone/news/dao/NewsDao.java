package ru.zenrenix.taxophone.news.dao;

import support.collection.LongSparseMap;

import ru.zenrenix.taxophone.news2.NewsItem;

import java.util.List;

/**
 * Access to the News table, always filtered by VtmKey.
 */
public abstract class NewsDao {
    public abstract List<NewsItem> getAllByVtmKey(String vtmKey);

    public abstract List<NewsItem> getByVtmKeyAndWasRead(String vtmKey, boolean wasRead);

    public abstract List<NewsItem> getByVtmKeyAndWasReadSortedByCreateTime(String vtmKey, boolean wasRead);

    public abstract void insertAll(NewsItem... entities);

    public abstract NewsItem findByItemIdAndVtmKey(Long id, String vtmKey);

    public abstract void deleteByVtmKey(String vtmKey);

    // Stores the new items, carrying over the read state of already stored items with the same ItemId.
    public void upsertKeepingReadState(List<NewsItem> existingList, List<NewsItem> newList) {
        // Read state of the stored items, keyed by ItemId; an ItemId seen twice keeps the last
        // item's flag.
        var state = new LongSparseMap<>();
        for (var existing : existingList) {
            state.put(existing.getId(), existing.isReadFlag());
        }

        for (var newNews : newList) {
            // Null means no stored item had this ItemId, so the incoming item keeps its own read
            // flag.
            var wasRead = (Boolean) state.get(newNews.getId(), null);
            if (wasRead != null) {
                newNews.setRead(wasRead);
            }
            // Inserted one at a time; the override in NewsDaoImpl wraps the whole loop in one
            // transaction.
            insertAll(newNews);
        }
    }
}
