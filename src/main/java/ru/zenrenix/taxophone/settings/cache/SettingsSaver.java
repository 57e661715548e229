/*
 * An RxJava `Function` used in the map step of settings loading. It casts each emitted item to
 * `SettingsSnapshot`, persists it through the manager, and passes the same object downstream.
 */
package ru.zenrenix.taxophone.settings.cache;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;

/**
 * Сохраняет загруженные данные опций через менеджер опций
 */
public final class SettingsSaver implements Function {

    public final SettingsManager manager;

    public SettingsSaver(SettingsManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object apply(Object obj) {
        SettingsManager manager = this.manager;
        SettingsSnapshot settingsSnapshot = (SettingsSnapshot) obj;
        // Persisting happens inside the stream, so an exception thrown here ends the stream with
        // an error.
        manager.saveSettings(settingsSnapshot);
        return settingsSnapshot;
    }
}
