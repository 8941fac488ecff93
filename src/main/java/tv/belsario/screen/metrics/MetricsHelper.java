/*
 * Static front end for screen-side analytics. init builds the metrics adapter and a shared set of
 * default properties. Each track method, when tracking is on, copies those defaults into a fresh
 * property set, adds its own keys and logs one event through the adapter. Tracking needs both init
 * and enable, and disable stops events without dropping the adapter. ScreenLaunchListener adds the
 * screen identity keys to the defaults later, and trackScreenRemoteConnected will not log until
 * that has happened.
 */
package tv.belsario.screen.metrics;

import android.app.Application;
import android.os.Build;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.IMetrics;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.metrics.BelsarioMetrics;
import tv.belsario.screen.api.messages.SigninEvent;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.screen.task.SsdpIdManager;
import tv.belsario.utils.Logger;

public class MetricsHelper {

    private static final String TAG = "VZBSDK::Metrics";

    // adapter instance which logs the metrics events
    static IMetrics metrics;

    // Common properties shared by all events (SDK, OS and screen info)
    static MetricsProperties defaultProperties;

    // whether tracking is currently enabled
    private static boolean enabled;

    /**
     * Until this assigns metrics, isEnabled is false and every track call returns early. Calling
     * it again replaces both the adapter and the defaults, which discards any screen keys
     * ScreenLaunchListener had added.
     */
    public static void init(Application sdkApplication, JSONObject vzbApps) {
        metrics = new BelsarioMetrics(sdkApplication, ConfigManager.getInstance(), vzbApps, false);

        defaultProperties = new MetricsProperties();
        defaultProperties.put(MetricsProperties.Key.SCREEN_SDK_VERSION, "4.0.9");
        defaultProperties.put(MetricsProperties.Key.SCREEN_OS_VERSION, Build.VERSION.RELEASE);

        Logger.d(TAG, "Metrics adapter initialized");
    }

    public static void disable() {
        enabled = false;
    }

    public static void enable() {
        enabled = true;
    }

    /**
     * Both conditions matter. enabled starts false, so events are dropped after init until enable
     * is called. Calling enable without init still drops them, because metrics stays null.
     */
    private static boolean isEnabled() {
        return metrics != null && enabled;
    }

    /**
     * Each event starts from a new MetricsProperties with the defaults appended, so the per-event
     * put calls go to props and not to defaultProperties.
     */
    static MetricsProperties createProperties() {
        MetricsProperties props = new MetricsProperties();
        props.append(defaultProperties.getProperties());
        return props;
    }

    /**
     * deviceId is written as distinct_id, overriding any distinct_id in the defaults.
     * PlaybackMonitor passes its session id here. Positions and durations are logged in
     * milliseconds as given, with no conversion.
     */
    public static void trackScreenAdView(String deviceId, String videoGuid, String videoTitle, long currentPositionMs, long durationMs, boolean isLive, String adId, long adDurationMs) {
        if (!isEnabled()) {
            return;
        }

        MetricsProperties props = createProperties();
        props.put(MetricsProperties.Key.distinct_id, deviceId);

        // Asks the controller's sync session whether this GUID was started from a phone, so
        // ScreenController's instance and syncSession must exist when any playback event is
        // tracked.
        boolean isVideoLaunchedFromPhone = ScreenController.getInstance().syncSession.isLaunchedFromPhone(videoGuid);

        props.put(MetricsProperties.Key.IS_VIDEO_LAUNCHED_FROM_PHONE, isVideoLaunchedFromPhone);

        props.put(MetricsProperties.Key.VIDEO_ID, videoGuid);
        props.put(MetricsProperties.Key.VIDEO_TITLE, videoTitle);
        props.put(MetricsProperties.Key.IS_LIVE, isLive);
        props.put(MetricsProperties.Key.VIDEO_DURATION_MS, durationMs);
        props.put(MetricsProperties.Key.VIDEO_POSITION_MS, currentPositionMs);
        // The ad event is the only playback event that adds the device type from ConfigManager.
        props.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, ConfigManager.getInstance().getDeviceType());
        props.put(MetricsProperties.Key.AD_ID, adId);
        props.put(MetricsProperties.Key.AD_DURATION, adDurationMs);

        metrics.log(MetricsEvent.SCREEN_AD_VIEW, props);

