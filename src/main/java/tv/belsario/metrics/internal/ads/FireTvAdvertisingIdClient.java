package tv.belsario.metrics.internal.ads;

import android.content.Context;
import android.provider.Settings;

import tv.belsario.utils.Logger;

public class FireTvAdvertisingIdClient implements AdvertisingIdClientInterface {

    private static final String LOG_TAG = "FireTvAdvertisingIdClient";
    private Context context;

    /**
     * Instead of creating this instance by calling <code>new FireTvAdvertisingIdClient(context)</code>,
     * always call factory method <code>AdvertisingIdClientFactory#getAdvertisingIdClient</code>
     */
    FireTvAdvertisingIdClient(Context context) {
        // Holds the application context so the client never keeps an Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Fetches Limit Ad Tracking status from the system secure settings.
     *
     * @return Limit Ad Tracking value.
     */
    public String getLimitAdTracking() {
        String isLimitAdTrackingEnabled;

        try {
            // Any nonzero setting counts as limited; getInt throws when the key is absent, which
            // lands in the catch.
            isLimitAdTrackingEnabled = String.valueOf(Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking") != 0);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Error checking isLimitAdTrackingEnabled" + e.getMessage());
            isLimitAdTrackingEnabled = "UNKNOWN";
        }

        Logger.d(LOG_TAG, "Limit Ad tracking = " + isLimitAdTrackingEnabled);
        return isLimitAdTrackingEnabled;
    }


    /**
     * Fetches Advertising Id from the system secure settings
     *
     * @return Device's Advertising ID, "UNKNOWN" if unable to fetch
     */
    public String getDeviceIDFA() {
        String advertisingId;
        try {
            advertisingId = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        } catch (Exception e) {
            Logger.d(LOG_TAG, e.getLocalizedMessage());
            advertisingId = "UNKNOWN";
        }

        // getString returns null for a missing key without throwing, so null needs its own check
        // to keep the "UNKNOWN" contract.
        if (advertisingId == null) {
            advertisingId = "UNKNOWN";
        }

        Logger.d(LOG_TAG, "Advertising ID = " + advertisingId);
        return advertisingId;
    }
}
