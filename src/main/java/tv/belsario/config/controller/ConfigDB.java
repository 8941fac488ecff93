/*
 * Every field is static, so instances are only handles onto one shared state. Most setters replace
 * a whole reference. Allowed screen devices instead build up across calls. Features are stored as
 * strings and turned into types by their getters, with fallbacks. setContext must come before
 * setFullConfig for the config to be persisted, and before loadTestConfig for anything to be
 * loaded.
 */
package tv.belsario.config.controller;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ChannelConfig;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.config.api.SystemConfig;
import tv.belsario.config.api.applet.AppletConfig;
import tv.belsario.config.api.ui.UIConfig;
import tv.belsario.utils.Logger;

/**
 * The configuration store. Its data is process-wide: every {@code new ConfigDB()} reads and writes
 * the same values, so the manager, the fetcher and the parser share what each of them sets.
 * The full config is also kept in local storage, where {@link #loadTestConfig()} reads it back.
 */
public class ConfigDB {

    private static final String LOG_TAG = "ConfigDB";

    /**
     * Volatile makes each new reference visible to every thread at once. A reader sees either the
     * old value or the new one, never a half-written one.
     */
    private static volatile String sAppId;
    private static volatile Context sContext;
    private static volatile JSONObject sFullConfig;
    private static volatile String sExternalIPV4Address;
    private static volatile String sKind;
    private static volatile String sUpdated;
    /**
     * Insertion-ordered and synchronized. A device type added again replaces its config but keeps
     * its first position.
     */
    private static final Map<String, ScreenDeviceConfig> sAllowedScreenDevices =
            Collections.synchronizedMap(new LinkedHashMap<String, ScreenDeviceConfig>());
    /**
     * setFeatures replaces this whole map; the map passed in becomes the store itself, not a copy.
     */
    private static volatile ConcurrentHashMap<String, String> sFeatures = new ConcurrentHashMap<String, String>();
    private static volatile ConcurrentHashMap<String, String> sMetricsParams = new ConcurrentHashMap<String, String>();
    private static volatile ChannelConfig sChannelKeys;
    private static volatile SystemConfig sSystemConfig;
    private static volatile UIConfig sUIConfig;
    private static volatile List<String> sTestIPs;
    private static volatile SyncChannelConfig sSyncChannelConfig;
    private static volatile AppletConfig sAppletConfig;

    public void setAppId(String appId) {
        sAppId = appId;
    }

    public String getAppId() {
        return sAppId;
    }

    public void setContext(Context context) {
        sContext = context;
    }

    public Context getContext() {
        return sContext;
    }

    /**
     * Without a context the config stays in memory only. Once a context is set, a null fullConfig
     * throws NullPointerException from toString.
     */
    public void setFullConfig(JSONObject fullConfig) {
        sFullConfig = fullConfig;
        if (sContext != null) {
            new ConfigLocalStorageManager().putData(fullConfig.toString());
        }
    }

    public void setExternalIPV4Address(String externalIPV4Address) {
        sExternalIPV4Address = externalIPV4Address;
    }

    public String getExternalIPV4Address() {
        return sExternalIPV4Address;
    }

    public void setKind(String kind) {
        sKind = kind;
    }

    public void setUpdated(String updated) {
        sUpdated = updated;
    }

    public void addAllowedScreenDevices(ScreenDeviceConfig screenDeviceConfig) {
        // Keyed by device type, so adding a second config of the same type replaces the first.
        sAllowedScreenDevices.put(screenDeviceConfig.mDeviceType, screenDeviceConfig);
    }

    /** @return the types of the allowed screen devices */
    public Set<String> getAllowedDeviceSet() {
        // Iterating a synchronized map's view needs the map's monitor. The caller gets a snapshot
        // that later additions do not change.
        synchronized (sAllowedScreenDevices) {
            return new HashSet<String>(sAllowedScreenDevices.keySet());
        }
    }

