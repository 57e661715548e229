/*
 * Parses a crew groups answer with CrewGroupJsonParser and saves it in the CrewTypeManager
 * singleton under an active taxi service. It then selects tariffs by id and checks both the
 * manager's selection and the tariff held by the OrderBuilder singleton. The service must be saved
 * and activated before saveModel, because the groups are kept per chosen service. An unknown id
 * keeps the previous choice. A special group becomes the selection but leaves the order's tariff
 * alone.
 */
package ru.zenrenix.taxophone.crew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderBuilder;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.utils.json.CrewGroupJsonParser;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/** Choosing the tariff: the crew groups answer and CrewTypeManager.selectCrewType. */
@RunWith(RobolectricTestRunner.class)
public class CrewTypeManagerTest {

    @Test
    public void crewGroupsAreParsedAndTheChosenTariffGoesIntoTheOrder() {
        // Three groups are parsed. Id -100 carries special_transport and has no min_cost.
        CrewTypesResponse groups = new CrewGroupJsonParser().parseCrewTypes(new JsonParser().parse(
                "{\"code\":0,\"timestamp\":1700000000,\"data\":{\"crew_groups\":["
                        + "{\"id\":1,\"name\":\"Economy\",\"min_cost\":150},"
                        + "{\"id\":2,\"name\":\"Comfort\",\"min_cost\":250},"
                        + "{\"id\":-100,\"name\":\"Special\",\"special_transport\":true}]}}").getAsJsonObject());
        // Index 1 is Comfort and index 2 the special group, so the answer's order is kept.
        assertEquals(3, groups.getCrewTypes().size());
        assertEquals("Comfort", groups.getCrewTypes().get(1).getName());
        assertTrue(groups.getCrewTypes().get(2).isSpecial());

        // The groups are kept per chosen taxi service.
        VtmGroupInfo info = new Gson().fromJson(
                "{\"title\":\"Taxi\",\"tm_keys\":[{\"title\":\"Springfield\",\"tm_key\":\"spr\"}]}", VtmGroupInfo.class);
        // setActive is called after saveGroupInfo, on the same info object that was handed to it.
        VtmGroupManager.getInstance().saveGroupInfo(info);
        info.getCompanies().get(0).setActive(true);

        CrewTypeManager manager = CrewTypeManager.getInstance();
        manager.saveModel(groups);

        // Selecting by id must update three things: the manager's id, its user-selected flag and
        // OrderBuilder's crew type.
        manager.selectCrewTypeById(2);
        assertEquals(2, manager.getSelectedId());
        assertTrue(manager.isUserSelected());
        assertEquals("Comfort", OrderBuilder.getInstance().getCrewType().getName());

        // An unknown id keeps the saved choice.
        manager.selectCrewTypeById(999);
        // Id 999 is not among the saved groups, so the selection made at id 2 stands.
        assertEquals(2, manager.getSelectedId());

        // A special group is selected but does not replace the order's tariff.
        manager.selectCrewTypeById(-100);
        assertEquals(-100, manager.getSelectedId());
        // The order still holds Comfort from the earlier id-2 selection, even though the manager
        // now reports -100.
        assertEquals("Comfort", OrderBuilder.getInstance().getCrewType().getName());
    }
}
