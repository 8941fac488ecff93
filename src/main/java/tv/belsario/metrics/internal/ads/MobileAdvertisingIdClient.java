package tv.belsario.metrics.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import tv.belsario.utils.Logger;

public class MobileAdvertisingIdClient implements AdvertisingIdClientInterface {

    private static final String LOG_TAG = "MobileAdvertisingIdClient";
    private final Context context;

    /**
     * Instead of creating this instance by calling <code>new MobileAdvertisingIdClient(context)</code>,
     * always call respective factory method <code>AdvertisingIdClientFactory#getAdvertisingIdClient</code>
     */
    MobileAdvertisingIdClient(Context context) {
        // The application context outlives the caller, which matters because the Play Services
        // lookup may run well after construction.
        this.context = context.getApplicationContext();
    }

    /**
     * Fetches Limit Ad Tracking status from Android Advertising library.
     *
     * @return Limit Ad Tracking value.
     */
    @Override
    public String getLimitAdTracking() {
        String isLimitAdTrackingEnabled;

        try {
            // This call blocks and throws on the main thread, so callers should run it in the
            // background; any failure yields "UNKNOWN".
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            isLimitAdTrackingEnabled = String.valueOf(info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error checking isLimitAdTrackingEnabled" + e.getMessage());
            isLimitAdTrackingEnabled = "UNKNOWN";
        }

        Logger.v(LOG_TAG, "Limit Ad tracking = " + isLimitAdTrackingEnabled);
        return isLimitAdTrackingEnabled;
    }


    /**
     * Fetches Android Advertising Id from PlayServices library
     *
     * @return Device's Advertising ID, "UNKNOWN" if unable to fetch
     */
    @Override
    public String getDeviceIDFA() {
        String advertisingId;
        try {
            // Each call fetches the info again and does not share the lookup made by
            // getLimitAdTracking.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // getId may return null, for example after the user resets or opts out; that gives
            // "UNKNOWN".
            advertisingId = info.getId() != null ? info.getId() : "UNKNOWN";
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error getting IDFA " + e.getMessage());
            advertisingId = "UNKNOWN";
        }
        Logger.v(LOG_TAG, "IDFA = " + advertisingId);
        return advertisingId;
    }
}
