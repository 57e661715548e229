/*
 * Describes a group read from JSON: a title, its companies under the tm_keys key, and an options
 * object with analytics settings. It supplies the title for the TitledItem interface, and
 * getSettings returns the same options as getOptions.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ru.zenrenix.taxophone.utils.TitledItem;

public class VtmGroupInfo implements TitledItem {
    @SerializedName("title")
    private String title;
    /**
     * The JSON key tm_keys holds full company objects, not just key strings.
     */
    @SerializedName("tm_keys")
    private ArrayList<VtmCompany> companies;
    @SerializedName("options")
    private Options options;

    public Options getOptions() {
        return options;
    }

    public ArrayList<VtmCompany> getCompanies() {
        return companies;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Keep
    public class Options {
        @SerializedName("use_yandex_metrika")
        private boolean useYandexMetric;
        @SerializedName("yandex_metrika_api_key")
        private String yandexMetricApiKey;

        public Options() {

        }

        public String getYandexMetricApiKey() {
            return yandexMetricApiKey;
        }

        public boolean isUseYandexMetric() {
            return useYandexMetric;
        }
    }

    public Options getSettings() {
        return getOptions();
    }
}
