/*
 * Keeps one chat's message list in memory and loads it page by page from the server, merging each
 * page according to the current mode. loadMessages sends the cursors, sorts the page by id, merges
 * it, sets read or delivered status, then moves the cursors for the next call. setMode should be
 * set before loading, because merging and cursors depend on it. Per-order, per-driver markers live
 * in AppPreferences under keys built by buildPrefKey. sendMessage posts text, and markMessageRead
 * reports a read id while skipping ids not above the last one sent.
 */
package ru.zenrenix.taxophone.order2;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.preferences.AppPreferences;
import ru.zenrenix.taxophone.settings.cache.SettingsManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

public class ChatRepository {
    public static final Long NO_MESSAGE_ID = 0L;
    public static final Long TIMEOUT_MS = 5000L;
    /**
     * The list is kept in ascending id order; updateCursors reads its first and last entries as
     * the oldest and newest.
     */
    List<ChatMessage> messages;
    private Long afterId;
    private Long beforeId;
    private ChatView.ChatWorkMode mode;
    /**
     * Highest message id reported as read by this instance, starting at 0.
     */
    private long lastSentId;

    /**
     * An empty or null page returns the current list, or a fresh empty list that is not stored.
     * The first non-empty page becomes the list itself. In STATE mode, unseen messages are
     * appended at the end. In HISTORY mode, they are placed before the existing ones. With any
     * other mode, including null, the page is dropped. "Unseen" is judged by ChatMessage.equals.
     */
    private List<ChatMessage> mergeMessages(List<ChatMessage> loadedMessages) {
        if (loadedMessages == null || loadedMessages.isEmpty()) {
            return messages == null ? new ArrayList() : messages;
        }
        if (messages == null || messages.isEmpty()) {
            messages = loadedMessages;
            return loadedMessages;
        }
        if (mode == ChatView.ChatWorkMode.STATE) {
            for (ChatMessage loadedMessage : loadedMessages) {
                if (loadedMessage != null && !messages.contains(loadedMessage)) {
                    messages.add(loadedMessage);
                }
            }
        } else if (mode == ChatView.ChatWorkMode.HISTORY) {
            List<ChatMessage> newMessagesList = new ArrayList();
            for (ChatMessage loadedMessage : loadedMessages) {
                if (loadedMessage != null && !messages.contains(loadedMessage)) {
                    newMessagesList.add(loadedMessage);
                }
            }
            newMessagesList.addAll(messages);
            messages = newMessagesList;
        }
        return messages;
    }

    /**
     * Sorts messages in ascending id order; equal ids compare as 0.
     */
    private Comparator<ChatMessage> messageComparator() {
        return (chatMessage1, chatMessage2) -> {
            long firstSeq = chatMessage1.getId();
            long secondSeq = chatMessage2.getId();
            return firstSeq < secondSeq ? -1 : firstSeq == secondSeq ? 0 : 1;
        };
    }

