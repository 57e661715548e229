/*
 * Parses a crews answer with the loaders' Gson set-up and runs it through CrewRepository's private
 * static filterAvailableCrews by reflection to see which crews remain. A second test puts in place
 * an anonymous API client that returns a fixed driver-photo answer, and checks what
 * loadDriverPhoto writes onto a Crew. That client is global state, so it is cleared in a finally
 * block so that later tests don't see it.
 */
package ru.zenrenix.taxophone.crews;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.activities.ApiAnswers;

/** Available cars on the map: the getCrewsCoords / getOptimalCrews answer and the filter CrewRepository applies. */
@RunWith(RobolectricTestRunner.class)
public class CrewRepositoryTest {

    @Test
    @SuppressWarnings("unchecked")
    public void crewsAnswerIsParsedAndCrewsOnBreakAreDropped() throws Exception {
        // "data.crews_info" read with the Gson set-up of loadCrewsInfo / loadAvailableCrews.
        JsonArray crewsInfo = new JsonParser().parse("{\"code\":0,\"data\":{\"crews_info\":["
                + "{\"crew_id\":1,\"crew_group_id\":3,\"state\":\"free\",\"lat\":55.75,\"lon\":37.61,\"car_number\":\"A111AA\"},"
                + "{\"crew_id\":2,\"crew_group_id\":3,\"state\":\"on_break\",\"lat\":55.76,\"lon\":37.62},"
                + "{\"crew_id\":3,\"crew_group_id\":5,\"state\":\"waiting\",\"lat\":55.77,\"lon\":37.63}]}}")
                .getAsJsonObject().get("data").getAsJsonObject().get("crews_info").getAsJsonArray();
        // Gson skips final, transient and static fields, so only the other instance fields of Crew
        // are filled from the JSON keys.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        List<Crew> crews = gson.fromJson(crewsInfo, new TypeToken<ArrayList<Crew>>() { }.getType());
        assertEquals(3, crews.size());
        // A null entry is appended to the three parsed crews, so the filter must tolerate nulls as
        // well as drop crew 2, whose state is on_break.
        crews.add(null);

        Method filter = CrewRepository.class.getDeclaredMethod("filterAvailableCrews", List.class);
        filter.setAccessible(true);
        // The method is static, so invoke takes null as its target; the unchecked cast of its
        // result is why the test suppresses that warning.
        List<Crew> shown = (List<Crew>) filter.invoke(null, crews);

        // Of crews 1, 2 and 3 plus the null, only 1 and 3 remain, in their input order.
        assertEquals(2, shown.size());
        assertEquals(1, shown.get(0).getId());
        // Crew 1's car_number, lat and lon come through the filter unchanged.
        assertEquals("A111AA", shown.get(0).getCarNumber());
        assertEquals(55.75, shown.get(0).getLat(), 1e-9);
        assertEquals(37.61, shown.get(0).getLon(), 1e-9);
        assertEquals(3, shown.get(1).getId());
    }

    @Test
    public void driverPhotoIsStoredAsThePhotoAndTheNameStays() throws Exception {
        // getDriverPhoto's answer stands in at that call (its endpoint is a hidden name).
        ApiAnswers.standIn(new TaxophoneApiClient() {
            @Override
            public Response<JsonObject> getDriverPhoto(String complexId, String requestId, int sizePx) {
                // Returns the same answer for any complexId, requestId and size, so the 100 passed
                // below does not change the result.
                return ApiAnswers.answer("{\"code\":0,\"data\":{\"driver_photo\":\"https://photos/7.jpg\"}}");
            }
        });
        // The finally block clears the replaced client even when an assertion fails.
        try {
            Crew crew = new Crew();
            crew.setDriverName("Ivan Petrov");
            CrewRepository.loadDriverPhoto(crew, 100);
            assertEquals("Ivan Petrov", crew.getDriverName());
            // The photo address is read back through getSessionKey, while the driver name set
            // beforehand keeps its value.
            assertEquals("https://photos/7.jpg", crew.getSessionKey());
        } finally {
            ApiAnswers.standIn(null);
        }
    }
}
