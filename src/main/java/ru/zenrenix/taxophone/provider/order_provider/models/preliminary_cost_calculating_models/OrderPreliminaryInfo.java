/*
 * Holds the server's preliminary cost answer: one Cost per crew group and an optional route
 * polyline. Callers pick a price through getCostForCrewType, directly or through its aliases, or
 * through getCurrentCost, which asks CrewTypeManager for the selected crew type. Lookups never
 * return null: when nothing fits, a fresh Cost with zero price and NORMAL tariff comes back.
 * Equality looks only at the cost list, so two answers with different routes but identical prices
 * are equal.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

public class OrderPreliminaryInfo {
    @SerializedName("costs")
    private List<Cost> costs;
    @SerializedName("route")
    private MapGeoPosition[] route;

    /**
     * Null on either side gives false, so two objects that both lack costs are equal only when
     * they are the same instance. Comparison is position by position, so [a, b] and [b, a] differ.
     */
    private boolean costsEqual(List<Cost> costs1, List<Cost> costs2) {
        if (costs1 == null || costs2 == null) {
            return false;
        }

        if (costs1.size() != costs2.size()) {
            return false;
        }

        int count = costs1.size();
        for (int i = 0; i < count; i++) {
            Cost cost1 = costs1.get(i);
            Cost cost2 = costs2.get(i);
            if (!cost1.equals(cost2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The first match by crew group id wins, skipping null entries. If none matches and the type
     * is a DefaultCrewType, the first entry stands in. Example: with costs for groups 3 and 5, a
     * type with id 5 gets the second; a default type with id 7 gets the first; any other type with
     * id 7 gets a new empty Cost.
     */
    public Cost getCostForCrewType(CrewType crewType) {
        if (crewType == null) {
            return new Cost();
        }

        if (costs != null) {
            for (Cost cost : costs) {
                if (cost != null) {
                    if (cost.crewGroupId == crewType.getId()) {
                        return cost;
                    }
                }
            }

            if (crewType instanceof DefaultCrewType && !costs.isEmpty()) {
                Cost cost = costs.get(0);
                if (cost != null) {
                    return cost;
                }
            }
        }

        return new Cost();
    }

    public Cost getCurrentCost() {
        // Reads the selection at call time, so the result changes when another crew type is
        // selected.
        return getCostForCrewType(CrewTypeManager.getInstance().getSelectedType());
    }

    public MapGeoPosition[] getRoute() {
        // Never null: an absent route becomes an empty array.
        return route != null ? route : new MapGeoPosition[0];
    }

    public void setRoute(MapGeoPosition[] route) {
        this.route = route;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OrderPreliminaryInfo that = (OrderPreliminaryInfo) o;

        return costsEqual(costs, that.costs);
    }

    @Keep
    public static class Cost {
        @SerializedName("cost")
        private double cost;
        @SerializedName("tariff_kind")
        private TariffKind tariffKind;
        @SerializedName("crew_group_id")
        private int crewGroupId;
        @SerializedName("tariff_comment")
        private String tariffComment;

        Cost() {
            // NORMAL is the default so that a Cost created here, including the fallback from
            // getCostForCrewType, always has a tariff kind.
            this.tariffKind = TariffKind.NORMAL;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Cost cost1 = (Cost) o;

            // tariffComment is left out, so costs differing only in comment are equal;
            // Double.compare also treats 0.0 and -0.0 as different.
            return crewGroupId == cost1.crewGroupId
                    && Double.compare(cost1.cost, cost) == 0
                    && tariffKind == cost1.tariffKind;
        }

        public double getCost() {
            return cost;
        }

        public String getTariffComment() {
            return tariffComment;
        }

        public TariffKind getTariffKind() {
            return tariffKind;
        }
    }

    @Keep
    public enum TariffKind {
        @SerializedName("normal")
        NORMAL,
        @SerializedName("increased")
        INCREASED,
        @SerializedName("reduced")
        REDUCED
    }

    public Cost getCost() {
        return getCurrentCost();
    }

    public Cost getCost(CrewType crewType) {
        return getCostForCrewType(crewType);
    }

    public Cost getCostFor(CrewType crewType) {
        return getCostForCrewType(crewType);
    }

    public Cost getCrewTypeCost(CrewType crewType) {
        return getCostForCrewType(crewType);
    }

    /**
     * The route line the server calculated for the order.
     */
    public MapGeoPosition[] getRouteLine() {
        // Unlike getRoute, this returns the field as it is, which is null when no route was parsed
        // or set.
        return route;
    }

    public MapGeoPosition[] getCrewImages() {
        // Same non-null array as getRoute.
        return getRoute();
    }
}