    private JsonObject buildReadObject(long orderId, long id) {
        if (orderId > 0 && id > 0) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("order_id", orderId);
            jsonObject.addProperty("message_id", id);
            return jsonObject;
        }
        return null;
    }

    private JsonObject buildMessageObject(ChatMessage message, long orderId) {
        if (message == null || orderId <= 0) {
            return null;
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("order_id", orderId);
        jsonObject.addProperty("text", message.getText());
        return jsonObject;
    }

    /**
     * Joins prefix, order id and vtm key, for example order 42 and key "a" give
     * "last_read_chat_message42a". An empty key, from a blank vtm key or an order id of 0 or less,
     * makes the getters return 0 or false and the save and clear methods do nothing.
     */
    private String buildPrefKey(long orderId, String vtmKey, String prefKey) {
        if (vtmKey == null || vtmKey.isEmpty() || orderId <= 0) {
            return "";
        }
        return prefKey + orderId + vtmKey;
    }

    // Nothing loaded yet in state mode: request without a page size limit
    private boolean isEmptyState() {
        return mode == ChatView.ChatWorkMode.STATE && (messages == null || messages.isEmpty());
    }

    /**
     * The threshold comes from OrderManager.getRouteId(). With a threshold of 7, messages 5 and 7
     * become READ and message 9 becomes DELIVERED. A threshold of 0 or less marks every message
     * DELIVERED.
     */
    private void applyStatuses(List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        long deliveredChatMessageId = OrderManager.getInstance().getRouteId();
        for (ChatMessage chatMessage : messages) {
            if (chatMessage != null) {
                chatMessage.setStatus(deliveredChatMessageId > 0 && chatMessage.getId() <= deliveredChatMessageId ? ChatMessage.Status.READ : ChatMessage.Status.DELIVERED);
            }
        }
    }

    // Moves the paging cursor: newest id in state mode, oldest id in history mode
    private void updateCursors() {
        if (messages == null || messages.isEmpty() || mode == null) {
            beforeId = null;
            afterId = null;
            return;
        }
        // Assumes the list is sorted, so index 0 holds the smallest id and the last index the
        // largest.
        ChatMessage min = messages.get(0);
        ChatMessage max = messages.get(messages.size() - 1);
        if (mode == ChatView.ChatWorkMode.STATE && max != null) {
            afterId = max.getId();
            beforeId = null;
        } else if (mode == ChatView.ChatWorkMode.HISTORY && min != null) {
            beforeId = min.getId();
            afterId = null;
        }
    }

    public boolean isClientDriverChatEnabled() {
        return SettingsManager.getInstance().getBoolean("use_client_driver_chat");
    }

    public List<ChatMessage> loadMessages(String authToken, String vtmKey, long orderId) throws JsonParseException, IllegalStateException, IOException {
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }
        if (orderId <= 0) {
            throw new IllegalStateException("invalid order id error");
        }
        // The first load in STATE mode sends no page size; every other call asks for 100 messages
        // after or before the current cursor.
        Integer pageSize = isEmptyState() ? null : Integer.valueOf(100);
        Response<JsonObject> response = TaxophoneApiClient.getInstance().getChatMessages(authToken, vtmKey, orderId, pageSize, afterId, beforeId, Boolean.TRUE);
        if (response != null && response.body() != null) {
            JsonObject result = response.body();
            int resultCode = result.get("code").getAsInt();
            if (resultCode == 0) {
                try {
                    JsonArray messagesArray = result.get("data").getAsJsonObject().get("messages").getAsJsonArray();
                    List<ChatMessage> newMessages = new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create().fromJson(messagesArray, new TypeToken<ArrayList<ChatMessage>>() {
                    }.getType());
                    // Sorting before the merge keeps the appended or prepended block in id order,
                    // which the cursor update depends on.
                    Collections.sort(newMessages, messageComparator());
                    List<ChatMessage> messages = mergeMessages(newMessages);
                    applyStatuses(messages);
                    updateCursors();
                    return messages;
                } catch (JsonSyntaxException ex) {
                    Logger.getInstance().logException(ex);
                    // A malformed message array keeps the cached messages instead of failing.
                    return mergeMessages(null);
                }
            } else if (resultCode == 104) {
                throw new IOException("order not found");
            } else if (resultCode == 129) {
                throw new IOException("chat not allowed");
            }
        }
        // A missing response or body also returns the cached list unchanged.
        return mergeMessages(null);
    }

    /**
     * Fixed value; loadMessages sets its own page size in the request.
     */
    public int getPageSize() {
        return 90;
    }

    /**
     * Returns 0 when no key can be built; what AppPreferences.getLong2 returns for a key never
     * saved depends on that helper.
     */
    public long getFirstVisibleMessageId(long orderId, String driverKey) {
        String key = buildPrefKey(orderId, driverKey, "first_visible_chat_message");
        return !key.isEmpty() ? AppPreferences.getLong2(key) : 0L;
    }

    public long getLastReadMessageId(long orderId, String driverKey) {
        String key = buildPrefKey(orderId, driverKey, "last_read_chat_message");
        return !key.isEmpty() ? AppPreferences.getLong2(key) : 0L;
    }

    public boolean isLastReadSent(long orderId, String driverKey) {
        String key = buildPrefKey(orderId, driverKey, "last_read_chat_message_send");
        return !key.isEmpty() && AppPreferences.getBooleanOrDefault(key, false);
    }

    public void clearFirstVisibleMessage(long orderId, String driverKey) {
        String key = buildPrefKey(orderId, driverKey, "first_visible_chat_message");
        if (!key.isEmpty()) {
            AppPreferences.remove(key);
        }
    }

    public void clearLastReadMessage(long orderId, String driverKey) {
        String key = buildPrefKey(orderId, driverKey, "last_read_chat_message");
        if (!key.isEmpty()) {
            AppPreferences.remove(key);
        }
    }

    public void clearLastReadSent(long orderId, String driverKey) {
        String key = buildPrefKey(orderId, driverKey, "last_read_chat_message_send");
        if (!key.isEmpty()) {
            AppPreferences.remove(key);
        }
    }

    public void saveFirstVisibleMessage(long messageId, long orderId, String driverKey) {
        String key = buildPrefKey(orderId, driverKey, "first_visible_chat_message");
        if (!key.isEmpty()) {
            AppPreferences.putLong(key, messageId);
        }
    }

    public void saveLastReadMessage(long messageId, long orderId, String driverKey) {
        String key = buildPrefKey(orderId, driverKey, "last_read_chat_message");
        if (!key.isEmpty()) {
            AppPreferences.putLong(key, messageId);
        }
    }

    /**
     * Checks arguments in order: order id, message, token, then driver key. The first problem
     * throws IllegalStateException before any request is made. The driver key is sent as the vtm
     * key.
     */
    public boolean sendMessage(String authToken, String driverKey, ChatMessage message, long orderId) throws JsonParseException, IllegalStateException, IOException {
        if (orderId <= 0) {
            throw new IllegalStateException("order not found");
        }
        if (message == null) {
            throw new IllegalStateException("message empty error");
        }
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }
        if (driverKey == null || driverKey.isEmpty()) {
            throw new IllegalStateException("vtm key empty error");
        }
        JsonObject messageObject = buildMessageObject(message, orderId);
        if (messageObject == null) {
            throw new IllegalStateException("message param empty error");
        }
        Response<JsonObject> response = TaxophoneApiClient.getInstance().sendChatMessage(authToken, driverKey, messageObject);
        if (response != null && response.body() != null) {
            JsonObject result = response.body();
            int resultCode = result.get("code").getAsInt();
            if (resultCode == 0) {
                // Success means code 0 and a positive message id; codes 104, 106, 110 and 129
                // throw, and any other code or a missing body returns false.
                return result.get("data").getAsJsonObject().get("message_id").getAsInt() > 0;
            } else if (resultCode == 104) {
                throw new IOException("order not found");
            } else {
                if (resultCode == 106) {
                    throw new IOException("crew not exists");
                } else if (resultCode == 110) {
                    throw new IOException("client not exists");
                } else if (resultCode == 129) {
                    throw new IOException("chat not allowed");
                }
            }
        }
        return false;
    }

    public long markMessageRead(String authToken, String driverKey, long orderId, long messageId) throws JsonParseException, IllegalStateException {
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }
        if (driverKey == null || driverKey.isEmpty()) {
            throw new IllegalStateException("vtm key empty error");
        }
        if (orderId <= 0) {
            throw new IllegalStateException("order not found");
        }
        if (messageId <= 0) {
            throw new IllegalStateException("message not found");
        }
        JsonObject messageObject = buildReadObject(orderId, messageId);
        if (messageObject == null) {
            throw new IllegalStateException("message param empty error");
        }
        // Avoids repeat requests: if lastSentId is 20, a call for message 18 or 20 returns 20
        // without contacting the server.
        if (messageId <= this.lastSentId) {
            return this.lastSentId;
        }
        Response<JsonObject> response = TaxophoneApiClient.getInstance().setMessageRead(authToken, driverKey, messageObject);
        if (response != null && response.body() != null) {
            JsonObject result = response.body();
            int resultCode = result.get("code").getAsInt();
            // Updated whenever a body arrives, whatever the code, so a non-zero code returns 0 but
            // the same id will not be sent again.
            this.lastSentId = messageId;
            if (resultCode == 0) {
                return messageId;
            }
        }
        return 0L;
    }

    public void saveLastReadSent(long orderId, String driverKey, boolean isSend) {
        String key = buildPrefKey(orderId, driverKey, "last_read_chat_message_send");
        if (!key.isEmpty()) {
            AppPreferences.putBoolean(key, isSend);
        }
    }

    /**
     * Changing mode affects how the next page is merged and which cursor updateCursors sets.
     */
    public void setMode(ChatView.ChatWorkMode mode) {
        this.mode = mode;
    }
}
