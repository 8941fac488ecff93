/*
 * Runs when SsdpIdManager has the device's service details after a launch was tracked. It writes
 * the screen identity into the static MetricsHelper.defaultProperties, so all later events carry
 * it, and then logs SCREEN_LAUNCHED. The SCREEN_LAUNCHED_WITH_BELSARIO key written here is the one
 * trackScreenRemoteConnected waits for.
 */
package tv.belsario.screen.metrics;

import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.screen.task.ServiceInstance;
import tv.belsario.screen.task.SsdpIdManager;
import tv.belsario.utils.Logger;

final class ScreenLaunchListener implements SsdpIdManager.DeviceListener {
    final boolean launchedWithBelsario;
    final String launchParam;

    ScreenLaunchListener(boolean launchedWithBelsario, String launchParam) {
        this.launchedWithBelsario = launchedWithBelsario;
        this.launchParam = launchParam;
    }

    @Override
    public void onDeviceAvailable(ServiceInstance serviceInstance) {

        // For example, a Fire TV id "A1" and the friendly name "Den" give "A1:Den".
        String deviceId = String.format("%s:%s", serviceInstance.getFireTvId(), serviceInstance.friendlyName);

        // Becomes the distinct_id for events that set none of their own, such as sign-in, remote
        // and launch events. Playback events overwrite it with their session id.
        MetricsHelper.defaultProperties.put(MetricsProperties.Key.distinct_id, deviceId);
        MetricsHelper.defaultProperties.put(MetricsProperties.Key.SCREEN_DEVICE_ID, deviceId);
        MetricsHelper.defaultProperties.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME, serviceInstance.friendlyName);
        // The MAC address and serial number are always logged as the literal "UNKNOWN".
        MetricsHelper.defaultProperties.put(MetricsProperties.Key.SCREEN_MAC_ADDRESS, "UNKNOWN");
        MetricsHelper.defaultProperties.put(MetricsProperties.Key.SCREEN_INTERNAL_IP, serviceInstance.ipAddress);
        MetricsHelper.defaultProperties.put(MetricsProperties.Key.INTERNAL_IP_ADDRESS, serviceInstance.ipAddress);
        MetricsHelper.defaultProperties.put(MetricsProperties.Key.SCREEN_SERIAL_NUMBER, "UNKNOWN");
        MetricsHelper.defaultProperties.put(MetricsProperties.Key.SCREEN_LAUNCHED_WITH_BELSARIO, launchedWithBelsario);
        MetricsHelper.defaultProperties.put(MetricsProperties.Key.SCREEN_VZB_LAUNCH_PARAM, launchParam);

        MetricsProperties props = MetricsHelper.createProperties();

        // Logs through the adapter directly, without going through MetricsHelper.isEnabled.
        MetricsHelper.metrics.log(MetricsEvent.SCREEN_LAUNCHED, props);

        Logger.d("VZBSDK::Metrics", "trackScreenLaunched");
    }

}
