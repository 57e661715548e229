/*
 * Turns push data maps, whether remote or built locally, into Android system notifications.
 * handleMessage and sendLocal both feed postNotification, which hops onto the main thread.
 * showNotification then builds the notification, posts it under an id derived from the message
 * type and vibrates. The map's "type" key drives the channel, title, text key, notification id and
 * tap intent, and a message without its text key is dropped silently. A finished orderState also
 * triggers a client refresh before anything is shown.
 */
package ru.zenrenix.taxophone.core.push.internal.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;

public class NotificationBuilder {
    /**
     * Returns null when getMessage finds no text, which makes showNotification skip both posting
     * and vibrating.
     */
    private Notification buildNotification(final Context context, final Map<String, String> data) {
        final String body = getMessage(data);
        if (body != null) {
            // From Android O on, the sound comes from the channel created here; older releases
            // take it from the builder itself.
            NotificationCompat.Builder notificationBuilder_ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new NotificationCompat.Builder(context, createChannel(context, data)) :
                    new NotificationCompat.Builder(context).setSound(getSoundUri(context));

            BitmapDrawable iconDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_launcher);
            notificationBuilder_.setLargeIcon(iconDrawable != null ? iconDrawable.getBitmap() : null);

            notificationBuilder_.setContentTitle(getTitle(context, data));
            notificationBuilder_.setContentText(body);
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(body);
            notificationBuilder_.setStyle(bigStyle);

            // Tapping opens PushActivity carrying a copy of the data.
            notificationBuilder_.setContentIntent(createPendingIntent(context, data));

            notificationBuilder_.setVisibility(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder_.setAutoCancel(true);

            // Lollipop and later get the separate small notification icon; earlier releases reuse
            // the launcher icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder_.setSmallIcon(R.drawable.ic_notification_small);
            } else {
                notificationBuilder_.setSmallIcon(R.drawable.ic_launcher);
            }

            return notificationBuilder_.build();
        }

