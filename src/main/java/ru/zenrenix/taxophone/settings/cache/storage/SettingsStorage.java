/*
 * Keeps the current snapshot in memory, backed by `CustomizationCache`, and a `BehaviorProcessor`
 * that replays the latest snapshot to each new subscriber.
 */
package ru.zenrenix.taxophone.settings.cache.storage;

import ru.zenrenix.taxophone.cache.store.CustomizationCache;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;

public class SettingsStorage {

    private SettingsSnapshot settings;
    private io.reactivex.processors.BehaviorProcessor<SettingsSnapshot> settingsSubject;

    public SettingsStorage() {
        settingsSubject = io.reactivex.processors.BehaviorProcessor.create();
        // Seeds from the cache, and emits only when a cached snapshot exists.
        settings = CustomizationCache.getInstance().getCurrentCustomization();
        if (settings != null) {
            settingsSubject.onNext(settings);
        }
    }

    /**
     * Writes only to the cache. The field and the processor change only through `setSettings`, so
     * `SettingsManager` calls both.
     */
    public static void storeSettings(SettingsSnapshot settings) {
        CustomizationCache.getInstance().putCurrentCustomization(settings);
    }

    public void clear() {
        CustomizationCache.getInstance().clearAll();
        // Nothing is emitted here, so subscribers keep the last snapshot.
        settings = null;
    }

    public SettingsSnapshot getSettings() {
        // After `clear`, or when nothing was cached at startup, this reloads from the cache on
        // demand.
        if (settings == null) {
            settings = CustomizationCache.getInstance().getCurrentCustomization();
        }
        return settings;
    }

    public io.reactivex.processors.BehaviorProcessor<SettingsSnapshot> getSettingsSubject() {
        return settingsSubject;
    }

    public void setSettings(SettingsSnapshot settings) {
        this.settings = settings;
        // A null value is stored but not emitted.
        if (settings != null) {
            settingsSubject.onNext(settings);
        }
    }
}
