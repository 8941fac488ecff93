/*
 * Reads metrics settings from a flat string map. Each getter looks up one fixed key through get,
 * which handles both a null map and an absent key.
 */
package tv.belsario.config.api;

import java.util.Map;

/**
 * Class corresponding to the "metricsParams" JSON Object: where metrics are sent and which
 * events and attributes pass. A missing value reads as the empty string.
 */
public class MetricsConfig {

    private static final String KEY_BELSARIO_URL = "belsarioURL";
    private static final String KEY_BELSARIO_FILTER = "belsarioFilter";
    private static final String KEY_MIXPANEL_URL = "mixpanelURL";
    private static final String KEY_MIXPANEL_TOKEN = "mixpanelToken";
    private static final String KEY_MIXPANEL_FILTER = "mixpanelFilter";
    private static final String KEY_ATTRIBUTE_FILTER = "attributeFilter";

    /**
     * The map is kept by reference, so later changes to it show up in the getters.
     */
    private final Map<String, String> mParams;

    public MetricsConfig(Map<String, String> metricsParams) {
        mParams = metricsParams;
    }

    /**
     * A null map and a missing key are treated the same way; for example, a map without
     * "mixpanelToken" makes getMixpanelToken return the empty string.
     */
    private String get(String key) {
        String value = (mParams != null) ? mParams.get(key) : null;
        return (value != null) ? value : "";
    }

    public String getBelsarioURL() {
        return get(KEY_BELSARIO_URL);
    }

    public String getBelsarioFilter() {
        return get(KEY_BELSARIO_FILTER);
    }

    public String getMixpanelURL() {
        return get(KEY_MIXPANEL_URL);
    }

    public String getMixpanelToken() {
        return get(KEY_MIXPANEL_TOKEN);
    }

    public String getMixpanelFilter() {
        return get(KEY_MIXPANEL_FILTER);
    }

    public String getAttributeFilter() {
        return get(KEY_ATTRIBUTE_FILTER);
    }
}
