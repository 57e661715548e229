/*
 * Fills the RoadEventRepository singleton with two event types and two events built from JSON, and
 * checks that only the still-current event is kept with its type resolved by id. It then opens
 * CreateEventDialog at a point and tries to send without a type, which shows an error toast and
 * leaves the pending request typeless. Next it picks a type through the list's adapter and sends
 * again, which fills the request with the point's coordinates. Dismissing the dialog clears the
 * pending request. The types must be set before the events, because each event looks its type up
 * by id.
 */
package ru.zenrenix.taxophone.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.c.b.roadevents.RoadEventRepository;
import ru.zenrenix.taxophone.roadevent.RoadEvent;
import ru.zenrenix.taxophone.roadevent.RoadEventDto;
import ru.zenrenix.taxophone.roadevent.RoadEventRequest;
import ru.zenrenix.taxophone.roadevent.RoadEventType;
import ru.zenrenix.taxophone.roadevent.RoadEventTypeItem;
import ru.zenrenix.taxophone.view.activities.ExitConfirmActivity;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

/** Road events: the answers' items as the repository keeps them, and the creation dialog's pending event. */
@RunWith(RobolectricTestRunner.class)
public class CreateEventDialogTest {

    @Test
    public void answersAreKeptAndDialogBuildsPendingEvent() {
        RoadEventRepository repository = RoadEventRepository.getInstance();
        // The duration and icon values are only parsed here. Nothing in this test checks them.
        List<RoadEventType> types = new Gson().fromJson("[{\"id\":5,\"name\":\"Accident\",\"duration\":60,\"icon\":1},"
                + "{\"id\":7,\"name\":\"Road works\",\"duration\":600,\"icon\":2}]",
                new TypeToken<ArrayList<RoadEventType>>() { }.getType());
        List<RoadEventTypeItem> items = new ArrayList<>();
        for (RoadEventType type : types) {
            // The repository keeps wrapped items, not the parsed types.
            items.add(new RoadEventTypeItem(type));
        }
        repository.setEventTypes(items);

        // Only events whose start..finish window holds the current time are kept; the type is resolved by id.
        List<RoadEventDto> dtos = new Gson().fromJson("[{\"id\":1,\"road_event_type_id\":7,\"lat\":55.75,\"lon\":37.61,"
                + "\"start_time\":\"20000101000000\",\"finish_time\":\"29990101000000\",\"comment\":\"left lane\"},"
                + "{\"id\":2,\"road_event_type_id\":5,\"lat\":55.7,\"lon\":37.6,"
                + "\"start_time\":\"20000101000000\",\"finish_time\":\"20000102000000\"}]",
                new TypeToken<ArrayList<RoadEventDto>>() { }.getType());
        List<RoadEvent> events = new ArrayList<>();
        for (RoadEventDto dto : dtos) {
            events.add(new RoadEvent(dto));
        }
        // Filtering happens in setEvents: two events go in, and one is expected to come out.
        repository.setEvents(events);
        assertEquals(1, repository.getEvents().size());
        // The type name comes from type 7 in the list set above, which shows the lookup by
        // road_event_type_id.
        assertEquals("Road works", repository.getEvents().get(0).getRoadEventType().getName());
        assertEquals("left lane", repository.getEvents().get(0).getComment());

        FragmentActivity activity = Robolectric.buildActivity(ExitConfirmActivity.class).setup().get();
        CreateEventDialog dialog = new CreateEventDialog();
        // The point must be set before show. These coordinates are the ones expected in the
        // pending request after a successful send.
        dialog.setPoint(new MapGeoPosition(55.76, 37.62));
        dialog.show(activity.getSupportFragmentManager(), "create");
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's views are reached through the root view of its ok button.
        View root = dialog.getDialog().findViewById(R.id.ok_button).getRootView();
        ((EditText) root.findViewById(R.id.comment)).setText("pothole");

        // No type chosen yet: the dialog refuses to send.
        root.findViewById(R.id.ok_button).performClick();
        // Clicking ok with no type shows the error toast.
        assertEquals(activity.getString(R.string.road_event_creation_error_type_not_selected), ShadowToast.getTextOfLatestToast());
        // A pending request already exists at this stage. It just has no type yet.
        RoadEventRequest pending = repository.getPendingEvent();
        assertFalse(pending.hasRoadEventType());

        // The adapter is expected to hold one row per type set in the repository, so 2.
        RecyclerView recycler = root.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // A holder for position 1 is created and bound by hand. Position 1 is the second type,
        // Road works with id 7.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(1));
        adapter.bindViewHolder(holder, 1);
        // Clicking the row's root view records its type id in the pending request.
        holder.itemView.findViewById(R.id.root_view).performClick();
        assertEquals(7, repository.getPendingEvent().getRoadEventTypeId());

        // The second ok click, now with a type chosen, is what copies the dialog's point into the
        // request.
        root.findViewById(R.id.ok_button).performClick();
        assertEquals(55.76, repository.getPendingEvent().getLatitude(), 1e-9);
        assertEquals(37.62, repository.getPendingEvent().getLongitude(), 1e-9);
        // The request counts as valid once it has both a type and coordinates.
        assertTrue(repository.getPendingEvent().isValid());

        dialog.dismiss();
        // The looper is idled so the dismissal finishes before the pending request is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(repository.getPendingEvent());
    }
}
