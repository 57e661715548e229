/*
 * Lists road event types as icon-and-title cells, with each title split one word per line and each
 * cell clickable. Every bind asks RoadEventRepository for the pending event and shows only the
 * type whose id matches at full opacity, dimming all others. The list is held by reference through
 * setEvents, and the item count is 0 while it is null.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.c.b.roadevents.RoadEventRepository;
import ru.zenrenix.taxophone.roadevent.RoadEventRequest;
import ru.zenrenix.taxophone.roadevent.RoadEventTypeItem;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class RoadEventTypesAdapter extends ClickableAdapter<RoadEventTypesAdapter.RoadEventTypeHolder> {

    private List<RoadEventTypeItem> events;

    @Override
    public void onBindViewHolder(@NonNull RoadEventTypeHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public RoadEventTypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_road_events_types, parent, false);

        RoadEventTypeHolder holder = new RoadEventTypeHolder(root);

        return holder;
    }

    /**
     * Keeps the reference without notifying; rows change only after the adapter is next refreshed.
     */
    public void setEvents(List<RoadEventTypeItem> events) {
        this.events = events;
    }

    @Override
    public int getItemCount() {
        return events != null ? events.size() : 0;
    }

    public class RoadEventTypeHolder extends RecyclerView.ViewHolder {

        private ImageView eventIcon;
        private TextView eventTitle;
        private View rootView;

        public RoadEventTypeHolder(@NonNull View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.root_view);
            eventIcon = itemView.findViewById(R.id.event_icon);
            eventTitle = itemView.findViewById(R.id.event_title);
        }

        // Puts every word of the title on its own line
        private String normalizeTitle(String title) {
            // Splits on single whitespace characters, so "Road works" becomes "Road\nworks", while
            // a double space gives an empty word and a blank line.
            if (!TextUtils.isEmpty(title)) {
                String[] words = title.split("\\s");
                return TextUtils.join("\n", words);
            }
            return title;
        }

        void bind(int position) {
            // Binding runs only when getItemCount reported rows, and the list is non-null then;
            // the bounds check guards positions outside the current list.
            if (position >= 0 && position < events.size()) {
                RoadEventRequest pending = RoadEventRepository.getInstance().getPendingEvent();

                RoadEventTypeItem item = events.get(position);
                if (item != null) {
                    eventIcon.setImageResource(item.getIconResId());
                    eventTitle.setText(normalizeTitle(item.getName()));

                    bindClickListener(rootView, position);

                    // Example: with a pending request for type id 5, only the item with id 5 is
                    // drawn at alpha 1, and the rest at 0.3; with no pending request, every item
                    // is dimmed.
                    if (pending != null && pending.getRoadEventTypeId() == item.getId()) {
                        eventIcon.setAlpha(1f);
                        eventTitle.setAlpha(1f);
                    } else {
                        eventIcon.setAlpha(0.3f);
                        eventTitle.setAlpha(0.3f);
                    }
                }
            }
        }

    }

}
