/*
 * Watches every service the scanner reports and acts only on the one whose IP equals this device's
 * IPv4 address. On that match it records the service's UUID and instance on the SsdpIdManager,
 * saves the id, stops the scan and removes itself from the scanner. It then hands the instance to
 * each listener queued by whenAvailable and empties that queue.
 */
package tv.belsario.screen.task;

import java.util.Locale;

import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;

/**
 * Listens to all ssdp messages, and responds when this device's ip address is found.
 */
class DeviceIdListener implements SsdpScanner.ServiceListener {

    final SsdpIdManager manager;

    DeviceIdListener(SsdpIdManager manager) {
        this.manager = manager;
    }

    @Override
    public void onServiceFound(ServiceInstance device) {
        Logger.d("SSDPIDManager", "Service detected: " + device.ipAddress);
        if (new NetworkUtils().getIPV4Address().equals(device.ipAddress)) {
            // getUuid returns "NONE" when the USN lacks a long enough second field, and that value
            // is still stored and saved.
            this.manager.deviceId = device.getUuid();
            this.manager.serviceInstance = device;

            Logger.d("SSDPIDManager", String.format(Locale.US,
                    "This device's service found!\n\tIP = %s\n\tID = %s\n\tDiscovered in: %dms",
                    device.ipAddress, this.manager.deviceId, this.manager.elapsedMillis()));

            this.manager.saveDeviceId(this.manager.deviceId);
            this.manager.scanner.stopScan();
            this.manager.scanner.removeListener(this);

            // If any deviceListeners are waiting, respond to them.
            if (this.manager.listeners != null) {
                for (SsdpIdManager.DeviceListener listener : this.manager.listeners) {
                    listener.onDeviceAvailable(device);
                }
                this.manager.listeners.clear();
            }
        }
    }
}
