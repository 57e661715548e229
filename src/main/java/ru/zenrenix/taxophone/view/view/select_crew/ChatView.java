package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.dialogs.ChatMsgSendErrorDialog;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.order2.ChatRepository;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.adapters.ChatAdapter;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.order.model.MarkersDisplayType;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/**
 * Chat of one order: its messages, loaded from the server, in a list with day headers. In
 * HISTORY mode it shows the chat of a finished order (setHistoryItem); in STATE mode the chat of
 * the order being tracked, polled from the server, with a field to write to the driver. A message
 * with coordinates asks the listener to show the driver's location.
 */
public class ChatView extends BaseView implements ChatAdapter.ChatListener {

    public enum ChatWorkMode {
        STATE,
        HISTORY
    }

    public interface ChatListener {
        void onLoadingStarted();

        void onAttach();

        void onDetach();

        void onStateLoaded();

        void onMessagesShown();

        void onActionRequested(MarkersDisplayType action);
    }

    private final ChatRepository repository = new ChatRepository();
    /**
     * Cleared, not disposed, by clearSubscriptions, so later reloads can still add to it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private ChatAdapter adapter;
    private View inputPanel;
    private EditText messageInput;
    /**
     * Each load replaces this list, so a message added by sendTypedMessage stays shown only while
     * no new load arrives.
     */
    private List<ChatMessage> shownMessages = new ArrayList<>();
    private ChatMsgSendErrorDialog sendErrorDialog;

    private ChatWorkMode workMode;
    private OrderAccelerationListView.DisplayState displayState;
    private OrdersHistoryItem historyItem;
    private ChatListener listener;

