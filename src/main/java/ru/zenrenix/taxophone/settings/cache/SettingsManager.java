package ru.zenrenix.taxophone.settings.cache;

import io.reactivex.Maybe;

import java.util.ArrayList;

import lombok.SneakyThrows;

import ru.zenrenix.taxophone.validation.ValidatableItem;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.settings.cache.model.SettingsSnapshot;
import ru.zenrenix.taxophone.settings.cache.storage.SettingsLoader;
import ru.zenrenix.taxophone.settings.cache.storage.SettingsStorage;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;

/**
 * Менеджер опций - единая точка доступа для всех данных об опциях
 */
public class SettingsManager {

    /**
     * Holds the in-memory snapshot; the subject below comes from this storage, so both share one
     * source.
     */
    private SettingsStorage storage;
    /**
     * Экземпляр класса. Синглтон
     */
    private static SettingsManager instance;
    /**
     * Subject, в которые кладутся обсерверы данных об опциях
     */
    private io.reactivex.processors.BehaviorProcessor<SettingsSnapshot> settingsSubject;

    /**
     * Создает экземпляр класса
     */
    private SettingsManager() {
        this.storage = new SettingsStorage();
        this.settingsSubject = storage.getSettingsSubject();
    }

    /**
     * Возвращает экземпляр класса. Синглтон
     *
     * @return Экземпляр класса
     */
    public static SettingsManager getInstance() {
        if (instance == null) {
            synchronized (SettingsManager.class) {
                if (instance == null) {
                    instance = new SettingsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Помечает данные опций как полученные из сети, сохраняет их в кэш и в хранилище
     */
    private SettingsSnapshot persistSettings(SettingsSnapshot snapshot) throws Exception {
        snapshot.setState(ValidatableItem.Status.NETWORK_VALID);
        SettingsStorage.storeSettings(snapshot);
        storage.setSettings(snapshot);

        return snapshot;
    }

    /**
     * Метод определяет, необходимо ли скачивать новые данные об опциях
     *
     * @param currentSettings Текущие данные об опциях
     * @param providerCompany Данные о компании провайдера
     * @return Необходимо ли скачивать новые данные об опциях
     */
    public static boolean isUpdateNeeded(SettingsSnapshot currentSettings, VtmCompany providerCompany) {
        return (currentSettings == null) ||
                (currentSettings.getTimestamp() != providerCompany.getOptionsTimestamp());
    }

    /**
     * Чистит кэш
     */
    public void clear() {
        storage.clear();
    }

    /**
     * Получает true или false по коду опции
     *
     * @param key Код опции
     * @return Значение опции
     */
    public boolean getBoolean(String key) {
        return (storage.getSettings() == null) ? false : storage.getSettings().getBoolean(key);
    }

    /**
     * Получает текущие данные об опциях
     *
     * @return Текущие данные об опциях
     */
    public SettingsSnapshot getSettings() {
        return storage.getSettings();
    }

    /**
     * Получает Subject с данными об опциях
     *
     * @return Subject с данными об опциях
     */
    public io.reactivex.processors.BehaviorProcessor<SettingsSnapshot> getSettingsSubject() {
        return settingsSubject;
    }

    /**
     * Получает значение опции по коду опции
     *
     * @param key Код опции
     * @return Значение опции
     */
    public double getDouble(String key) {
        return (storage.getSettings() == null) ? 0 : storage.getSettings().getDouble(key);
    }

    /**
     * Получает значение опции по коду опции
     *
     * @param key Код опции
     * @return Значение опции
     */
    public int getInt(String key) {
        return (storage.getSettings() == null) ? 0 : storage.getSettings().getInt(key);
    }

    /**
     * Получает значение опции по коду опции
     *
     * @param key Код опции
     * @return Значение опции
     */
    public long getLong(String key) {
        return (storage.getSettings() == null) ? 0 : storage.getSettings().getLong(key);
    }

    /**
     * Unlike the other getters, this has no null guard and throws if no settings are loaded.
     */
    public int getMinAndroidVersion() {
        return storage.getSettings().getInt("min_android_version");
    }

    /**
     * Получает список строк значений опции по коду опции
     *
     * @param key Код опции
     * @return Значение опции
     */
    public ArrayList<String> getStringList(String key) {
        return (storage.getSettings() == null) ? new ArrayList<>() : storage.getSettings().getStringList(key);
    }

    /**
     * Получает список строк значений src опции по коду опции
     *
     * @param key Код опции
     * @return Значение опции
     */
    public ArrayList<String> getSourceList(String key) {
        return (storage.getSettings() == null) ? new ArrayList<>() : storage.getSettings().getSourceList(key);
    }

    /**
     * Получает строку значение опции по коду опции
     *
     * @param key Код опции
     * @return Значение опции
     */
    public String getString(String key) {
        return (storage.getSettings() == null) ? null : storage.getSettings().getString(key);
    }

    /**
     * Сохраняет данные опций
     *
     * @param settingsSnapshot Данные опций для сохранения
     */
    @SneakyThrows
    public SettingsSnapshot saveSettings(SettingsSnapshot settingsSnapshot) {
        return persistSettings(settingsSnapshot);
    }

    /**
     * Скачивает новые данные опций
     *
     */
    public io.reactivex.Completable loadSettings() {
        Logger.getInstance().debugWithTag(SettingsManager.class, "LOADING", "I started");
        return Maybe.fromCallable(SettingsLoader::fetchSettings)
                .map(new SettingsSaver(this))
                .ignoreElement();
    }

    /**
     * Меняет статус валидации данных об опциях
     *
     * @param status Новый статус валидации
     */
    public void changeSettingsState(ValidatableItem.Status status) {
        SettingsSnapshot snapshot = getSettings();
        snapshot.setState(status);
        storage.setSettings(snapshot);
    }

    public io.reactivex.processors.BehaviorProcessor<SettingsSnapshot> getSettingsObservable() {
        return getSettingsSubject();
    }

    /**
     * Cashless amounts are shown formatted when the company counts them in hours and minutes.
     */
    public boolean shouldFormatAmounts() {
        return getBoolean("use_hourminute_format_for_cashless");
    }
}
