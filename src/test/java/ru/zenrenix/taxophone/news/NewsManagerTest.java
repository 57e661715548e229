/*
 * Parses a server news answer for company tm1, stores the items through NewsManager, and checks
 * that reads, lookups and the unread counter are kept apart for each tm_key. Io work runs on the
 * trampoline scheduler, so each save finishes before the next blocking read. tearDown resets
 * RxJavaPlugins so that this hook does not reach other tests.
 */
package ru.zenrenix.taxophone.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.zenrenix.taxophone.news2.NewsItem;
import ru.zenrenix.taxophone.news.data.NewsParser;

/** NewsActivity's job: news kept in Room per taxi company (tm_key), with the unread counter. */
@RunWith(RobolectricTestRunner.class)
public class NewsManagerTest {

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void newsAreStoredPerCompanyAndMarkedRead() {
        // The store writes on the io scheduler; run those writes in place.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        JsonObject answer = new JsonParser().parse("{\"code\":0,\"data\":{\"version\":3,\"news\":["
                + "{\"id\":1,\"header\":\"Winter tariffs\",\"body\":\"From December\",\"create_time\":\"20241201090000\"},"
                + "{\"id\":2,\"header\":\"New cars\",\"body\":\"Comfort class\",\"create_time\":\"20241205090000\"},"
                + "{\"id\":3,\"header\":\"No body\",\"create_time\":\"20241206090000\"}]}}").getAsJsonObject();
        // The tm_key is given to the parser, so every parsed item is tied to tm1. Of the three
        // entries, only ids 1 and 2 carry a body.
        List<NewsItem> parsed = new NewsParser().parseNewsList(answer, "tm1");
        // The item without a body is skipped.
        assertEquals(2, parsed.size());

        NewsManager manager = NewsManager.getInstance();
        for (NewsItem item : parsed) {
            manager.saveNews(item);
        }
        // This item is stored under tm2 with the date of the first item, so only the key separates
        // it from the tm1 news.
        manager.saveNews(new NewsItem(9L, "Other company", "Text", parsed.get(0).getDate(), "tm2"));

        List<NewsItem> news = manager.getLocalNews("tm1").blockingGet();
        assertEquals(2, news.size());
        assertEquals(1, manager.getLocalNews("tm2").blockingGet().size());
        // Both saved tm1 items start unread.
        assertEquals(2, manager.getUnreadCount("tm1"));
        assertEquals("New cars", manager.getNewsItem(2L, "tm1").blockingGet().getTitle());

        // A single call lowers the count by one, from 2 to 1, rather than clearing it. The tm2
        // count stays at 1.
        manager.markNewsRead("tm1");
        assertEquals(1, manager.getUnreadCount("tm1"));
        assertEquals(1, manager.getUnreadCount("tm2"));
        // The counter does not go below zero.
        manager.markNewsRead("tm2");
        // The count for tm2 goes from 1 to 0 on the first call and stays at 0 on the second.
        manager.markNewsRead("tm2");
        assertEquals(0, manager.getUnreadCount("tm2"));
        // A key with nothing stored gives an empty list, not an error.
        assertTrue(manager.getLocalNews("tm3").blockingGet().isEmpty());
    }
}
