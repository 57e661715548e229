package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order2.ChatRepository;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.adapters.ChatAdapter;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.order.model.MarkersDisplayType;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/**
 * Chat of one order: its messages, loaded from the server, in a list with day headers. In
 * HISTORY mode it shows the chat of a finished order (setHistoryItem); a message with coordinates
 * asks the listener to show the driver's location.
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
    private final CompositeDisposable disposables = new CompositeDisposable();

    private ChatAdapter adapter;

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
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new ChatAdapter.ChatItemSpacingDecoration(getContext()));
        adapter = new ChatAdapter();
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setWorkMode(ChatWorkMode workMode) {
        this.workMode = workMode;
        repository.setMode(workMode);
        adapter.setDisplayMode(workMode);
    }

    public ChatWorkMode getWorkMode() {
        return workMode;
    }

    /**
     * HIDDEN hides the view, VISIBLE shows it.
     */
    public void setDisplayState(OrderAccelerationListView.DisplayState displayState) {
        this.displayState = displayState;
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
        if (historyItem == null) {
            return;
        }
        clearSubscriptions();
        if (listener != null) {
            listener.onLoadingStarted();
        }
        final long orderId = historyItem.getOrderId();
        disposables.add(Single.fromCallable(() -> repository.loadMessages(
                        AuthRepository.getInstance().getPhone(),
                        VtmGroupManager.getInstance().getToken(),
                        orderId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMessagesLoaded, this::onLoadError));
    }

    public void clearSubscriptions() {
        disposables.clear();
    }

    private void onMessagesLoaded(List<ChatMessage> messages) {
        adapter.setMessages(messages);
        adapter.refresh();
        if (listener != null) {
            listener.onStateLoaded();
            listener.onMessagesShown();
        }
    }

    private void onLoadError(Throwable error) {
        Logger.getInstance().logException(error);
        if (listener != null) {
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
            listener.onActionRequested(MarkersDisplayType.DRIVER_LOCATION);
        }
    }

    //endregion
}
