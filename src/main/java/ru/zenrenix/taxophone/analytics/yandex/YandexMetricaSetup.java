/*
 * Activates Yandex Metrica from a VTM group's settings and records the enabled flag and shared
 * params in YandexMetricaSettings, which YandexEvents checks before every report.
 */
package ru.zenrenix.taxophone.analytics.yandex;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.citycache.YandexMetricaSettings;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

public class YandexMetricaSetup {

    /**
     * Settings are reset before any check, so each early return leaves them in their reset state.
     * Only the activation branch sets enabled to true, and it needs the use flag to be true and
     * the API key to be non-null.
     */
    public static void initYandexMetrica(VtmGroupInfo vtmGroupInfo) {
        YandexMetricaSettings.getInstance().reset();

        if (vtmGroupInfo == null) {
            return;
        }
        if (vtmGroupInfo.getSettings() == null) {
            return;
        }
        if (vtmGroupInfo.getSettings().isUseYandexMetric() && vtmGroupInfo.getSettings().getYandexMetricApiKey() != null) {
            YandexMetricaConfig configBuilder = YandexMetricaConfig
                .newConfigBuilder(vtmGroupInfo.getSettings().getYandexMetricApiKey()).build();
            YandexMetrica.activate(TaxophoneApplication.instance(), configBuilder);
            YandexMetrica.enableActivityAutoTracking((Application) TaxophoneApplication.instance());
            YandexMetricaSettings.getInstance().setEnabled(true);
        }
    }

    /**
     * The stored values become the shared attributes that YandexEvents merges into every event it
     * sends.
     */
    public static void setYandexMetricaParams(String organizationName, String vtmName) {
        YandexMetricaSettings.getInstance().setParams(organizationName, vtmName);
    }

}
