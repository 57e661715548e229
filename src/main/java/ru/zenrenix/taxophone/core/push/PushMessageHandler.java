package ru.zenrenix.taxophone.core.push;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.news.NewsManager;
import ru.zenrenix.taxophone.news2.NewsItem;
import ru.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmTokenRegistrar;
import ru.zenrenix.taxophone.core.push.internal.OrderMatcher;
import ru.zenrenix.taxophone.core.push.internal.PushSettings;
import ru.zenrenix.taxophone.core.push.internal.notification.PushDispatcher;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/**
 * Singleton that holds the data of the last received push and answers questions about it. Every
 * check reads the map passed to setData and the type from setOrderType, so both must be set before
 * querying.
 */
public class PushMessageHandler {
    private static PushMessageHandler instance;

    private Map<String, String> data;
    private boolean notificationsEnabled;
    private String orderType;

    private boolean fromPush;

    private FcmTokenRegistrar fcmTokenHolder = new FcmTokenRegistrar();
    private PushDispatcher dispatcher = new PushDispatcher();

    private PushMessageHandler() {
    }

    public static PushMessageHandler getInstance() {
        if (instance == null) {
            synchronized (PushMessageHandler.class) {
                if (instance == null) {
                    instance = new PushMessageHandler();
                }
            }
        }

        return instance;
    }

    /**
     * Проверка является ли текущий заказ серверной сборкой.
     */
    private boolean isSameOrderBundle() {
        // Only called through isActiveOrder, which has already checked that data is non-null.
        return OrderMatcher.isSameOrder(data.get("order_bundle_id"), data.get("order_id"));
    }

    /**
     * Проверка является ли заказ активным.
     */
    private boolean isActiveOrder() {
        String orderBundleId = data != null ? data.get("order_bundle_id") : null;
        // Active means a bundle id is present, is not the literal "0", and the order is not
        // matched as part of that bundle.
        return orderBundleId != null && !orderBundleId.equals("0") && !isSameOrderBundle();
    }

    /**
     * Проверка завершен ли текущий заказ.
     */
    private boolean isOrderFinished() {
        if (data == null) return false;
        String orderState = data.get("state");
        return orderState != null && orderState.equals("finished");
    }

    /**
     * @return включены ли нотификации в настройках.
     */
    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    /**
     * Отмена всех push-ей.
     */
    public void cancelNotifications() {
        dispatcher.cancelAll();
    }

    public String getOrderBundleId() {
        // Returns the bundle id only for "orderState" pushes. For any other type it returns null
        // even if the key is present.
        return "orderState".equals(orderType) && data != null ? data.get("order_bundle_id") : null;
    }

    /**
     * @return - данные для хранения пуша.
     */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * @return - id заказа (в сборке).
     */
    public String getOrderId() {
        String orderId = null;
        if ("orderState".equals(orderType) ||
                "chat_message".equals(orderType) ||
                "client_order_message".equals(orderType)) {
            orderId = data != null ? data.get("order_id") : null;
        }
        return orderId;
    }

    /**
     * @return - включены ли push-уведомления.
     */
    public boolean isLocalPush() {
        return PushSettings.isEnabled();
    }

    /**
     * @return - значение vtm_key из данных пуша.
     */
    public String getVtmKey() {
        return data != null ? data.get("vtm_key") : null;
    }

    /**
     * @return - Признак загрузки приложения через пуш.
     */
    public boolean isFromPush() {
        return fromPush;
    }

    /**
     * @return - is in push data order type is chat message
     */
    public boolean isChatMessage() {
        return data != null && "chat_message".equals(orderType);
    }

    /**
     * @return - задан ли в пуше vtm_key, отличный от текущего.
     */
    public boolean checkVtmKey() {
        // The push counts only when it carries a non-empty vtm_key that differs from the checked
        // group. Otherwise notifications are switched off as a side effect.
        String retained = data != null ? data.get("vtm_key") : null;
        String current = VtmGroupManager.getInstance().getCheckedGroupName();

        boolean ok = !TextUtils.isEmpty(retained) && !retained.equals(current);
        if (!ok) {
            setNotificationsEnabled(false);
        }

        return ok;
    }

