/*
 * Metrics implementation for the screen side. It reports AdvertisingIdClientFactory.FIRE_TV as its
 * device type, adds SCREEN_ device attributes once at construction, and refreshes
 * advertising-tracking attributes on every log. Both additions go into the base attributes shared
 * with BaseMetricsImpl.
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

public class ReceiverMetricsImpl extends BaseMetricsImpl {

    public ReceiverMetricsImpl(Context context, ConfigManager configManager, JSONObject customAttributes) {
        super(context, configManager, customAttributes);
    }

    ReceiverMetricsImpl(Context context, ConfigManager configManager, JSONObject customAttributes, MetricsRouter metricsRouter) {
        super(context, configManager, customAttributes, metricsRouter);
    }

    @Override
    protected String getDeviceType() {
        return AdvertisingIdClientFactory.FIRE_TV;
    }

    @Override
    protected void populateDefaultProperties() {
        super.populateDefaultProperties();
        try {
            // Make and model come from android.os.Build, and the device ID is the same value
            // BaseMetricsImpl stores as distinct_id.
            baseProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE.toString(), configManager.getDeviceType());
            baseProperties.put(MetricsProperties.Key.SCREEN_DEVICE_ID.toString(), configManager.getDeviceID());
            baseProperties.put(MetricsProperties.Key.SCREEN_DEVICE_MAKE.toString(), Build.MANUFACTURER);
            baseProperties.put(MetricsProperties.Key.SCREEN_DEVICE_MODEL.toString(), Build.MODEL);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Error populating default metrics properties: " + e.getLocalizedMessage());
        }
    }

    @Override
    protected void populateDynamicProperties() {
        // Runs under the instance lock taken by log, after the base timestamp and network values
        // are refreshed.
        super.populateDynamicProperties();

        String limitTracking = advertisingIdClient.getLimitAdTracking();
        // The advertising ID is read again for each event and upper-cased; SCREEN_IDFV below
        // reuses the configured device ID.
        String idfa = advertisingIdClient.getDeviceIDFA().toUpperCase();

        try {
            baseProperties.put(MetricsProperties.Key.SCREEN_LIMIT_AD_TRACKING.toString(), limitTracking);
            baseProperties.put(MetricsProperties.Key.SCREEN_IDFA.toString(), idfa);
            baseProperties.put(MetricsProperties.Key.SCREEN_IDFV.toString(), configManager.getDeviceID());
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error adding idfa");
        }
    }
}
