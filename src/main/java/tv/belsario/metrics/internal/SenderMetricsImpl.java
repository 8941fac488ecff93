/*
 * Metrics sender for Android devices built on BaseMetricsImpl. It reports the factory's "android"
 * device type, and after each base populate step it adds its own entries to the shared
 * baseProperties JSON: device identity in the default step, and limit-ad-tracking plus advertising
 * ID in the dynamic step.
 */
package tv.belsario.metrics.internal;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.metrics.internal.ads.AdvertisingIdClientFactory;
import tv.belsario.utils.Logger;

public class SenderMetricsImpl extends BaseMetricsImpl {

    public SenderMetricsImpl(Context context, ConfigManager configManager, JSONObject customAttributes) {
        super(context, configManager, customAttributes);
    }

    /**
     * Package-private variant that passes a caller-supplied MetricsRouter to the base class.
     */
    SenderMetricsImpl(Context context, ConfigManager configManager, JSONObject customAttributes, MetricsRouter metricsRouter) {
        super(context, configManager, customAttributes, metricsRouter);
    }

    @Override
    protected String getDeviceType() {
        // The factory matches this value case-insensitively and returns the Play Services client
        // for it.
        return AdvertisingIdClientFactory.ANDROID;
    }

    @Override
    protected void populateDefaultProperties() {
        // Base entries are put first, so a key repeated below replaces the base value, since
        // JSONObject.put overwrites.
        super.populateDefaultProperties();

        // Add properties that should persist
        try {
            baseProperties.put(MetricsProperties.Key.REMOTE_DEVICE_TYPE.toString(), "Android");
            baseProperties.put(MetricsProperties.Key.REMOTE_DEVICE_ID.toString(), this.configManager.getDeviceID());
            baseProperties.put(MetricsProperties.Key.REMOTE_DEVICE_MAKE.toString(), android.os.Build.MANUFACTURER);
            baseProperties.put(MetricsProperties.Key.REMOTE_DEVICE_MODEL.toString(), android.os.Build.MODEL);
        } catch (JSONException jsonEx) {
            // A failed put skips the remaining puts, but keys already added stay.
            Logger.e("BaseMetricsImpl", "Error populating default metrics properties: " + jsonEx.getLocalizedMessage());
        }
    }

    @Override
    protected void populateDynamicProperties() {
        super.populateDynamicProperties();

        String limitAdTracking = this.advertisingIdClient.getLimitAdTracking();
        // The shown clients return "UNKNOWN" instead of null, and upper-casing leaves that
        // unchanged.
        String deviceIdfa = advertisingIdClient.getDeviceIDFA().toUpperCase();

        try {
            baseProperties.put(MetricsProperties.Key.REMOTE_LIMIT_AD_TRACKING.toString(), limitAdTracking);
            baseProperties.put(MetricsProperties.Key.IDFA.toString(), deviceIdfa);
        } catch (Exception e) {
            Logger.e("BaseMetricsImpl", "Error adding idfa");
        }
    }
}