        Logger.d(TAG, "trackScreenAdView");
    }

    /**
     * Has the same identity and video keys as the ad event, but no position, device type or ad
     * keys.
     */
    public static void trackScreenTVViewStart(String deviceId, String videoGuid, String videoTitle, long durationMs, boolean isLive) {
        if (!isEnabled()) {
            return;
        }

        MetricsProperties props = createProperties();
        props.put(MetricsProperties.Key.distinct_id, deviceId);

        boolean isVideoLaunchedFromPhone = ScreenController.getInstance().syncSession.isLaunchedFromPhone(videoGuid);

        props.put(MetricsProperties.Key.IS_VIDEO_LAUNCHED_FROM_PHONE, isVideoLaunchedFromPhone);

        props.put(MetricsProperties.Key.VIDEO_ID, videoGuid);
        props.put(MetricsProperties.Key.VIDEO_TITLE, videoTitle);
        props.put(MetricsProperties.Key.VIDEO_DURATION_MS, durationMs);
        props.put(MetricsProperties.Key.IS_LIVE, isLive);

        metrics.log(MetricsEvent.SCREEN_TV_VIEW_START, props);
        Logger.d(TAG, "trackScreenTVViewStart");
    }

    /**
     * The caller supplies both the millisecond values and their whole-minute forms. This method
     * logs them as passed and does not check that they agree.
     */
    public static void trackScreenTVViewDuration(String deviceId, String videoGuid, String videoTitle, boolean isLive, long currentPositionMs, long currentPositionMin, long durationMs, long elapsedTimeMs, long elapsedTimeMin) {
        if (!isEnabled()) {
            return;
        }

        MetricsProperties props = createProperties();
        props.put(MetricsProperties.Key.distinct_id, deviceId);

        boolean isVideoLaunchedFromPhone = ScreenController.getInstance().syncSession.isLaunchedFromPhone(videoGuid);

        props.put(MetricsProperties.Key.IS_VIDEO_LAUNCHED_FROM_PHONE, isVideoLaunchedFromPhone);

        props.put(MetricsProperties.Key.VIDEO_ID, videoGuid);
        props.put(MetricsProperties.Key.VIDEO_TITLE, videoTitle);
        props.put(MetricsProperties.Key.IS_LIVE, isLive);
        props.put(MetricsProperties.Key.VIDEO_POSITION_MS, currentPositionMs);
        props.put(MetricsProperties.Key.VIDEO_POSITION_MIN, currentPositionMin);
        props.put(MetricsProperties.Key.VIDEO_DURATION_MS, durationMs);
        props.put(MetricsProperties.Key.VIDEO_ELAPSED_TIME_MS, elapsedTimeMs);
        props.put(MetricsProperties.Key.VIDEO_ELAPSED_TIME_MIN, elapsedTimeMin);

        metrics.log(MetricsEvent.SCREEN_TV_VIEW_DURATION, props);

        Logger.d(TAG, "trackScreenTVViewDuration");
    }

    /**
     * No distinct_id is put here, so the event carries whatever distinct_id the defaults hold, if
     * ScreenLaunchListener has set one.
     */
    public static void trackScreenTVSignin(SigninEvent signinData) {
        if (!isEnabled() || signinData == null) {
            return;
        }

        MetricsProperties props = createProperties();
        // Null user fields are logged as empty strings, so all three keys are always present.
        props.put(MetricsProperties.Key.USER_ID, signinData.getUserId() == null ? "" : signinData.getUserId());
        props.put(MetricsProperties.Key.USER_LOGIN, signinData.getUserLogin() == null ? "" : signinData.getUserLogin());
        props.put(MetricsProperties.Key.USER_FULLNAME, signinData.getUserFullName() == null ? "" : signinData.getUserFullName());

        metrics.log(MetricsEvent.SCREEN_TV_SIGNIN, props);

        Logger.d(TAG, "trackScreenTVSignin");
    }

    public static void trackScreenLaunched(boolean launchedWithBelsario, String launchParam) {

        if (!isEnabled()) {
            Logger.d(TAG, "tackScreenLaunched event ignored. Metrics adapter has not initialized");
            return;
        }

        // Nothing is logged here. The launch event is logged in
        // ScreenLaunchListener.onDeviceAvailable once SsdpIdManager has a device, and that
        // callback also fills in the screen keys in the defaults.
        SsdpIdManager.getInstance().whenAvailable(new ScreenLaunchListener(launchedWithBelsario, launchParam));
    }

    /**
     * Returns true only when the event was logged. It returns false when tracking is off, when the
     * info is null, or before the launch details are in the defaults, so callers can retry.
     */
    public static boolean trackScreenRemoteConnected(JSONObject vzbRemoteInfo) {

        if (!isEnabled()) {
            Logger.w(TAG, "trackScreenRemoteConnected event ignored. Metrics adapter has not initialized");
            return false;
        }

        if (vzbRemoteInfo == null) {
            Logger.w(TAG, "trackScreenRemoteConnected event ignored. RemoteInfo is null");
            return false;
        }

        // SCREEN_LAUNCHED_WITH_BELSARIO is written in ScreenLaunchListener, so remote events wait
        // until the launch event has filled in the screen details.
        if (!defaultProperties.has(MetricsProperties.Key.SCREEN_LAUNCHED_WITH_BELSARIO)) {
            Logger.w(TAG, "tackScreenRemoteConnected event ignored. Default properties not yet set");
            return false;
        }

        MetricsProperties props = createProperties();
        // The remote info JSON object is stored whole under one key rather than split into
        // separate properties.
        props.put(MetricsProperties.Key.CONNECTED_REMOTE, vzbRemoteInfo);
        metrics.log(MetricsEvent.SCREEN_REMOTE_CONNECTED, props);

        Logger.d(TAG, "trackScreenRemoteConnected");

        return true;
    }


}
