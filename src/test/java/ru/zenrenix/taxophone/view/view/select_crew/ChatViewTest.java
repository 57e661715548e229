/*
 * Opens SelectCrewActivity through launchWithChat from a host activity and drives the ChatView at
 * the top of its main container. It covers blank and real sends, a retry after a refused send,
 * server messages put into ChatAdapter, and the newest driver message being stored and reported as
 * read. RxJava's io scheduler is swapped for trampoline so background work runs inline. Assembly
 * hooks replace chosen streams with fixed ones. tearDown undoes the hooks and clears the shared
 * order selection and group info, so these singletons start empty in the next test.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Flowable;
import io.reactivex.internal.operators.flowable.FlowableMap;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.storage.AuthPrefs;
import ru.zenrenix.taxophone.preferences.AppPreferences;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderStore;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;
import ru.zenrenix.taxophone.view.adapters.ChatAdapter;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.time.LoadedServerTime;

/** Chat with the driver: the chat opened by a chat push, sending a typed message, the messages shown, marking read. */
@RunWith(RobolectricTestRunner.class)
public class ChatViewTest {

    @After
    public void tearDown() {
        // The reset also removes the assembly hooks and the error handler that the tests install.
        RxJavaPlugins.reset();
        OrderStore.getInstance().clearSelection();
        VtmGroupManager.getInstance().saveGroupInfo(null);
    }

    private static List<ChatMessage> messages(String json) {
        // The TypeToken keeps the ArrayList<ChatMessage> element type through erasure. Final,
        // transient and static fields are skipped during parsing.
        return new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
                .fromJson(new JsonParser().parse(json), new TypeToken<ArrayList<ChatMessage>>() { }.getType());
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView creates its rows only during measure and layout. getChildAt counts the
        // attached rows, so a child index equals the adapter position only while every row fits on
        // the 1080x1920 screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    @Test
    public void typedMessageIsShownAndSentBlanksAreNotAndLoadedMessagesAreShown() throws Exception {
        LoadedServerTime.set();
        // With trampoline, io-scheduled work runs on the calling thread, so its results are in
        // place once the main looper goes idle.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // A chat push opens the tracking screen through launchWithChat, with the chat shown.
        Activity from = Robolectric.buildActivity(SelectLangActivity.class).setup().get();
        // launchWithChat only records a started intent. The tracking activity is then built from
        // that intent, so it gets the chat request the intent carries.
        SelectCrewActivity.launchWithChat(from);
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        ViewGroup panel = activity.findViewById(R.id.select_crew_activity_main_container);
        // The chat view is the first child of the screen's main container.
        ChatView chat = (ChatView) panel.getChildAt(0);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_input_panel).getVisibility());
        EditText input = chat.findViewById(R.id.chat_message_input);
        View send = chat.findViewById(R.id.chat_send_button);
        RecyclerView list = chat.findViewById(R.id.chat_list);

        // Blanks are not sent.
        input.setText("   ");
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No row was added, and the text was left in the field.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("   ", input.getText().toString());