        return null;
    }

    /**
     * Order states and client order messages share id 0, network state uses 1 and chat uses 2, so
     * a new message of these kinds replaces the one already shown. Any other type gets a fresh id
     * from IdCounter, and those notifications stack.
     */
    private static int getNotificationId(Map<String, String> map) {
        int notificationId;
        final String type = map.get("type");
        if (type != null && (type.equals("orderState") || type.equals("client_order_message"))) {
            notificationId = 0;
        } else if (type != null && type.equals("networkState")) {
            notificationId = 1;
        } else if (type != null && type.equals("chat_message")) {
            notificationId = 2;
        } else {
            notificationId = IdCounter.next();
        }
        return notificationId;
    }

    /**
     * Masks the clock to its low 28 bits, giving a non-negative int that changes every
     * millisecond.
     */
    private static int nextRequestCode() {
        return (int) (System.currentTimeMillis() & 0xfffffff);
    }

    private static class IdCounter {
        /**
         * incrementAndGet starts from 3, so the first id handed out is 4 and counter ids stay
         * clear of the fixed ids 0 to 2.
         */
        private static final AtomicInteger counter = new AtomicInteger(3);

        private static int next() {
            return counter.incrementAndGet();
        }
    }

    private boolean isChatMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "chat_message");
    }

    private boolean isClientOrderMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_order_message");
    }

    private boolean isClientNews(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_news");
    }

    /**
     * Client order messages and news carry their text under "body"; everything else, including
     * local pushes, carries it under "msg".
     */
    private String getMessage(Map<String, String> data) {
        String body;
        if ((isClientOrderMessage(data) || (!isChatMessage(data) && isClientNews(data)))) {
            body = data.get("body");
        } else {
            body = data.get("msg");
        }

        return body;
    }

    /**
     * Only reached on Android O and later. client_news and referralCode go to the news channel,
     * chat_message goes to the chat channel, and any other or missing type goes to the orders
     * channel. Creating a channel whose id already exists leaves its sound and importance as first
     * set, so changing them here affects only new installs.
     */
    private String createChannel(Context context, Map<String, String> data) {
        final String orderChannelId = "ORDER_CHANNEL_ID";
        final String newsChannelId = "NEWS_CHANNEL_ID";
        final String chatChannelId = "CHAT_CHANNEL_ID";
        String name;
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        String description;

        String channelId;
        String type = data.get("type");
        if (type != null) {
            switch (type) {
                case "client_news":
                case "referralCode": {
                    channelId = newsChannelId;
                    name = context.getString(R.string.push_provider_channel_name_news);
                    description = context.getString(R.string.push_provider_channel_desc_news);
                    break;
                }
                case "chat_message": {
                    channelId = chatChannelId;
                    name = context.getString(R.string.push_provider_channel_name_chat);
                    description = context.getString(R.string.push_provider_channel_desc_chat);
                    break;
                }
                case "orderState":
                case "needAuth":
                case "networkState":
                default: {
                    channelId = orderChannelId;
                    name = context.getString(R.string.push_provider_channel_name_orders);
                    description = context.getString(R.string.push_provider_channel_desc_orders);
                    break;
                }
            }
        } else {
            channelId = orderChannelId;
            name = context.getString(R.string.push_provider_channel_name_orders);
            description = context.getString(R.string.push_provider_channel_desc_orders);
        }

        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        channel.setSound(getSoundUri(context), audioAttributes);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        return channelId;
    }

    /**
     * News taps get a clock-based request code, so each news notification keeps its own intent.
     * Other types share code 0, and FLAG_CANCEL_CURRENT replaces the earlier intent, so an older
     * order or chat notification opens with the latest data.
     */
    private PendingIntent createPendingIntent(Context appContext, Map<String, String> data) {
        Intent intent = new Intent(appContext, PushActivity.class);
        intent.putExtra("ru.zenrenix.taxophone.push_extra", new HashMap<>(data));
        int requestCode;
        if ("client_news".equals(data.get("type"))) {
            requestCode = nextRequestCode();
        } else {
            requestCode = 0;
        }
        return PendingIntent.getActivity(appContext, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Uses a raw resource named push_sound, as an android.resource URI, if the package has one.
     * getIdentifier returns 0 when it is absent, and the default notification sound is used
     * instead.
     */
    private Uri getSoundUri(Context context) {
        Resources res = context.getResources();
        final int id = res.getIdentifier("push_sound", "raw", context.getPackageName());
        Uri soundUri;
        if (id != 0) {
            soundUri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(res.getResourcePackageName(id))
                    .appendPath(res.getResourceTypeName(id))
                    .appendPath(res.getResourceEntryName(id))
                    .build();
        } else {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        return soundUri;
    }

    /**
     * A client order message falls back to the app name when its msg is empty; news returns msg as
     * is, even when null; chat uses a fixed title.
     */
    private String getTitle(Context context, Map<String, String> data) {
        if (isClientOrderMessage(data)) {
            String title = data.get("msg");
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        } else if (isClientNews(data)) {
            return data.get("msg");
        } else if (isChatMessage(data)) {
            return context.getString(R.string.chat_msg_push_title);
        }

        return context.getString(R.string.app_name);
    }

    private void showNotification(Context context, Map data) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotification(context, data);
        if (notification != null && mNotificationManager != null) {
            // Vibrates for one second, and only after a notification was actually posted.
            mNotificationManager.notify(getNotificationId(data), notification);

            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(1000L);
            }
        }
    }

    private void postNotification(final Map<String, String> data) {
        final Context appContext = TaxophoneApplication.instance();
        // Posting through the main looper lets FCM callbacks on background threads reach the
        // notification code; the work runs later, not before this method returns.
        Handler handler = new Handler(appContext.getMainLooper());
        handler.post(() -> showNotification(appContext, data));
    }

    private void handleOrderFinished(Map<String, String> data) {
        String type = data.get("type");
        String state = data.get("state");
        // The refresh runs synchronously, before the notification is queued.
        if ("orderState".equals(type) && "finished".equals(state)) {
            ClientManager.getInstance().refreshClients();
        }
    }

    void cancelAll() {
        NotificationManager mNotificationManager = (NotificationManager) TaxophoneApplication.instance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
        }
    }

    void handleMessage(RemoteMessage remoteMessage) {
        handleOrderFinished(remoteMessage.getData());
        postNotification(remoteMessage.getData());
    }

    /**
     * The type comes from the caller and the text goes under "msg", so a local push typed
     * client_news or client_order_message finds no "body" and is not shown.
     */
    void sendLocal(String from, String body) {
        Map<String, String> data = new HashMap<>();

        data.put("type", from);
        data.put("msg", body);

        postNotification(data);
    }
}
