/*
 * Reads whether road events are enabled from the cached "use_road_events" settings flag.
 */
package ru.zenrenix.taxophone.c.b.roadevents.api;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;

public class RoadEventSettings {
    public boolean isRoadEventsUsed() {
        return SettingsManager.getInstance().getBoolean("use_road_events");
    }
}