        // The typed text shows at once, trimmed, under a day header, and the field is cleared. It is
        // handed to OrderManager's sender, which refuses it here (no order is tracked): the message is
        // marked failed and a retry is offered; a retry sends the same message, not a second one.
        input.setText("  On my way ");
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", input.getText().toString());
        // Two rows: a day header at position 0 and the message at position 1.
        assertEquals(2, list.getAdapter().getItemCount());
        View sent = row(list, 1);
        assertEquals("On my way", ((TextView) sent.findViewById(R.id.message)).getText().toString());
        // The status view of the client's own message is visible once the message has failed.
        assertEquals(View.VISIBLE, sent.findViewById(R.id.status).getVisibility());
        List<ChatMessage> shown = ((ChatAdapter) list.getAdapter()).getMessages(false);
        // Index 0 here is the message itself, because this list from getMessages(false) starts
        // with the sent message, not the header.
        assertEquals(ChatMessage.SenderType.CLIENT, shown.get(0).getSenderType());
        assertEquals(ChatMessage.Status.ERROR, shown.get(0).getStatus());
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(error);
        ((AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The retry reuses the message: the count stays at 2 and the status is ERROR again, since
        // the sender refuses once more.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(ChatMessage.Status.ERROR, ((ChatAdapter) list.getAdapter()).getMessages(false).get(0).getStatus());

        // Messages loaded from the server (parsed as ChatRepository does) go to the same list: the
        // driver's on its own side, a day header before each new day.
        List<ChatMessage> loaded = messages("[{\"id\":5,\"sender_type\":\"driver\",\"receiver_type\":\"client\","
                        + "\"text\":\"I am here \",\"time\":\"2024-01-31T12:00:00\"},{\"id\":6,\"sender_type\":\"client\","
                        + "\"receiver_type\":\"driver\",\"text\":\"Coming\",\"time\":\"2024-02-01T09:30:00\"}]");
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        adapter.setMessages(loaded);
        adapter.refresh();
        // Four rows: 31 January and 1 February each get a header and a message (header, driver,
        // header, client).
        assertEquals(4, adapter.getItemCount());
        View driver = row(list, 1);
        // The text shown has the trailing space trimmed.
        assertEquals("I am here", ((TextView) driver.findViewById(R.id.message)).getText().toString());
        // The time shows as hours and minutes from "12:00:00".
        assertEquals("12:00", ((TextView) driver.findViewById(R.id.time)).getText().toString());
        // Driver rows have no status view at all, unlike the client row above.
        assertEquals(null, driver.findViewById(R.id.status));
        assertEquals("Coming", ((TextView) row(list, 3).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void newestDriverMessageShownInTrackedChatIsStoredAsReadAndReportedOnce() throws Exception {
        LoadedServerTime.set();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Order 102 of company k1 is tracked; its polled chat (OrderManager.pollChatMessages) stands in
        // with the driver's 5 and the client's newer 6.
        AuthPrefs.setPhoneNumber("79990001122");
        // The group has one company key, "k1". It is marked active below, and that key becomes
        // part of the read-mark preference key.
        VtmGroupInfo group = new Gson().fromJson("{\"tm_keys\":[{\"tm_key\":\"k1\"}]}", VtmGroupInfo.class);
        VtmGroupManager.getInstance().saveGroupInfo(group);
        group.getCompanies().get(0).setActive(true);
        // Order 102 is in state crew_at_place with an empty bill and no addresses, and it is
        // selected as the tracked order.
        OrderStore.getInstance().putOrder(new Order(new Gson().fromJson("{\"order_id\":102,\"state\":\"crew_at_place\",\"bill\":{},\"addresses\":[]}", OrderState.class)));
        OrderStore.getInstance().selectOrder(102);
        List<ChatMessage> polled = messages("[{\"id\":5,\"sender_type\":\"driver\",\"receiver_type\":\"client\",\"text\":\"Here\","
                + "\"time\":\"2024-01-31T12:00:00\"},{\"id\":6,\"sender_type\":\"client\",\"receiver_type\":\"driver\","
                + "\"text\":\"Coming\",\"time\":\"2024-01-31T12:01:00\"}]");
        // Every Flowable map assembled while this hook is set becomes a single emission of these
        // two messages, so the chat's poll returns them.
        RxJavaPlugins.setOnFlowableAssembly(f -> f instanceof FlowableMap ? Flowable.just(polled) : f);
        List<Throwable> errors = new ArrayList<>();
        // Errors that reach RxJava's global handler are collected here instead of being thrown, so
        // their count shows how many read reports were tried.
        RxJavaPlugins.setErrorHandler(errors::add);

        Activity from = Robolectric.buildActivity(SelectLangActivity.class).setup().get();
        SelectCrewActivity.launchWithChat(from);
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ChatView chat = (ChatView) ((ViewGroup) activity.findViewById(R.id.select_crew_activity_main_container)).getChildAt(0);
        // Both messages fall on 31 January, which gives one header plus two messages.
        assertEquals(3, ((RecyclerView) chat.findViewById(R.id.chat_list)).getAdapter().getItemCount());

        // The driver's 5 (not the client's 6) is stored as last read and sent as read (setMessageRead
        // stops at the hidden names).
        assertEquals(5L, AppPreferences.getLong2("last_read_chat_message102k1"));
        assertEquals(1, errors.size());
        // One error, caused by a LinkageError raised inside ChatRepository.markMessageRead, shows
        // the read report was tried exactly once.
        assertTrue(errors.get(0).getCause() instanceof LinkageError);
        assertTrue(Arrays.toString(errors.get(0).getCause().getStackTrace()).contains("ChatRepository.markMessageRead"));

        // Shown again with nothing newer from the driver: not sent again.
        chat.reload();
        shadowOf(Looper.getMainLooper()).idle();
        // After reload the newest driver message is still 5, the stored value, so no second report
        // is tried and the error count stays at 1.
        assertEquals(1, errors.size());
        assertEquals(5L, AppPreferences.getLong2("last_read_chat_message102k1"));
    }
}
