/*
 * Shows an order's route points as rows that can be deleted, dragged or swiped away, and applies
 * each edit directly to the list the caller passed in. The mode sets the rules: in UNCREATED_ORDER
 * any row may change, while in CREATED_ORDER the first row, the departure, is locked and dimmed.
 * Each edit is followed by an adapter notification, a TrackListListener callback and a
 * TrackingFacade call that applies the new track set or order. Holders start drags through the
 * DragStarter when the drag button is pressed. As ItemStateListener they recolor their background
 * and schedule a full rebind.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;
import ru.zenrenix.taxophone.view.adapters.touch.DragStarter;
import ru.zenrenix.taxophone.view.adapters.touch.ItemStateListener;
import ru.zenrenix.taxophone.view.adapters.touch.ItemTouchListener;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView.TrackListDisplayType;

public class TrackListAdapter extends ClickableAdapter<TrackListAdapter.TrackViewHolder> implements ItemTouchListener {

    /**
     * Owned by the caller and changed in place by every edit, so the caller's list changes too;
     * null gives 0 rows, but edits index it directly.
     */
    private List<AddressBeforeCreating> tracks;
    /**
     * UNCREATED_ORDER by default, where no row is protected.
     */
    private TrackListDisplayType mode = TrackListDisplayType.UNCREATED_ORDER;
    private TrackListListener listener;
    /**
     * Must be set before a drag button is pressed, since onTouchDragStart calls it without a
     * check.
     */
    private DragStarter dragStarter;

    public List<AddressBeforeCreating> getTracks() {
        return tracks;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
        return new TrackViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.bind(tracks.get(position), position);
    }


    /**
     * Stores the list without notifying the adapter; the caller refreshes the rows.
     */
    public void setTracks(List<AddressBeforeCreating> tracks) {
        this.tracks = tracks;
    }

    /**
     * Takes effect on rows only as they are rebound, while the edit rules change at once.
     */
    public void setMode(TrackListDisplayType mode) {
        this.mode = mode;
    }

    public void setListener(TrackListListener listener) {
        this.listener = listener;
    }

    public void setDragHelper(DragStarter dragStarter) {
        this.dragStarter = dragStarter;
    }

    @Override
    public int getItemCount() {
        return tracks != null ? tracks.size() : 0;
    }

    @Override
    public void onItemDismiss(int position) {
        if (mode == TrackListDisplayType.UNCREATED_ORDER) {
            tracks.remove(position);
            notifyItemRemoved(position);

            if (listener != null) {
                listener.onTracksChanged();
            }
        } else if (mode == TrackListDisplayType.CREATED_ORDER && position > 0) {
            tracks.remove(position);
            notifyItemRemoved(position);

            if (listener != null) {
                listener.onTracksChanged();
                listener.onOrderChanged();
            }
        } else {
            // Any other case, such as row 0 of a created order, removes nothing and skips every
            // callback and the TrackingFacade call.
            return;
        }

        TrackingFacade.getInstance().applyTrackChanges();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (mode == TrackListDisplayType.UNCREATED_ORDER) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(tracks, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(tracks, i, i - 1);
                }
            }

            // TrackingFacade applies the order after the list is reordered; a move never sends
            // onOrderChanged.
            TrackingFacade.getInstance().applyTrackOrder();
            notifyItemMoved(fromPosition, toPosition);

            if (listener != null) {
                listener.onTracksChanged();
            }
        } else if (mode == TrackListDisplayType.CREATED_ORDER && fromPosition != 0 && toPosition != 0) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(tracks, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(tracks, i, i - 1);
                }
            }

            TrackingFacade.getInstance().applyTrackOrder();
            notifyItemMoved(fromPosition, toPosition);

            if (listener != null) {
                listener.onTracksChanged();
            }
        }
    }

    /**
     * onTracksChanged follows each removal and each accepted move; onOrderChanged follows removals
     * only, and only in CREATED_ORDER.
     */
    public interface TrackListListener {

        void onTracksChanged();

        void onOrderChanged();
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements ItemStateListener {

        private ImageView iconView;
        private TextView titleView, titleHolder, subtitleView;
        private ImageButton deleteButton, dragButton;
        private View rootView, backgroundView;

        public TrackViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.address_icon);
            titleView = itemView.findViewById(R.id.address_title);
            // Takes the title's place when the address has no district; bind shows either this
            // view or titleView.
            titleHolder = itemView.findViewById(R.id.title_holder);
            subtitleView = itemView.findViewById(R.id.address_subtitle);
            deleteButton = itemView.findViewById(R.id.delete_address);
            dragButton = itemView.findViewById(R.id.drag_address);
            rootView = itemView.findViewById(R.id.root);
            backgroundView = itemView.findViewById(R.id.background);
        }

        /**
         * The position is captured when the row is bound; a full refresh after every delete, drag
         * or swipe keeps it current.
         */
        private View.OnClickListener createDeleteListener(int position) {
            return v -> {
                deleteItem(position, v);
            };
        }

        private boolean onTouchDragStart(View v, MotionEvent event) {
            // Starts the drag on touch-down; returning false leaves the event unconsumed, so the
            // button still handles it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragStarter.startDrag(this);
            }
            return false;
        }

        /**
         * Removes the row at the bind-time position and reports it in both modes; bind does not
         * attach it to row 0 of a created order.
         */
        private void deleteItem(int position, View v) {
            tracks.remove(position);
            // A full refresh rather than a single removal also updates icons that depend on
            // position, such as the new last row becoming the arrival.
            notifyDataSetChanged();

            if (listener != null) {
                listener.onTracksChanged();

                if (mode == TrackListDisplayType.CREATED_ORDER) {
                    listener.onOrderChanged();
                }
            }

            TrackingFacade.getInstance().applyTrackChanges();
        }

        @SuppressLint("ClickableViewAccessibility")
        void bind(AddressBeforeCreating item, int position) {
            if (item != null) {

                // Row 0 always shows the departure icon, at half opacity in CREATED_ORDER, where
                // it is locked.
                if (position == 0) {
                    Drawable drawable = ResourceUtils.getDrawable(R.drawable.ic_departure);
                    iconView.setImageDrawable(drawable);
                    if (mode == TrackListDisplayType.UNCREATED_ORDER) {
                        iconView.setAlpha(1f);
                    } else if (mode == TrackListDisplayType.CREATED_ORDER) {
                        iconView.setAlpha(0.5f);
                    }
                } else {
                    Drawable drawable;
                    // The last row is the arrival and the rows between are stops; a one-row list
                    // takes the departure branch above instead.
                    if (position == tracks.size() - 1) {
                        drawable = ResourceUtils.getDrawable(R.drawable.ic_arrival);
                    } else {
                        drawable = ResourceUtils.getTintedDrawable(R.drawable.ic_stop, R.color.disabled_marker_color);
                    }

                    iconView.setImageDrawable(drawable);
                    iconView.setAlpha(1f);
                }

                // With a district, titleView holds the title and subtitleView the district.
                // Without one, the title moves to titleHolder and titleView turns INVISIBLE,
                // keeping its space. Each branch clears the unused view's text so a reused holder
                // shows nothing stale, and an empty title falls back to the coordinates-only
                // string.
                if (!TextUtils.isEmpty(item.getDistrict())) {
                    titleHolder.setVisibility(View.GONE);
                    titleHolder.setText(null);

                    titleView.setVisibility(View.VISIBLE);

                    if (!TextUtils.isEmpty(item.getTitle())) {
                        titleView.setText(item.getTitle());
                    } else {
                        titleView.setText(R.string.address_view_only_coordinates);
                    }

                    subtitleView.setText(item.getDistrict());
                } else {
                    titleView.setVisibility(View.INVISIBLE);
                    titleView.setText(null);

                    titleHolder.setVisibility(View.VISIBLE);

                    if (!TextUtils.isEmpty(item.getTitle())) {
                        titleHolder.setText(item.getTitle());
                    } else {
                        titleHolder.setText(R.string.address_view_only_coordinates);
                    }

                    subtitleView.setText(null);

                }
                subtitleView.setVisibility(View.VISIBLE);

                // Only the departure row of a created order gets the disabled text color, in all
                // three views.
                if (mode == TrackListDisplayType.UNCREATED_ORDER || (mode == TrackListDisplayType.CREATED_ORDER && position != 0)) {
                    titleHolder.setTextColor(ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.primary_text_color));
                    titleView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.primary_text_color));
                    subtitleView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.secondary_text_color));
                } else if (mode == TrackListDisplayType.CREATED_ORDER && position == 0) {
                    titleHolder.setTextColor(ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.track_item_disable_text_color));
                    titleView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.track_item_disable_text_color));
                    subtitleView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.track_item_disable_text_color));
                }

                // Read on every bind, so a change to the meter or the route preset shows only
                // after rows rebind.
                boolean meterIsOn = OrderManager.getInstance().isTaximeterOn();
                boolean routeFixed = OrderManager.getInstance().isRoutePreset();

                if (mode == TrackListDisplayType.UNCREATED_ORDER) {
                    deleteButton.setEnabled(true);
                    deleteButton.setOnClickListener(createDeleteListener(position));
                    deleteButton.setVisibility(View.VISIBLE);
                } else if (mode == TrackListDisplayType.CREATED_ORDER) {
                    // In a created order with the meter off and a preset route, the arrival row
                    // loses its delete button; otherwise every row but the departure may be
                    // deleted. Clearing the listener stops a reused holder from keeping an old
                    // one.
                    if (!meterIsOn && routeFixed && tracks != null && position == tracks.size() - 1) {
                        deleteButton.setVisibility(View.GONE);
                        deleteButton.setEnabled(false);
                        deleteButton.setOnClickListener(null);
                    } else {
                        deleteButton.setEnabled(position <= 0 ? false : true);
                        if (position > 0) {
                            deleteButton.setOnClickListener(createDeleteListener(position));
                        }
                        deleteButton.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                    }
                }

                if (mode == TrackListDisplayType.UNCREATED_ORDER) {
                    dragButton.setEnabled(true);
                    dragButton.setVisibility(View.VISIBLE);
                } else if (mode == TrackListDisplayType.CREATED_ORDER) {
                    // This lock is narrower than the delete lock above, as it also needs exactly
                    // two rows. Example: meter off, a preset route and three rows leave the
                    // arrival draggable while its delete button is hidden.
                    if (!meterIsOn && routeFixed && tracks != null
                        && position == tracks.size() - 1
                        && tracks.size() == 2) {
                        dragButton.setEnabled(false);
                        dragButton.setVisibility(View.GONE);
                    } else {
                        dragButton.setEnabled(position <= 0 ? false : true);
                        dragButton.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                    }
                }

                // Set in every mode; Android skips touch listeners on disabled views, so locked
                // rows cannot start a drag.
                dragButton.setOnTouchListener((View v, MotionEvent event) -> this.onTouchDragStart(v, event));

                // Row taps go through the base ClickableAdapter with the bind-time position.
                bindClickListener(rootView, position);
            }
        }

        @Override
        public void onItemSelected() {
            // Turns the background white, then rebinds every row 250 ms later through a Handler on
            // the calling thread's looper.
            backgroundView.setBackgroundColor(Color.WHITE);
            new Handler().postDelayed(() -> {
                notifyDataSetChanged();
            }, 250);
        }

        @Override
        public void onItemCleared() {
            int accentColor = ContextCompat.getColor(TaxophoneApplication.instance(), R.color.accent);
            // An alpha of 30 out of 255 turns the accent color into a faint tint.
            accentColor = androidx.core.graphics.ColorUtils.setAlphaComponent(accentColor, 30);
            backgroundView.setBackgroundColor(accentColor);
            // Rows rebind once the drag or swipe ends so their positions match the list.
            new Handler().post(() -> {
                notifyDataSetChanged();
            });
        }
    }
}
