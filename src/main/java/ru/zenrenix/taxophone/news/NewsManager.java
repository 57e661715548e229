/*
 * Coordinates news for one company key. loadNews asks NewsRemoteSource for news and falls back to
 * NewsLocalStore when the answer carries no new data; otherwise it parses the list with NewsParser
 * and syncs it into the local store. Local reads and lookups are exposed as deferred Singles, and
 * unread counters go straight to NewsPreferences. The instance also keeps in-memory state that it
 * never reads itself: a loaded flag and the identity of the current news item, both set by
 * callers.
 */
package ru.zenrenix.taxophone.news;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.news.data.NewsLocalStore;
import ru.zenrenix.taxophone.news.data.NewsParser;
import ru.zenrenix.taxophone.news.data.NewsPreferences;
import ru.zenrenix.taxophone.news.data.NewsRemoteSource;
import ru.zenrenix.taxophone.news2.NewsItem;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;

public class NewsManager {
    private static NewsManager instance;
    private boolean loaded;
    private NewsRemoteSource remote;
    private NewsLocalStore localSource;
    private NewsParser parser;
    private Long currentId;
    private String currentKey;

    private NewsManager() {
        remote = new NewsRemoteSource();
        localSource = new NewsLocalStore();
        parser = new NewsParser();
    }

    public static NewsManager getInstance() {
        if (instance == null) {
            synchronized (NewsManager.class) {
                if (instance == null) {
                    instance = new NewsManager();
                }
            }
        }
        return instance;
    }

    private List loadFromLocal(String tmKey) throws Exception {
        return localSource.getNews(tmKey);
    }

    /**
     * A missing item becomes an IOException, so the Single from getNewsItem ends with an error
     * rather than a null value.
     */
    private NewsItem loadNewsItem(Long id, String tmKey) throws Exception {
        NewsItem item = localSource.findNews(id, tmKey);
        if (item == null) {
            throw new IOException();
        }
        return item;
    }

    private JsonObject loadRemote(String tmKey) throws Exception {
        return remote.fetchNews(tmKey);
    }

    // A version of -100 means the server has nothing newer, so the stored news are returned
    private List processRemoteResponse(String tmKey, JsonObject response) throws Exception {
        // Each check below returns the stored list instead of failing: for a missing answer, a
        // missing or non-object data field, or a missing or non-primitive version.
        if (response == null) return localSource.getNews(tmKey);

        JsonElement dataElement = response.get("data");
        if (dataElement == null || !dataElement.isJsonObject() || dataElement.isJsonNull()) {
            return localSource.getNews(tmKey);
        }

        JsonObject dataObj = dataElement.getAsJsonObject();
        if (dataObj == null || !dataObj.isJsonObject() || dataObj.isJsonNull()) {
            return localSource.getNews(tmKey);
        }

        JsonElement versionElement = dataObj.get("version");
        if (versionElement == null || !versionElement.isJsonPrimitive() || versionElement.isJsonNull()
                || versionElement.getAsInt() == -100) {
            return localSource.getNews(tmKey);
        }

        // The parser gets the whole response and finds data.news itself. The local store is synced
        // only when parsing succeeded, and a null result is returned as is.
        List<NewsItem> parsed = parser.parseNewsList(response, tmKey);
        if (parsed != null) {
            localSource.syncNews(parsed, tmKey);
        }
        return parsed;
    }

    public synchronized void saveNews(NewsItem newsItem) {
        localSource.saveNewsAsync(newsItem);
    }

    public void clearCurrentVersion() {
        VtmCompany group = VtmGroupManager.getInstance().findCheckedGroup();
        if (group != null) {
            NewsPreferences.clearNewsVersion(group.getTmKey());
        }
    }

    public void dispose() {
        localSource.dispose();
    }

    public NewsItem createNewsFromMap(Map<String, String> data) {
        return parser.parseNewsItemFromMap(data);
    }

    public void markNewsRead(String tmKey) {
        NewsPreferences.decrementUnreadCount(tmKey);
    }

    public Single<List<NewsItem>> getLocalNews(String tmKey) {
        // fromCallable defers the read until subscription and turns a thrown exception into an
        // error on the Single; no scheduler is set here.
        return Single.fromCallable(() -> loadFromLocal(tmKey));
    }

    public Long getCurrentId() {
        return currentId;
    }

    public String getCurrentKey() {
        return currentKey;
    }

    public Single<NewsItem> getNewsItem(Long id, String tmKey) {
        return Single.fromCallable(() -> loadNewsItem(id, tmKey));
    }

    public long getUnreadCount(String tmKey) {
        return NewsPreferences.getUnreadCount(tmKey);
    }

    public Single<List<NewsItem>> loadNews() {
        Logger.getInstance().debugWithTag(NewsManager.class, "LOADING", "I started");
        // The group key is read once when loadNews is called, not when the Single is subscribed,
        // so a later group change does not affect this load.
        String currentTmKey = VtmGroupManager.getInstance().getCheckedGroupName();
        return Single
                .fromCallable(() -> loadRemote(currentTmKey))
                .map(response -> processRemoteResponse(currentTmKey, response));
    }

    /**
     * Stores the pair only in memory, without validation, so it is lost when the process ends.
     */
    public void setCurrentIdentity(Long id, String tmKey) {
        this.currentId = id;
        this.currentKey = tmKey;
    }

    public void setLoaded(boolean value) {
        loaded = value;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void updateNews(NewsItem item) {
        localSource.updateNewsAsync(item);
    }

    /**
     * A read item is written back with its new read flag.
     */
    public void removeNews(NewsItem item) {
        updateNews(item);
    }

    /**
     * After a sign-in the stored news version is dropped, so the next load fetches the news of
     * the signed-in client.
     */
    public void saveCurrentVersion() {
        clearCurrentVersion();
    }
}
