/*
 * Reacts to a discovered device by taking the sync channel from a cloud-supplied channel config.
 * When the enriched config yields a channel ID, the controller connects to it; otherwise the
 * controller falls back to startChannel.
 */
package tv.belsario.screen.sync;

import android.text.TextUtils;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.task.ServiceInstance;
import tv.belsario.screen.task.SsdpIdManager;
import tv.belsario.utils.Logger;

class CloudConfigCallback implements SsdpIdManager.DeviceListener {

    final SyncController controller;
    final SyncChannelConfig config;

    CloudConfigCallback(SyncController controller, SyncChannelConfig config) {
        this.controller = controller;
        this.config = config;
    }

    @Override
    public void onDeviceAvailable(ServiceInstance deviceInfo) {
        String channelID = controller.enrichChannelConfig(config, deviceInfo).getChannelId();

        // TextUtils.isEmpty treats both null and "" as empty, so either case goes to the fallback.
        if(!TextUtils.isEmpty(channelID)) {
            Logger.i("VZBSDK_SyncController", String.format("Using CLOUD CONFIG \nchannel    = %s\n", channelID));
            controller.connect(channelID);
        } else {
            controller.startChannel();
        }
    }
}
