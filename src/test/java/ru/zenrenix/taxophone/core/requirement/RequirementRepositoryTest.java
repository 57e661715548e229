package ru.zenrenix.taxophone.core.requirement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import ru.zenrenix.taxophone.utils.json.CrewGroupJsonParser;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

/** The order requirements (options) read from the getRequirements answer and offered for the order. */
@RunWith(RobolectricTestRunner.class)
public class RequirementRepositoryTest {

    /**
     * Five options with indexes out of order. The group id comes from "timestamp". "Internal" has
     * can_use_in_orders false, and "Broken" is a bool with an empty default.
     */
    private static final String ANSWER = "{\"code\":0,\"timestamp\":1700,\"data\":{\"crew_props\":["
        + "{\"id\":5,\"name\":\"Pets\",\"index\":2,\"can_use_in_orders\":true,"
        + "\"value\":{\"value_type\":\"bool\",\"default_value\":{\"bool_value\":true}}},"
        + "{\"id\":3,\"name\":\"Child seats\",\"index\":1,\"can_use_in_orders\":true,\"can_use_for_order_bundles\":true,"
        + "\"value\":{\"value_type\":\"num\",\"default_value\":2}},"
        + "{\"id\":7,\"name\":\"Class\",\"index\":3,\"can_use_in_orders\":true,\"value\":{\"value_type\":\"enum\","
        + "\"type_enum_values\":[{\"name\":\"Comfort\",\"value\":0},{\"name\":\"Business\",\"value\":1}],\"default_value\":\"Business\"}},"
        + "{\"id\":9,\"name\":\"Internal\",\"index\":0,\"can_use_in_orders\":false,"
        + "\"value\":{\"value_type\":\"str\",\"default_value\":\"x\"}},"
        // a bool option without its value: parsing stops here, the options before it stay
        + "{\"id\":11,\"name\":\"Broken\",\"index\":4,\"can_use_in_orders\":true,"
        + "\"value\":{\"value_type\":\"bool\",\"default_value\":{}}}"
        + "]}}";

    // Singletons outlive the test in this JVM: leave them as a fresh start would.
    @After
    public void tearDown() {
        // Without this, the stored options and the active service would leak into the next test.
        RequirementRepository.getInstance().release();
        VtmGroupManager.getInstance().saveGroupInfo(null);
    }

    @Test
    public void requirementsAreParsedStoredAndOfferedInIndexOrder() {
        JsonObject json = new JsonParser().parse(ANSWER).getAsJsonObject();
        RequirementsGroup group = new CrewGroupJsonParser().parseRequirement(json);
        // 1700 is the answer's timestamp, not an option id.
        assertEquals(1700, group.getGroupId());
        // 4 = ids 5, 3, 7 and 9. Option 11 breaks parsing, and the options before it are still
        // kept.
        assertEquals(4, group.getRequirements().size());

        // The options are kept per taxi service, so one is chosen first.
        VtmGroupInfo info = new Gson().fromJson(
            "{\"title\":\"Taxi\",\"tm_keys\":[{\"title\":\"Springfield\",\"tm_key\":\"spr\"}]}", VtmGroupInfo.class);
        // The options are stored against the active service, so a service is saved and made active
        // before persistRequirements.
        VtmGroupManager.getInstance().saveGroupInfo(info);
        info.getCompanies().get(0).setActive(true);

        RequirementRepository repository = RequirementRepository.getInstance();
        repository.persistRequirements(group);
        assertEquals(group, repository.getRequirementsGroup());

        // Offered for the order: only options usable in orders, sorted by index, defaults applied.
        List<Requirement> offered = repository.getTypeRequirements(null);
        // 3 = options 3, 5 and 7 sorted by index (1, 2, 3). Option 9 is left out because it cannot
        // be used in orders.
        assertEquals(3, offered.size());
        assertEquals("Child seats", offered.get(0).getName());
        assertEquals(2L, offered.get(0).getValue().getNumberValue());
        assertEquals("Pets", offered.get(1).getName());
        assertEquals(true, offered.get(1).getValue().getBooleanValue());
        assertEquals("Class", offered.get(2).getName());
        // The enum default is given by name ("Business"), not by its numeric value 1.
        assertEquals("Business", offered.get(2).getValue().getStringValue());

        // Only options allowed in bundles are found by id.
        assertEquals("Child seats", repository.getRequirementById(3).getName());
        // Option 5 lacks can_use_for_order_bundles, so it is not found by id even though it is
        // stored.
        assertNull(repository.getRequirementById(5));
    }
}
