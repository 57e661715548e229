/*
 * Checks that the cost-estimate answer, read by a Gson that skips final, transient and static
 * fields, gives one cost per crew type and that OrderManager keeps the parsed info. A crew type is
 * matched to a cost through its id and the cost's crew_group_id. A default crew type takes the
 * first cost. An id with no cost gets a zero, normal-tariff Cost object rather than null.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Modifier;

import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;

/** The estimated price: the calculateOrderCost answer's data as PreliminaryCostClient reads it. */
@RunWith(RobolectricTestRunner.class)
public class OrderPreliminaryInfoTest {

    /**
     * Two costs, for crew groups 1 and 2; only the second has a tariff_comment, so the first shows
     * what a missing comment reads as.
     */
    private static final String DATA = "{\"costs\":["
        + "{\"cost\":350.5,\"tariff_kind\":\"normal\",\"crew_group_id\":1},"
        + "{\"cost\":520,\"tariff_kind\":\"increased\",\"crew_group_id\":2,\"tariff_comment\":\"Rush hour\"}]}";

    @Test
    public void costIsReadPerTariffAndPublishedToTheOrder() {
        // The same Gson setup as PreliminaryCostClient.calculate uses for the answer's "data".
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        JsonObject data = new JsonParser().parse(DATA).getAsJsonObject();
        // Gson fills fields by reflection, so with FINAL excluded a model field must be non-final
        // to receive a value.
        OrderPreliminaryInfo info = gson.fromJson(data, OrderPreliminaryInfo.class);

        // Only the id is set, and 2 matches the second cost's crew_group_id: 520, increased, "Rush
        // hour".
        CrewType business = new Gson().fromJson("{\"id\":2}", CrewType.class);
        OrderPreliminaryInfo.Cost cost = info.getCostForCrewType(business);
        assertEquals(520.0, cost.getCost(), 0.001);
        assertEquals(OrderPreliminaryInfo.TariffKind.INCREASED, cost.getTariffKind());
        assertEquals("Rush hour", cost.getTariffComment());

        // The default tariff takes the first cost; an unknown tariff gets a zero normal cost.
        assertEquals(350.5, info.getCostForCrewType(new DefaultCrewType()).getCost(), 0.001);
        // Id 9 matches no crew_group_id, so the lookup falls back to a Cost of 0 with the NORMAL
        // kind and no comment.
        OrderPreliminaryInfo.Cost unknown = info.getCostForCrewType(new Gson().fromJson("{\"id\":9}", CrewType.class));
        assertEquals(0.0, unknown.getCost(), 0.0);
        assertEquals(OrderPreliminaryInfo.TariffKind.NORMAL, unknown.getTariffKind());
        assertNull(unknown.getTariffComment());

        // OrderManager is a singleton, so the info stays set after the test; assertSame shows the
        // very object is kept.
        OrderManager.getInstance().setPreliminary(info);
        assertSame(info, OrderManager.getInstance().getPreliminaryInfo());
    }
}
