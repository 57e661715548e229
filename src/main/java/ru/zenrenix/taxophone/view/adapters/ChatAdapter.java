/*
 * Displays an order chat in a RecyclerView, turning a list of raw messages into rows with a date
 * header row before the first message of each later day. setMessages builds the rows, the ordinal
 * of each row's type picks the client, driver or header layout, and the holder's bind runs a fixed
 * chain of binders that each skip views the layout lacks. The adapter also feeds
 * StickyHeaderDecoration, which finds a row's header by walking back and fills it through
 * bindHeader. Once attached to a list with a LinearLayoutManager, a scroll listener reports the
 * first visible message to the ChatListener and keeps the newest message seen.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;
import ru.zenrenix.taxophone.view.view.StickyHeaderDecoration;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

public class ChatAdapter extends ClickableAdapter<ChatAdapter.ChatViewHolder>
        implements StickyHeaderDecoration.HeaderAdapter {

    /**
     * Evaluated once when the class loads: a bubble may take up to three quarters of the screen
     * width, e.g. 1080 px wide gives 1080 * 0.75 = 810 px after the int cast.
     */
    private static final int maxBubbleWidth = (int) (ScreenUtils.getScreenWidth() * 0.75);
    /**
     * bindLocationIcon switches the text's first padding value between this and
     * locationPaddingStart, depending on whether the message carries coordinates.
     */
    private static final int mediumMargin = (int) TaxophoneApplication.instance()
            .getResources().getDimension(R.dimen.medium_margin);
    private static final int locationPaddingStart = (int) TaxophoneApplication.instance()
            .getResources().getDimension(R.dimen.location_msg_start_padding);

    /**
     * Day format for header rows, while timeFormat gives the clock time on message rows; both use
     * the system locale and, with no time zone set on them, the runtime's default zone. Each
     * adapter has its own pair.
     */
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("dd.MM.yyyy",
                    LocaleManager.getInstance().getSystemLocale());

    private final SimpleDateFormat timeFormat =
            new SimpleDateFormat("HH:mm",
                    LocaleManager.getInstance().getSystemLocale());
    private ChatListener listener;
    private RecyclerView recyclerView;
    /**
     * Rows built by buildItems, with header rows interleaved among message rows in input order;
     * null until setMessages is first called, so getItemCount reports 0 until then.
     */
    private List<ChatItem> items;
    /**
     * Row with the highest id seen at the bottom of the visible range while scrolling; once set,
     * getTopVisibleItem returns it instead of asking the layout manager.
     */
    private ChatItem latestMessage;
    /**
     * Last value stored by the scroll listener: the first visible row, or the row before it when
     * that row is a header.
     */
    private ChatItem firstVisibleItem;
    /**
     * Only ChatWorkMode.STATE makes bindStatus show delivery icons.
     */
    private ChatView.ChatWorkMode displayMode;

    /**
     * Converts the row's parsed instant into a calendar for the time zone of the current order
     * draft held by OrderManager, so header dates follow that zone rather than the device's.
     */
    private Date getLocalDate(ChatItem message) {
        OrderManager orderManager = OrderManager.getInstance();
        TimeZoneInfo timezone = orderManager.getOrderDraft().getTimeZone();
        PreOrderTime preOrderTime = PreOrderTime.getInstance();
        Calendar timezoneCalendar = preOrderTime.getCalendarForTimeZone(message.date.getTime(), timezone);

        return timezoneCalendar.getTime();
    }

    /**
     * Keeps whichever row has the larger id, so scrolling back up never swaps a newer message for
     * an older one; while nothing is stored, any value is taken, even null. Example: stored id 40
     * and new id 38 keeps 40, new id 45 replaces it.
     */
    private void updateLatestMessage(ChatItem newMessage) {
        if (latestMessage == null) {
            latestMessage = newMessage;
            return;
        }

        boolean needUpdate = newMessage != null && newMessage.getId() > latestMessage.getId();

        if (needUpdate) {
            latestMessage = newMessage;
        }
    }

    /**
     * Walks the raw messages in order, skipping nulls, and adds a header whenever a message's
     * start of day is later than the day of the last header. Example: messages at 10:00 and 18:00
     * of one day and 09:00 of the next give header, message, message, header, message. A message
     * whose day is earlier than the last header's day gets no header, because previousDate moves
     * only when a header is added.
     */
    private List<ChatItem> buildItems(List<ChatMessage> rawMessages) {
        List<ChatItem> items = new ArrayList<>();

        if (rawMessages == null || rawMessages.isEmpty()) {
            return items;
        }

        Calendar previousDate = null;

        for (ChatMessage message : rawMessages) {
            if (message == null) continue;

            Calendar currentDate = DateUtils.startOfDayCalendar(message.getTime2());
            boolean canCreateHeader = false;

            // a date header goes before the first message of every later day
            if (previousDate == null) {
                canCreateHeader = true;
            } else if (currentDate.compareTo(previousDate) > 0) {
                canCreateHeader = true;
            }

            if (canCreateHeader) {
                // A header copies its message's fields but takes the negated id, so the header for
                // message 17 gets id -17.
                ChatItem header = new ChatItem(-message.getId(),
                        message.getSenderType(),
                        message.getReceiverType(),
                        message.getText(),
                        message.getTime2(),
                        message.getStatus());

                header.itemType = ChatItemType.HEADER;
                header.date = DateUtils.parseIsoCalendar(message.getTime2());
                items.add(header);
                previousDate = currentDate;
            }

            ChatItem item = new ChatItem(message.getId(),
                    message.getSenderType(),
                    message.getReceiverType(),
                    message.getText(),
                    message.getTime2(),
                    message.getStatus());

            // Any sender other than CLIENT, including a null sender type, becomes a driver row.
            boolean senderIsClient = message.getSenderType() == ChatMessage.SenderType.CLIENT;
            item.itemType = senderIsClient ? ChatItemType.CLIENT : ChatItemType.DRIVER;
            item.date = DateUtils.parseIsoCalendar(message.getTime2());
            items.add(item);
        }

        return items;
    }

    /**
     * Returns what the scroll listener last stored; null until that listener has run.
     */
    public ChatItem getFirstVisibleItem() {
        return firstVisibleItem;
    }

    /**
     * Prefers the newest message recorded by the scroll listener; before one is recorded it falls
     * back to the row at the last visible position of a LinearLayoutManager, which may be a
     * header, and returns null when there is no list, no linear layout manager or no rows.
     */
    public ChatItem getTopVisibleItem() {
        if (latestMessage != null) {
            return latestMessage;
        }

        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                int lastVisibleIndex = llm.findLastVisibleItemPosition();

                if (lastVisibleIndex >= 0
                        && items != null
                        && !items.isEmpty()) {
                    return items.get(lastVisibleIndex);
                }
            }
        }

        return null;
    }

    /**
     * Accepts a message only when its whole text is the marker, e.g. ###{"coords":[1.5, 2.5]}###
     * gives "1.5, 2.5". Any other text, empty brackets or a list without a comma gives the empty
     * string, which the binders treat as not a location message. The pattern is case-insensitive
     * and compiled on every call.
     */
    public String extractCoords(ChatMessage message) {
        // location messages carry coordinates as ###{"coords":[...]}###
        String regexp = "###\\{\"coords\":\\[([\\d,.\\s-]*)\\]\\}###";
        Pattern pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(message.getText());

        if (!matcher.matches() || matcher.groupCount() != 1) {
            return "";
        }

        String coords = matcher.group(1);

        if (coords == null || coords.isEmpty() || !coords.contains(",")) {
            return "";
        }

        return coords;
    }

    /**
     * Returns null when no rows have been built, otherwise a new list of the rows themselves,
     * which are ChatMessages since ChatItem extends it, with header rows included only when
     * include_header is true.
     */
    public List<ChatMessage> getMessages(boolean include_header) {
        List<ChatMessage> result = null;

        if (items != null) {
            result = new ArrayList<>();

            for (ChatItem item : items) {
                if (item != null
                        && (include_header || (item.itemType != ChatItemType.HEADER))) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * viewType is a ChatItemType ordinal from getItemViewType; anything other than CLIENT or
     * DRIVER gets the header layout.
     */
    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == ChatItemType.CLIENT.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_list_item_client, parent, false);
        } else if (viewType == ChatItemType.DRIVER.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_list_item_driver, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_list_item_header, parent, false);
        }

        return new ChatViewHolder(view, viewType);
    }

    /**
     * Called by the sticky header decoration; the position must be within the current rows or the
     * list lookup throws.
     */
    @Override
    public boolean isHeader(int itemPosition) {
        ChatItem chatItem = items.get(itemPosition);
        return chatItem.itemType == ChatItemType.HEADER;
    }

    @Override
    public void onViewRecycled(ChatViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public int getHeaderLayout(int headerPosition) {
        return R.layout.chat_list_item_header;
    }

    /**
     * Fills the floating sticky header the same way ChatViewHolder.bindHeader fills an inline one:
     * the row's date in the order draft's time zone, formatted as day.month.year.
     */
    @Override
    public void bindHeader(View headerView, int headerPosition) {
        ChatItem item = items.get(headerPosition);
        TextView header = headerView.findViewById(R.id.header);
        Date localDate = getLocalDate(item);

        header.setText(dateFormat.format(localDate));

        if (header.getVisibility() != View.VISIBLE) {
            header.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(ChatListener chatListener) {
        this.listener = chatListener;
    }

    /**
     * Rebuilds every row from scratch; this method sends no change notification to the
     * RecyclerView itself.
     */
    public void setMessages(List<ChatMessage> rawMessages) {
        items = buildItems(rawMessages);
    }

    /**
     * Walks back from the given position to the nearest header row. Example with rows [header,
     * msg, msg, header, msg]: position 2 gives 0 and position 4 gives 3. Row 0 is a header
     * whenever rows exist, since buildItems starts with one; the clamp to 0 only ends the walk if
     * none is found.
     */
    @Override
    public int getHeaderPosition(int itemPosition) {
        int headerPosition = itemPosition;

        while (!isHeader(headerPosition)) {
            headerPosition--;
            if (headerPosition < 0) {
                headerPosition = 0;
                break;
            }
        }

        return headerPosition;
    }

    public void setDisplayMode(ChatView.ChatWorkMode displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Row type ordinals double as view type ids, so the order of the ChatItemType constants fixes
     * the values that onCreateViewHolder and ChatViewHolder compare against.
     */
    @Override
    public int getItemViewType(int position) {
        ChatItem chatItem = items.get(position);
        return chatItem.itemType.ordinal();
    }

    /**
     * The scroll listener is added only if the list already has a LinearLayoutManager when the
     * adapter attaches; a layout manager set later leaves visible-message tracking off.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Positions come from the layout manager captured at attach time; -1 means no
                    // visible row and ends the callback early.
                    int firstVisibleIndex = linearLayoutManager.findFirstVisibleItemPosition();
                    int lastVisibleIndex = linearLayoutManager.findLastVisibleItemPosition();

                    if (firstVisibleIndex < 0
                            || items == null
                            || items.isEmpty()) {
                        return;
                    }

                    // A header at index k > 0 is always preceded by the last message of the
                    // previous day, so stepping back reports a message id instead of a header's
                    // negative id; a header at index 0 is kept as is.
                    ChatItem firstVisibleItem = items.get(firstVisibleIndex);

                    if (firstVisibleItem.itemType == ChatItemType.HEADER
                            && firstVisibleIndex > 0) {
                        firstVisibleItem = items.get(firstVisibleIndex - 1);
                    }

                    if (firstVisibleItem != null && listener != null) {
                        listener.onVisibleMessageChanged(firstVisibleItem.getId());
                    }

                    ChatItem lastVisibleItem = items.get(lastVisibleIndex);
                    ChatAdapter.this.firstVisibleItem = firstVisibleItem;

                    // The check uses lastVisibleIndex, so lastVisibleIndex - 1 is always a valid
                    // index when it is reached.
                    if (lastVisibleItem.itemType == ChatItemType.HEADER
                            && lastVisibleIndex > 0) {
                        lastVisibleItem = items.get(lastVisibleIndex - 1);
                    }

                    // Only a row with a larger id than the stored one replaces latestMessage.
                    updateLatestMessage(lastVisibleItem);
                }
            });
        }
    }

    /**
     * HEADER rows come only from buildItems, CLIENT rows from client senders and DRIVER rows from
     * every other sender.
     */
    enum ChatItemType {
        HEADER,
        CLIENT,
        DRIVER
    }

    /**
     * onVisibleMessageChanged receives the id of the first visible row worked out by the scroll
     * listener; onCoordsClicked receives the id of a driver location message tapped in the list.
     */
    public interface ChatListener {
        void onVisibleMessageChanged(long lastVisibleMessageId);

        void onCoordsClicked(long messageId);
    }

    /**
     * Gives every row a bottom gap of small_margin and no other offset, replacing whatever the
     * base class set.
     */
    public static class ChatItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        public ChatItemSpacingDecoration(Context context) {
            spacing = (int) context.getResources().getDimension(R.dimen.small_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(0, 0, 0, spacing);
        }
    }

    /**
     * A chat message plus its row type and parsed send time; the constructor parses the time,
     * leaving date null when the time string is null or empty, and buildItems then sets both the
     * type and the date.
     */
    public static class ChatItem extends ChatMessage {
        private ChatItemType itemType;
        private Calendar date;

        public ChatItem(long id,
                        SenderType senderType,
                        SenderType receiverType,
                        String text,
                        String time,
                        ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage.Status status) {
            super(id, senderType, receiverType, text, time, status);
            parseDate();
        }

        private void parseDate() {
            String time = getTime2();

            if (time != null && !time.isEmpty()) {
                date = DateUtils.parseIsoCalendar(time);
            }
        }
    }

    /**
     * Looks up only the views its layout has: header rows get the header text, client rows
     * message, time, location and status, and driver rows the same without the status icon. The
     * binders test these fields for null, which lets one bind chain serve all three layouts.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder {
        private final int viewType;
        private TextView headerView;
        private TextView messageView;
        private TextView timeView;
        private ImageView locationView;
        private ImageView statusView;

        public ChatViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;

            if (viewType == ChatItemType.HEADER.ordinal()) {
                headerView = itemView.findViewById(R.id.header);
            } else if (viewType == ChatItemType.CLIENT.ordinal()) {
                messageView = itemView.findViewById(R.id.message);
                timeView = itemView.findViewById(R.id.time);
                locationView = itemView.findViewById(R.id.location);
                statusView = itemView.findViewById(R.id.status);
            } else if (viewType == ChatItemType.DRIVER.ordinal()) {
                locationView = itemView.findViewById(R.id.location);
                messageView = itemView.findViewById(R.id.message);
                timeView = itemView.findViewById(R.id.time);
            }
        }

        private void onCoordsClick(ChatItem message, View view) {
            if (listener != null) {
                listener.onCoordsClicked(message.getId());
            }
        }

        /**
         * Only message rows copy; the text goes to the clipboard with a short toast. Returning
         * false tells Android the long click was not consumed, so other long-click handling on the
         * view may still run.
         */
        private boolean copyMessage(ChatItem item, View view) {
            boolean allowCopy = viewType == ChatItemType.CLIENT.ordinal()
                    || viewType == ChatItemType.DRIVER.ordinal();

            if (!allowCopy) {
                return false;
            }

            Context context = TaxophoneApplication.instance();
            StringUtils.copyToClipboard(context, item.getText());
            Toast.makeText(context, R.string.chat_msg_copy_msg, Toast.LENGTH_SHORT).show();

            return false;
        }

        private void bindHeader(ChatItem item) {
            if (headerView == null) {
                return;
            }

            Date localDate = getLocalDate(item);

            headerView.setText(dateFormat.format(localDate));

            if (headerView.getVisibility() != View.VISIBLE) {
                headerView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The raw marker text is replaced by a fixed label. On client rows the label looks like
         * plain text and has no click action; on driver rows it is tinted and underlined like a
         * link, and a tap reports the message id through onCoordsClick.
         */
        private void bindCoordsMessage(ChatItem item) {
            if (messageView == null) {
                return;
            }

            messageView.setText(R.string.chat_msg_driver_coords_msg_lable);

            boolean isClient = viewType == ChatItemType.CLIENT.ordinal();

            if (isClient) {
                messageView.setTextColor(
                        androidx.core.content.ContextCompat.getColor(TaxophoneApplication.getApplication()
                                , R.color.accent_button_text_color));
                messageView.setPaintFlags(
                        messageView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                messageView.setOnClickListener(null);
            } else if (viewType == ChatItemType.DRIVER.ordinal()) {
                messageView.setTextColor(androidx.core.content.ContextCompat.getColor(TaxophoneApplication.getApplication()
                        , R.color.hyperlink_color));
                messageView.setPaintFlags(messageView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                messageView.setOnClickListener(v -> onCoordsClick(item, v));
            }
        }

        /**
         * Status icons appear only in STATE mode and only on client rows, the one layout with a
         * status view; outside STATE mode the method returns without touching the icon. DELIVERED,
         * READ and SENDING share one tint, ERROR uses another, and any other status hides the
         * icon.
         */
        private void bindStatus(ChatItem item) {
            if (statusView == null) {
                return;
            }

            if (displayMode == null || displayMode != ChatView.ChatWorkMode.STATE) {
                return;
            }

            if (item.getStatus() == ChatMessage.Status.DELIVERED) {
                statusView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_message_undelivered, R.color.driver_msg_background_color));
                statusView.setVisibility(View.VISIBLE);
            } else if (item.getStatus() == ChatMessage.Status.READ) {
                statusView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_message_read, R.color.driver_msg_background_color));
                statusView.setVisibility(View.VISIBLE);
            } else if (item.getStatus() == ChatMessage.Status.SENDING) {
                statusView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_message_sending, R.color.driver_msg_background_color));
                statusView.setVisibility(View.VISIBLE);
            } else if (item.getStatus() == ChatMessage.Status.ERROR) {
                statusView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_message_error, R.color.enabled_heart_color));
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusView.setImageDrawable(null);
                statusView.setVisibility(View.GONE);
            }
        }

        /**
         * With coordinates the pin icon appears and the text's first padding value becomes
         * locationPaddingStart; without them the icon is removed and that value returns to
         * mediumMargin. The other three padding values are passed back from the view's current
         * padding.
         */
        private void bindLocationIcon(ChatItem item) {
            if (locationView == null) {
                return;
            }

            String coords = extractCoords(item);
            boolean noCoords = coords.isEmpty();

            if (noCoords) {
                locationView.setImageDrawable(null);
                locationView.setVisibility(View.GONE);

                if (messageView != null) {
                    messageView.setPadding(mediumMargin,
                            messageView.getPaddingTop(),
                            messageView.getPaddingEnd(),
                            messageView.getPaddingBottom());
                }
            } else {
                locationView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_get_current_location,
                        R.color.no_msg_text_color));
                locationView.setVisibility(View.VISIBLE);

                if (messageView != null) {
                    messageView.setPadding(locationPaddingStart,
                            messageView.getPaddingTop(),
                            messageView.getPaddingEnd(),
                            messageView.getPaddingBottom());
                }
            }
        }

        /**
         * The text is set first, then the enabled state, the width cap and the long-click copy,
         * each driven by whether coordinates were found in this message.
         */
        private void bindMessageText(ChatItem item) {
            if (messageView == null) {
                return;
            }

            String coords = extractCoords(item);
            boolean coordsEmpty = coords.isEmpty();

            if (!coordsEmpty) {
                bindCoordsMessage(item);
            } else {
                resetMessageText(item);
            }

            setMessageEnabled(coords);
            applyMaxWidth();
            setLongClickCopy(item, coords);
        }

        /**
         * Formats item.date directly in the runtime's default zone, without the order time-zone
         * conversion that header dates go through.
         */
        private void bindTime(ChatItem item) {
            if (timeView == null) {
                return;
            }

            timeView.setText(timeFormat.format(item.date.getTime()));

            if (timeView.getVisibility() != View.VISIBLE) {
                timeView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Clears what a location binding may have left on a recycled view, namely the click
         * listener, underline and link color, then sets the message text and the text color for
         * the row's side.
         */
        private void resetMessageText(ChatItem item) {
            if (messageView == null) {
                return;
            }

            messageView.setOnClickListener(null);
            messageView.setText(item.getText());
            messageView.setPaintFlags(messageView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

            if (viewType == ChatItemType.CLIENT.ordinal()) {
                messageView.setTextColor(
                        androidx.core.content.ContextCompat.getColor(TaxophoneApplication.getApplication(),
                                R.color.accent_button_text_color));
            } else if (viewType == ChatItemType.DRIVER.ordinal()) {
                messageView.setTextColor(
                        androidx.core.content.ContextCompat.getColor(TaxophoneApplication.getApplication(),
                                R.color.primary_text_color));
            }
        }

        /**
         * Only client location messages are disabled; driver location messages stay enabled so
         * their tap reaches the click listener, and plain messages are enabled on both sides.
         */
        private void setMessageEnabled(String coords) {
            if (messageView != null) {
                boolean enabled = coords.isEmpty() || viewType == ChatItemType.DRIVER.ordinal();

                messageView.setEnabled(enabled);
            }
        }

        /**
         * Location messages get no copy action; plain messages copy their text on long press.
         */
        private void setLongClickCopy(ChatItem item, String coords) {
            if (messageView != null) {
                boolean coordsEmpty = coords.isEmpty();

                if (coordsEmpty) {
                    messageView.setOnLongClickListener(v -> copyMessage(item, v));
                } else {
                    messageView.setOnLongClickListener(null);
                }
            }
        }

        private void applyMaxWidth() {
            if (messageView != null) {
                messageView.setMaxWidth(maxBubbleWidth);

                if (messageView.getVisibility() != View.VISIBLE) {
                    messageView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Runs every binder on each row; those whose views are missing from this layout return at
         * once, so header rows only get their date while message rows get icon, text and time,
         * plus status on client rows.
         */
        public void bind(int itemPosition) {
            ChatItem item = items.get(itemPosition);

            if (item != null) {
                bindHeader(item);
                bindLocationIcon(item);
                bindMessageText(item);
                bindTime(item);
                bindStatus(item);
            }
        }
    }
}
