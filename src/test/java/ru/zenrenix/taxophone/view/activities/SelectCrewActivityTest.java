/*
 * Tests order tracking pieces outside a live poll. A getOrderState answer is parsed into
 * OrderState with the Gson setup the clients use, and wrapped in Order to check its id, crew and
 * completed or aborted states. A standalone OrderStatusView is switched between the in-queue and
 * crew-unavailable panels. A chat answer is parsed into ChatMessage objects, including a sender
 * type the enum lacks.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import ru.zenrenix.taxophone.time.LoadedServerTime;

/** Order tracking (SelectCrewActivity's job): the getOrderState answer, the status panel, the chat answer. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewActivityTest {

    // The parser set-up OrderStatusClient and ChatRepository use for the server's "data".
    private static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

    /**
     * Builds one answer with order id 101, a bill and crew info, varying only the state. Only the
     * data object is parsed, as the clients do with the server envelope.
     */
    private static Order order(String state) {
        JsonObject answer = new JsonParser().parse("{\"code\":0,\"data\":{\"order_id\":101,\"state\":\"" + state
                + "\",\"is_prior\":false,\"bill\":{\"sum\":350.5},\"crew_info\":{\"crew_id\":7,\"driver_id\":3,"
                + "\"car_mark\":\"Kia\",\"car_model\":\"Rio\",\"car_number\":\"A123BC\",\"driver_phone\":\"+79990001122\"}}}")
                .getAsJsonObject();
        return new Order(GSON.fromJson(answer.get("data").getAsJsonObject(), OrderState.class));
    }

    @Test
    public void orderStateIsParsedAndShownAndChatIsParsed() throws Exception {
        LoadedServerTime.set();
        Order assigned = order("crew_assigned");
        assertEquals(101, assigned.getId());
        assertEquals("crew_assigned", assigned.getState());
        assertTrue(assigned.hasCrew());
        assertEquals("A123BC", assigned.getCrew().getCarNumber());
        assertFalse(assigned.isCompleted());
        // The screen moves on after the trip or back to the map on an abort.
        assertTrue(order("calc_completed").isCompleted());
        assertTrue(order("finished").isCompleted());
        assertTrue(order("aborted").isAborted());

        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class).setup().get();
        // A new OrderStatusView on the activity context, driven directly so its text and cancel
        // button can be checked without a server answer.
        OrderStatusView statusView = new OrderStatusView(activity);
        TextView status = statusView.findViewById(R.id.order_status);
        statusView.showOrderInQueue();
        assertEquals(activity.getString(R.string.order_in_queue), status.getText().toString());
        assertEquals(android.view.View.VISIBLE, statusView.findViewById(R.id.order_cancel_button).getVisibility());
        // showCrewUnavailable replaces the in-queue text and hides the cancel button that
        // showOrderInQueue made visible.
        statusView.showCrewUnavailable(false);
        assertFalse(activity.getString(R.string.order_in_queue).equals(status.getText().toString()));
        assertEquals(android.view.View.GONE, statusView.findViewById(R.id.order_cancel_button).getVisibility());

        JsonObject chat = new JsonParser().parse("{\"code\":0,\"data\":{\"messages\":["
                + "{\"id\":5,\"sender_type\":\"driver\",\"receiver_type\":\"client\",\"text\":\"I am here\",\"time\":\"20240131120000\"},"
                + "{\"id\":6,\"sender_type\":\"client\",\"receiver_type\":\"driver\",\"text\":\"Coming\",\"time\":\"20240131120100\"},"
                + "{\"id\":7,\"sender_type\":\"robot\",\"text\":\"?\"}]}}").getAsJsonObject();
        // The TypeToken keeps the ArrayList element type so Gson builds ChatMessage objects.
        // sender_type and receiver_type strings map onto SenderType values.
        List<ChatMessage> messages = GSON.fromJson(chat.get("data").getAsJsonObject().get("messages").getAsJsonArray(),
                new TypeToken<ArrayList<ChatMessage>>() { }.getType());
        assertEquals(3, messages.size());
        assertEquals(ChatMessage.SenderType.DRIVER, messages.get(0).getSenderType());
        assertEquals(ChatMessage.SenderType.DRIVER, messages.get(1).getReceiverType());
        assertEquals("Coming", messages.get(1).getText());
        // robot is not a SenderType value, so the third message gets a null sender. Its missing
        // time and receiver do not stop the parse.
        assertNull(messages.get(2).getSenderType());
    }
}
