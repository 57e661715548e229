/*
 * Feeds a parsed crew-properties reply into the shared RequirementRepository for one active
 * company, then checks how the stored options are split. getExtraRequirements should return only
 * the acceleration options that can be used in orders, ordered by their index. getTypeRequirements
 * should keep the plain order option.
 */
package ru.zenrenix.taxophone.view.view;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.utils.json.CrewGroupJsonParser;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/** Speed up the search: only options marked car_search_acceleration and usable in orders are offered. */
@RunWith(RobolectricTestRunner.class)
public class OrderAccelerationListViewTest {

    @Test
    public void onlyAccelerationOptionsAreOffered() {
        // Four properties go in. 21 and 22 are acceleration options usable in orders. 5 has no
        // acceleration flag. 23 has the acceleration flag but can_use_in_orders is false. So
        // exactly two accelerations are expected.
        RequirementsGroup group = new CrewGroupJsonParser().parseRequirement(new JsonParser().parse(
                "{\"code\":0,\"timestamp\":1800,\"data\":{\"crew_props\":["
                + "{\"id\":21,\"name\":\"Raise price\",\"index\":2,\"can_use_in_orders\":true,\"car_search_acceleration\":true,"
                + "\"value\":{\"value_type\":\"num\",\"default_value\":50}},"
                + "{\"id\":22,\"name\":\"Any class\",\"index\":1,\"can_use_in_orders\":true,\"car_search_acceleration\":true,"
                + "\"value\":{\"value_type\":\"bool\",\"default_value\":{\"bool_value\":false}}},"
                + "{\"id\":5,\"name\":\"Pets\",\"index\":0,\"can_use_in_orders\":true,"
                + "\"value\":{\"value_type\":\"bool\",\"default_value\":{\"bool_value\":true}}},"
                + "{\"id\":23,\"name\":\"Hidden\",\"index\":3,\"can_use_in_orders\":false,\"car_search_acceleration\":true,"
                + "\"value\":{\"value_type\":\"bool\",\"default_value\":{\"bool_value\":true}}}]}}").getAsJsonObject());
        // The group info holds one company with key "spr".
        VtmGroupInfo info = new Gson().fromJson(
                "{\"title\":\"Taxi\",\"tm_keys\":[{\"title\":\"Springfield\",\"tm_key\":\"spr\"}]}", VtmGroupInfo.class);
        VtmGroupManager.getInstance().saveGroupInfo(info);
        // The company is marked active on the same info object just handed to saveGroupInfo,
        // before the requirements are stored.
        info.getCompanies().get(0).setActive(true);
        RequirementRepository repository = RequirementRepository.getInstance();
        repository.persistRequirements(group);

        List<Requirement> accelerations = repository.getExtraRequirements(null);
        // 23 drops out because it cannot be used in orders, which leaves 21 and 22.
        assertEquals(2, accelerations.size());
        // "Any class" (index 1) comes before "Raise price" (index 2), although the JSON lists
        // "Raise price" first. The order therefore follows index, not input order.
        assertEquals("Any class", accelerations.get(0).getName());
        assertEquals("Raise price", accelerations.get(1).getName());
        // The plain order option stays out of the acceleration list.
        assertEquals(1, repository.getTypeRequirements(null).size());
    }
}