    public ChatView(Context context) {
        super(context);
        initView();
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_view, this, true);
        RecyclerView recyclerView = findViewById(R.id.chat_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new ChatAdapter.ChatItemSpacingDecoration(getContext()));
        adapter = new ChatAdapter();
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        inputPanel = findViewById(R.id.chat_input_panel);
        messageInput = findViewById(R.id.chat_message_input);
        findViewById(R.id.chat_send_button).setOnClickListener(v -> sendTypedMessage());
    }

    /**
     * Call this before reload: while workMode is still null, reload takes the history path.
     */
    public void setWorkMode(ChatWorkMode workMode) {
        this.workMode = workMode;
        repository.setMode(workMode);
        adapter.setDisplayMode(workMode);
        // Only the chat of the order being tracked can be written to.
        inputPanel.setVisibility(workMode == ChatWorkMode.STATE ? VISIBLE : GONE);
    }

    public ChatWorkMode getWorkMode() {
        return workMode;
    }

    /**
     * HIDDEN hides the view, VISIBLE shows it.
     */
    public void setDisplayState(OrderAccelerationListView.DisplayState displayState) {
        this.displayState = displayState;
        // Any state other than VISIBLE, null included, hides the view.
        setVisibility(displayState == OrderAccelerationListView.DisplayState.VISIBLE ? VISIBLE : GONE);
    }

    public OrderAccelerationListView.DisplayState getDisplayState() {
        return displayState;
    }

    public void setHistoryItem(OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;
    }

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the order's messages again; without an order nothing is loaded.
     */
    public void reload() {
        // STATE mode ignores historyItem and follows the order held by OrderManager.
        if (workMode == ChatWorkMode.STATE) {
            followOrderChat();
            return;
        }
        if (historyItem == null) {
            return;
        }
        // Clearing drops any earlier load, so an older response cannot overwrite this one. It also
        // drops pending sends and read reports held in the same container.
        clearSubscriptions();
        if (listener != null) {
            listener.onLoadingStarted();
        }
        // The id is taken now, so a later setHistoryItem does not change this request.
        final long orderId = historyItem.getOrderId();
        // The load runs on the io scheduler, and results reach the adapter on the main thread.
        disposables.add(Single.fromCallable(() -> repository.loadMessages(
                        AuthRepository.getInstance().getPhone(),
                        VtmGroupManager.getInstance().getToken(),
                        orderId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMessagesLoaded, this::onLoadError));
    }

    /**
     * The chat of the order being tracked: OrderManager polls its messages from the server.
     */
    private void followOrderChat() {
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return;
        }
        clearSubscriptions();
        OrderManager.getInstance().setChatListener(ChatWorkMode.STATE);
        if (listener != null) {
            listener.onLoadingStarted();
        }
        // Each emission replaces the shown list through onMessagesLoaded.
        disposables.add(OrderManager.getInstance().pollChatMessages(order.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMessagesLoaded, this::onLoadError));
    }

    /**
     * The send button: the typed text, trimmed, goes to the driver and shows at once as sending;
     * nothing is sent when only blanks were typed.
     */
    private void sendTypedMessage() {
        String text = messageInput.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // The field is cleared first, so a second tap on send finds it empty and sends nothing.
        messageInput.setText(null);
        ChatMessage message = new ChatMessage(text);
        message.setSenderType(ChatMessage.SenderType.CLIENT);
        message.setReceiverType(ChatMessage.SenderType.DRIVER);
        // The message is added before sendMessage, so its first showMessages already includes it.
        shownMessages.add(message);
        sendMessage(message);
    }

    private void sendMessage(ChatMessage message) {
        // SENDING is set on every try, including a repeat from the error dialog.
        message.setStatus(ChatMessage.Status.SENDING);
        showMessages();
        disposables.add(OrderManager.getInstance().sendChatMessageRx(message)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sent -> onMessageSent(message, sent), error -> {
                    Logger.getInstance().logException(error);
                    onMessageSent(message, false);
                }));
    }

    /**
     * A message the server did not take is marked as failed, and the user is offered to send it
     * again.
     */
    private void onMessageSent(ChatMessage message, boolean sent) {
        message.setStatus(sent ? ChatMessage.Status.DELIVERED : ChatMessage.Status.ERROR);
        showMessages();
        // Only an AppCompatActivity context can host the dialog. While one dialog is active,
        // further failures only show ERROR on their messages.
        if (!sent && getContext() instanceof AppCompatActivity
                && (sendErrorDialog == null || !sendErrorDialog.isActive())) {
            sendErrorDialog = new ChatMsgSendErrorDialog();
            sendErrorDialog.setListener(new ChatMsgSendErrorDialog.Listener() {
                @Override
                public void onRepeatRequested() {
                    // The same object is sent again, so its list entry changes state instead of
                    // being duplicated.
                    sendMessage(message);
                }

                @Override
                public void onCancelRequested() {
                }
            });
            sendErrorDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(),
                    "CHAT_MSG_SEND_ERROR_DIALOG_TAG");
        }
    }

    private void showMessages() {
        adapter.setMessages(shownMessages);
        adapter.refresh();
    }

    public void clearSubscriptions() {
        disposables.clear();
    }

    private void onMessagesLoaded(List<ChatMessage> messages) {
        // A copy, as the repository goes on merging into its own list.
        shownMessages = new ArrayList<>(messages);
        showMessages();
        // On success both callbacks fire, with onStateLoaded first.
        if (listener != null) {
            listener.onStateLoaded();
            listener.onMessagesShown();
        }
        if (workMode == ChatWorkMode.STATE) {
            markDriverMessageRead(messages);
        }
    }

    /**
     * The newest message from the driver, now shown, is stored as the last read one and reported
     * to the server as read; one already stored is not reported again.
     */
    private void markDriverMessageRead(List<ChatMessage> messages) {
        // The list is read from its end; only the last driver message is checked, then the method
        // returns.
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage message = messages.get(i);
            if (message.getSenderType() == ChatMessage.SenderType.DRIVER) {
                // Only a driver message id above getCrewTimeLeft() is stored and reported, so ids
                // must grow with newer messages.
                if (message.getId() > OrderManager.getInstance().getCrewTimeLeft()) {
                    OrderManager.getInstance().updateOrderTime(message.getId());
                    disposables.add(OrderManager.getInstance().fetchRemainingTimeRx(message.getId())
                            .subscribeOn(Schedulers.io())
                            .subscribe(readId -> { }, Logger.getInstance()::logException));
                }
                return;
            }
        }
    }

    private void onLoadError(Throwable error) {
        Logger.getInstance().logException(error);
        if (listener != null) {
            // onStateLoaded also fires on error, so a listener that got onLoadingStarted is not
            // left waiting; onMessagesShown does not fire.
            listener.onStateLoaded();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.onAttach();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Subscriptions are dropped before onDetach, so no load result reaches a detached view.
        // Reattaching does not reload; reload must be called again.
        clearSubscriptions();
        if (listener != null) {
            listener.onDetach();
        }
        super.onDetachedFromWindow();
    }

    //region ChatAdapter.ChatListener

    @Override
    public void onVisibleMessageChanged(long lastVisibleMessageId) {
        // A finished order's chat keeps no read position.
    }

    @Override
    public void onCoordsClicked(long messageId) {
        if (listener != null) {
            // The message id is not used: any coordinates click asks for the driver location.
            listener.onActionRequested(MarkersDisplayType.DRIVER_LOCATION);
        }
    }

    //endregion
}
