package tv.belsario.metrics.internal.ads;

import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AdvertisingIdClientFactory {

    public static final String ANDROID = "android";
    public static final String FIRE_TV = "firetv";
    public static final String UNKNOWN = "unknown";

    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceType {
    }

    /**
     * Factory to get correct AdvertisingIdClient implementation.
     *
     * @param deviceType "android" uses the Google Play Services SDK, "firetv" uses the Fire TV
     *                   secure settings, anything else gets a no-op client.
     * @return AdvertisingIdClient implementation.
     */
    public static AdvertisingIdClientInterface getAdvertisingIdClient(Context context, @DeviceType String deviceType) {
        // Matching ignores case, so "Android" and "FIRETV" also select a real client.
        if (ANDROID.equalsIgnoreCase(deviceType)) {
            return new MobileAdvertisingIdClient(context);
        } else if (FIRE_TV.equalsIgnoreCase(deviceType)) {
            return new FireTvAdvertisingIdClient(context);
        } else {
            return new NoOpAdvertisingIdClient();
        }
    }
}