    /**
     * @return нужно ли произвести авторизацию клиента.
     */
    public boolean isNeedAuth() {
        return "needAuth".equals(orderType);
    }

    /**
     * @return является ли пуш статусом заказа.
     */
    public boolean isOrderState() {
        // Requires both the type and an active bundle, so an "orderState" push without a bundle
        // id, or with bundle id "0", returns false here.
        return "orderState".equals(orderType) && isActiveOrder();
    }

    /**
     * @return является ли пуш новостью и можно ли ее обработать.
     */
    public boolean handleClientNews() {
        if ("client_news".equals(orderType)) {
            // True only when a NewsItem could be built from the data. In that case it is saved and
            // becomes the current news before returning.
            NewsItem newsItem = data != null ? NewsManager.getInstance().createNewsFromMap(data) : null;
            if (newsItem != null) {
                NewsManager.getInstance().saveNews(newsItem);
                NewsManager.getInstance().setCurrentIdentity(newsItem.getId(), newsItem.getLink());
            }
            return newsItem != null;
        }
        return false;
    }

    /**
     * @return - это сообщение по заказу, обработанное или нет.
     */
    public boolean isOrderMessage() {
        if ("orderState".equals(orderType) || "client_order_message".equals(orderType) || "chat_message".equals(orderType)) {
            String orderId = data != null ? data.get("order_id") : null;
            // Needs an order id, a state other than "finished", and no active bundle. This makes
            // it the complement of isOrderState for unbundled orders.
            return orderId != null && !isOrderFinished() && !isActiveOrder();
        }

        return false;
    }

    /**
     * @return - это нотификация с реферальный кодом, обработанная или нет.
     */
    public boolean handleReferralCode() {
        if ("referralCode".equals(orderType)) {
            String referralCode = data != null ? data.get("referral_code") : null;

            if (referralCode != null) {
                // The referral code is stored as the session token, and tracking is enabled only
                // when the code is present.
                IntegrationManager.getInstance().setSessionToken(referralCode);
                IntegrationManager.getInstance().setTrackingEnabled(true);
            }

            return referralCode != null;
        }

        return false;
    }

    /**
     * Cброс текущего "push" токена.
     */
    public void clearFcmToken() {
        // Delegates to registerToken(). Any clearing of the token happens inside the registrar.
        fcmTokenHolder.registerToken();
    }

    /**
     * Отсылает системную локальную нотификацию.
     *
     * @param from       тип уведомления
     * @param body       тело сообщения
     */
    public void sendLocalPush(String from, String body) {
        dispatcher.showLocal(from, body);
    }

    /**
     * Отсылает системную нотификацию.
     */
    public void sendPush(RemoteMessage remoteMessage) {
        dispatcher.show(remoteMessage);
    }

    public void setFromPush(boolean fromPush) {
        this.fromPush = fromPush;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    /**
     * A new payload always resets fromPush. Callers that need the flag must call setFromPush after
     * setData.
     */
    public void setData(Map<String, String> data) {
        this.data = data;
        this.fromPush = false;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    /**
     * Sets the order id of the push data; null removes it, so the same push is not handled twice.
     */
    public void setOrderId(String orderId) {
        putData("order_id", orderId);
    }

    /**
     * Sets the order bundle id of the push data; null removes it.
     */
    public void setBundleId(String bundleId) {
        putData("order_bundle_id", bundleId);
    }

    private void putData(String key, String value) {
        if (data == null) {
            return;
        }
        if (value == null) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
    }

    /**
     * Forgets the last push (its data, type and origin), e.g. when the caches are cleared.
     */
    public void reset() {
        data = null;
        orderType = null;
        fromPush = false;
    }

    public void setPushEnabled(boolean enable) {
        PushSettings.setEnabled(enable);
    }
}
