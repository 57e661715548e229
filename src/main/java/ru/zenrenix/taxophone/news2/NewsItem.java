/*
 * Holds one news entry: id, priority, title, body, date, read flag and link, with getters and
 * setters for the stored values. formatDate turns the entry's date into display text, and equals
 * compares entries field by field. The full constructor leaves priority null and always starts an
 * entry as unread.
 */
package ru.zenrenix.taxophone.news2;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;

public class NewsItem {

    private Long id;
    private Integer priority;
    /**
     * Text fields start as empty strings only for the no-argument constructor; the full
     * constructor and setters store whatever they are given, including null.
     */
    private String title = "";
    private String body = "";
    public Date date;
    private boolean read = false;
    private String link = "";

    public NewsItem() {
    }

    public NewsItem(Long id, String title, String body, Date date, String link) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.date = date;
        this.read = false;
        this.link = link;
    }

    public String getBody() {
        return body;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Builds a day-level string in the default locale and time zone and compares it with today's.
     * For example, an entry created earlier the same calendar day returns the localized "today"
     * resource, while one from yesterday returns its day.month.two-digit-year text.
     */
    public String formatDate(Context context) {
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        String dateString = fmt.format(getDate());

        Date today = new Date();
        String todayString = fmt.format(today);

        if (dateString.equals(todayString)) {
            return context.getString(R.string.news_provider_date_today);
        }
        return dateString;
    }

    public String getTitle() {
        return title;
    }

    public Integer getPriority() {
        return priority;
    }

    /**
     * Compares id, title, body, read flag and link, but not priority or date. A null id, title,
     * body or link on this object makes the result false unless obj is the very same instance.
     * Subclasses never match, because the class check is exact.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null || NewsItem.class != obj.getClass()) {
            return false;
        }

        NewsItem compared = (NewsItem) obj;

        boolean idEquals = id != null && id.equals(compared.getId());
        boolean titleEquals = title != null && title.equals(compared.getTitle());
        boolean bodyEquals = body != null && body.equals(compared.getBody());
        boolean readEquals = read == compared.read;
        boolean linkEquals = link != null && link.equals(compared.getLink());

        return idEquals && titleEquals && bodyEquals && readEquals && linkEquals;
    }

    public Long getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public boolean isRead() {
        return read;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setReadState(boolean read) {
        this.read = read;
    }

    public boolean isReadFlag() {
        return read;
    }
}
