/*
 * Supplies the key/value data the channel config factory uses to fill in a sync channel config. It
 * combines addresses and app identity from ConfigManager with the discovered device's serial
 * number, friendly name and UUID.
 */
package tv.belsario.screen.sync;

import java.util.HashMap;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.screen.task.ServiceInstance;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.Logger;

class SyncChannelEnricher implements SyncChannelConfigFactory.ChannelConfigDataProvider {

    final SyncController controller;
    final ServiceInstance deviceInfo;

    SyncChannelEnricher(SyncController controller, ServiceInstance deviceInfo) {
        this.controller = controller;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public HashMap<String, String> getData() {
        HashMap<String, String> configData = new HashMap<String, String>();
        try {
            configData.put("int_ip", ConfigManager
                    .getInstance().getInternalIPV4Address());
            // Device keys are added only when a device was found; with a null device the map holds
            // just the ConfigManager values.
            if (deviceInfo != null) {
                configData.put("serial_number", deviceInfo.serialNumber);
                configData.put("friendly_name", deviceInfo.friendlyName);
                configData.put("device_id", deviceInfo.getUuid());
            }
            configData.put("app_id", ConfigManager.getInstance()
                    .getAppID());
            configData.put("device_type", ConfigManager
                    .getInstance().getDeviceType());
            configData.put("ext_ip", ConfigManager
                    .getInstance().getExternalIPV4Address());
        }
        catch (Exception e) {
            // An exception stops filling at the failing entry, so the caller gets a partial map;
            // for example, a failure reading the app ID leaves out app_id, device_type and ext_ip.
            Logger.e("VZBSDK_SyncController", "Exception in providing channel config data " + e.getMessage());
        }
        return configData;
    }
}
