/*
 * Hosts a ChatView in history mode for one past order. The order and chat listener are set from
 * outside and applied on each onResume, which also makes the chat visible and reloads it. onPause
 * hides the chat again and onDestroy clears its subscriptions. When the host is
 * OrdersHistoryActivity, each resume also sets the chat title there.
 */
package ru.zenrenix.taxophone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.web.base.BaseInputFragment;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

public class OrderChatFragment
        extends BaseInputFragment {
    //region UI
    private ChatView chatView;
    //endregion

    private OrdersHistoryItem order;
    /**
     * May be null; it is handed to the chat view on every resume.
     */
    private ChatView.ChatListener chatListener;

    public void setChatListener(@Nullable ChatView.ChatListener listener) {
        chatListener = listener;
    }

    /**
     * Read only in onResume, so a new order takes effect on the next resume.
     */
    public void setOrder(OrdersHistoryItem order) {
        this.order = order;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_history_chat, container, false);
    }

    @Override
    public void onDestroy() {
        if (chatView != null) {
            chatView.clearSubscriptions();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The chat is hidden before the base pause runs, mirroring the VISIBLE state set on
        // resume.
        chatView.setDisplayState(OrderAccelerationListView.DisplayState.HIDDEN);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (chatView != null) {
            chatView.setListener(chatListener);
            chatView.setHistoryItem(order);

            chatView.setDisplayState(OrderAccelerationListView.DisplayState.VISIBLE);

            // Reloads on every resume so the history is fetched again after the screen returns.
            chatView.reload();
        }

        if (getActivity() instanceof OrdersHistoryActivity) {
            ((OrdersHistoryActivity) getActivity()).setChatTitle();
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chatView = view.findViewById(R.id.chat_view);
        // History mode is set once when the view is created; onResume then supplies the order.
        chatView.setWorkMode(ChatView.ChatWorkMode.HISTORY);
    }
}
