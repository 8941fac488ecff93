/*
 * Handles a discovered device when the channel comes from local SDK config. ConfigManager computes
 * the channel ID from the app ID, the device type and the device's UUID, and the ID is then handed
 * to the controller.
 */
package tv.belsario.screen.sync;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.screen.task.ServiceInstance;
import tv.belsario.screen.task.SsdpIdManager;
import tv.belsario.utils.Logger;

class SdkConfigCallback implements SsdpIdManager.DeviceListener {

    final SyncController controller;
    final String appId;
    final String deviceType;

    SdkConfigCallback(SyncController controller, String appId, String deviceType) {
        this.controller = controller;
        this.appId = appId;
        this.deviceType = deviceType;
    }

    @Override
    public void onDeviceAvailable(ServiceInstance deviceInfo) {
        String channelID = ConfigManager.getInstance().getChannelIDWithMD5Hash(appId, deviceType, deviceInfo.getUuid());
        Logger.i("VZBSDK_SyncController", String.format(
                "Using SDK CONFIG with Device ID\nappId      = %s\ndeviceType = %s\ndeviceId   = %s\nchannel    = %s\n",
                appId, deviceType, deviceInfo.getUuid(), channelID));
        // Unlike the cloud path, the ID is not checked for emptiness before connecting.
        controller.connect(channelID);
    }
}