    public ScreenDeviceConfig getScreenDeviceConfig(String screenDeviceType) {
        return sAllowedScreenDevices.get(screenDeviceType);
    }

    /** Feature values as the config gives them, e.g. "true" or "3". */
    public void setFeatures(ConcurrentHashMap<String, String> features) {
        // The map passed in is stored by reference; later changes by the caller reach getFeatures
        // and the typed getters.
        sFeatures = features;
    }

    public ConcurrentHashMap<String, String> getFeatures() {
        return sFeatures;
    }

    /**
     * parseBoolean is true only for "true", in any letter case. So "yes" or "1" read as false, and
     * defValue applies only when the key is absent.
     */
    public boolean getFeatureBooleanConfig(String key, boolean defValue) {
        String value = sFeatures.get(key);
        return (value != null) ? Boolean.parseBoolean(value) : defValue;
    }

    /**
     * "3" gives 3. A missing key, "3.5", "abc" or a value beyond int range all give defValue.
     */
    public int getFeatureIntegerConfig(String key, int defValue) {
        String value = sFeatures.get(key);
        try {
            return (value != null) ? Integer.parseInt(value) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void setMetricsParams(ConcurrentHashMap<String, String> metricsParams) {
        sMetricsParams = metricsParams;
    }

    public ConcurrentHashMap<String, String> getMetricsParams() {
        return sMetricsParams;
    }

    public void setChannelKeys(ChannelConfig channelKeys) {
        sChannelKeys = channelKeys;
    }

    public ChannelConfig getChannelKeys() {
        return sChannelKeys;
    }

    public void setSystemConfig(SystemConfig systemConfig) {
        sSystemConfig = systemConfig;
    }

    public SystemConfig getSystemConfig() {
        return sSystemConfig;
    }

    public void setUIConfig(UIConfig uiConfig) {
        sUIConfig = uiConfig;
    }

    public UIConfig getUIConfig() {
        return sUIConfig;
    }

    public void setTestIPs(List<String> testIPs) {
        sTestIPs = testIPs;
    }

    public List<String> getTestIPs() {
        return sTestIPs;
    }

    public void setSyncChannelConfig(SyncChannelConfig syncChannelConfig) {
        sSyncChannelConfig = syncChannelConfig;
    }

    /**
     * This is static, unlike the other accessors, so it can be read without an instance. It
     * returns the same shared field either way.
     */
    public static SyncChannelConfig getSyncChannelConfig() {
        return sSyncChannelConfig;
    }

    public void setAppletConfig(AppletConfig appletConfig) {
        sAppletConfig = appletConfig;
    }

    public AppletConfig getAppletConfig() {
        return sAppletConfig;
    }

    /**
     * Loads the config kept in local storage by the last fetch, in place of one from the config
     * service.
     */
    public void loadTestConfig() {
        // Without a context there is no local storage to read, so nothing is loaded.
        if (sContext == null) {
            return;
        }
        ConfigLocalStorageManager storage = new ConfigLocalStorageManager();
        // When nothing has been stored yet, the call leaves the current values as they are.
        if (storage.isDataAvailableInLocalStorage()) {
            try {
                // The stored JSON goes through the same parser as a fetched response. A parse
                // error is logged and not rethrown.
                new ConfigResponseParser().parse(storage.getData());
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "Stored config could not be parsed: " + e.getMessage());
            }
        }
    }

    @Override
    public String toString() {
        // Lists the identifying and routing values only. The full JSON, system, UI and applet
        // configs and test IPs are left out.
        return "ConfigDB{appId=" + sAppId + ", kind=" + sKind + ", updated=" + sUpdated
                + ", externalIP=" + sExternalIPV4Address + ", allowedDevices=" + getAllowedDeviceSet()
                + ", features=" + sFeatures + ", metricsParams=" + sMetricsParams
                + ", channelKeys=" + sChannelKeys + ", syncChannelConfig=" + sSyncChannelConfig + "}";
    }
}
