/*
 * Shows NewsItem entries as RecyclerView rows inflated from list_item_news, each with a title, a
 * formatted date and a read or unread icon. setNews swaps in the whole list, and each row binds
 * its container to the click handling inherited from ClickableAdapter, using its adapter position.
 * Date formatting reads the package-visible context field, which the constructor does not set. It
 * is written from outside, for example by NewsAdapterContextBinder, and must be set before rows
 * are bound.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.news2.NewsItem;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class NewsAdapter extends ClickableAdapter<NewsAdapter.NewsViewHolder> {

    /**
     * Package-visible so NewsAdapterContextBinder can assign it; it is passed to
     * NewsItem.formatDate on every bind.
     */
    Context context;

    private List<NewsItem> news = new ArrayList<>();

    public NewsAdapter() {
        initInjection();
    }

    /**
     * Asks the application's injector component to inject into this adapter; it runs from the
     * constructor, so the application object must already exist at that point.
     */
    private void initInjection() {
        TaxophoneApplication.getApplication().getInjector().getComponent().inject(this);
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_news, parent, false);

        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        holder.bind(news.get(position), position);
    }

    /**
     * Keeps the given list by reference rather than copying it, then redraws every row; later
     * changes made to that list show only after another notify call.
     */
    public void setNews(List<NewsItem> orders) {
        this.news = orders;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return news.size();
    }

    class NewsViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup container;
        private TextView titleView;
        private TextView dateView;
        private ImageView iconView;

        NewsViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_news_view);
            titleView = itemView.findViewById(R.id.item_news_title);
            dateView = itemView.findViewById(R.id.item_news_date);
            iconView = itemView.findViewById(R.id.item_news_icon);
        }

        /**
         * Read items get the inactive icon and the secondary date colour, unread ones the active
         * icon and the accent colour. Both branches set both values, so a reused row never keeps
         * the previous item's look.
         */
        void bind(final NewsItem item, int position) {
            titleView.setText(item.getTitle());
            dateView.setText(item.formatDate(context));

            if (item.isReadFlag()) {
                iconView.setImageDrawable(ContextCompat.getDrawable(TaxophoneApplication.instance(), R.drawable.icon_news_inactive_menu));
                dateView.setTextColor(ContextCompat.getColor(TaxophoneApplication.instance(), R.color.secondary_text_color));
            } else {
                iconView.setImageDrawable(ResourceUtils.getDrawable(R.drawable.icon_news_active_menu));
                dateView.setTextColor(ContextCompat.getColor(TaxophoneApplication.instance(), R.color.accent));
            }

            bindClickListener(container, position);
        }
    }
}
