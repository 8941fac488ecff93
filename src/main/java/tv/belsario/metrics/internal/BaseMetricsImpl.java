/*
 * Shared core of the metrics implementations: it keeps three attribute sets and merges them into
 * each event before handing the event to a MetricsRouter. Custom attributes are prefixed and
 * stored by setCustomAttributes, and default attributes are filled once at construction. Dynamic
 * attributes such as the timestamp and network state are rewritten into the same base object on
 * each log. Merging and the dynamic refresh share the instance lock, while sending happens outside
 * it.
 */
package tv.belsario.metrics.internal;

import android.content.Context;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.environment.Environment;
import tv.belsario.config.environment.net.NetworkInfo;
import tv.belsario.metrics.IMetrics;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.metrics.internal.ads.AdvertisingIdClientFactory;
import tv.belsario.metrics.internal.ads.AdvertisingIdClientInterface;
import tv.belsario.utils.Logger;

abstract class BaseMetricsImpl implements IMetrics {
    protected final String LOG_TAG = "BaseMetricsImpl";

    protected final ConfigManager configManager;
    private final MetricsRouter metricsRouter;

    // base props populated by this class and derived classes
    protected final JSONObject baseProperties;

    // custom user-provided attributes
    private JSONObject customProperties;

    protected final AdvertisingIdClientInterface advertisingIdClient;

    abstract String getDeviceType();

    /**
     * Subclass overrides of getDeviceType and populateDefaultProperties run from here, before the
     * subclass constructor body, so they may rely only on fields this class has already set.
     * advertisingIdClient is assigned before populateDefaultProperties, so that method can use it.
     */
    BaseMetricsImpl(Context context, ConfigManager configManager, JSONObject customAttributes) {
        this.configManager = configManager;
        this.metricsRouter = new MetricsRouter(configManager);
        this.baseProperties = new JSONObject();
        setCustomAttributes(customAttributes);

        this.advertisingIdClient = AdvertisingIdClientFactory.getAdvertisingIdClient(context, getDeviceType());

        populateDefaultProperties();
    }

    /**
     * Same setup as the other constructor, but with a caller-supplied router, which lets the
     * sending side be replaced.
     */
    BaseMetricsImpl(Context context, ConfigManager configManager, JSONObject customAttributes, MetricsRouter metricsRouter) {
        this.configManager = configManager;
        this.metricsRouter = metricsRouter;
        this.baseProperties = new JSONObject();
        setCustomAttributes(customAttributes);

        this.advertisingIdClient = AdvertisingIdClientFactory.getAdvertisingIdClient(context, getDeviceType());

        populateDefaultProperties();
    }

    /**
     * Sets customized attributes for the Belsario metrics.
     *
     * @param customAttributes JSONObject containing customized attributes use for metrics
     */
    @Override
    public synchronized void setCustomAttributes(final JSONObject customAttributes) {
        // Held under the same lock log uses, so each event merges either the old set or the new
        // set in full; a null argument yields an empty set.
        this.customProperties = this.prefixCustomAttributeKeys(customAttributes);
    }

    protected void populateDefaultProperties() {
        try {
            baseProperties.put(MetricsProperties.Key.APP_ID.toString(), configManager.getAppID());
            baseProperties.put(MetricsProperties.Key.distinct_id.toString(), configManager.getDeviceID());

        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Error populating default metrics properties: " + e.getLocalizedMessage());
        }
    }

    /**
     * Refreshed on every log call; log calls it holding the instance lock, as baseProperties is
     * shared.
     */
    protected void populateDynamicProperties() {
        try {
            // Milliseconds since the epoch at the time of logging.
            baseProperties.put(MetricsProperties.Key.VZB_TIMESTAMP.toString(), Calendar.getInstance().getTimeInMillis());
            NetworkInfo netInfo = Environment.getNetworkInfo();
            String ssid = netInfo.getSsid();
            String bssid = netInfo.getBssid();
            String externalIp = netInfo.getExternalIpAddress();
            boolean connected = netInfo.isConnectedToLocalNetwork();

            baseProperties.put(MetricsProperties.Key.WIFI_CONNECTED.toString(), connected);
            // Null or empty network values are sent as UNKNOWN rather than left out.
            baseProperties.put(MetricsProperties.Key.WIFI_SSID.toString(), (TextUtils.isEmpty(ssid) ? "UNKNOWN" : ssid));
            baseProperties.put(MetricsProperties.Key.WIFI_BSSID.toString(), (TextUtils.isEmpty(bssid) ? "UNKNOWN" : bssid));
            baseProperties.put(MetricsProperties.Key.EXTERNAL_IP_ADDRESS.toString(), (TextUtils.isEmpty(externalIp) ? "UNKNOWN" : externalIp));

        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Error populating dynamic metrics properties: " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds a new object whose keys are CUSTOM_ plus the original key, all upper-cased, so color
     * becomes CUSTOM_COLOR and a custom key cannot overwrite a built-in one such as APP_ID. Keys
     * that differ only in case collapse into one, and the one iterated last wins.
     */
    final JSONObject prefixCustomAttributeKeys(JSONObject customAttributes) {
        JSONObject resultObj = new JSONObject();
        if (customAttributes != null) {
            Iterator<String> keys = customAttributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    resultObj.put(String.format("CUSTOM_%s", key).toUpperCase(), customAttributes.opt(key));
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "Error prefixing custom attribute keys : " + e.getLocalizedMessage());
                }
            }
        }
        return resultObj;
    }

    /**
     * Logs a new metrics event.  The event will be filtered and attributes scrubbed
     * according to the configured metrics filters.
     */
    @Override
    public void log(MetricsEvent metricsEvent, MetricsProperties metricsProperties) {

        synchronized (this) {
            // The caller's properties take precedence over custom attributes, and both take
            // precedence over base attributes in the merge below. For example, an event that sets
            // APP_ID keeps its own value instead of the configured app ID. The caller's object is
            // modified in place.
            metricsProperties.combine(customProperties);

            // Must run before the base merge so that the new timestamp and network values written
            // into the shared object are the ones copied.
            populateDynamicProperties();

            // Merge with the base properties
            metricsProperties.combine(baseProperties);
        }

        // Now log the adjusted properties
        metricsRouter.send(metricsEvent, metricsProperties);
    }

}
