/*
 * Process-wide singleton that learns this device's id by scanning for DIAL services until one
 * reports this device's own IP. start loads the last saved id, creates the listener queue, and
 * starts an SsdpScanner with a DeviceIdListener attached. That listener later fills deviceId and
 * serviceInstance, saves the id and drains the queue. whenAvailable answers at once if
 * serviceInstance is set and otherwise queues the caller, so start must run before a caller can be
 * queued.
 */
package tv.belsario.screen.task;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.screen.control.ScreenController;
import tv.belsario.utils.Logger;

/**
 * Responsible for doing SSDP scans to determine a unique string ID for this device.
 */
@SuppressWarnings("unused")
public class SsdpIdManager {
    private static final String TAG = "SSDPIDManager";

    private static final String PREFS_NAME = "belsario_ssdp_id_manager";
    private static final String DEVICE_ID_KEY = "belsario_device_id";

    public interface DeviceListener {
        void onDeviceAvailable(ServiceInstance device);
    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile SsdpIdManager instance;

    volatile String deviceId;
    ServiceInstance serviceInstance;
    SsdpScanner scanner;

    CopyOnWriteArraySet<DeviceListener> listeners;
    private long startTimeMillis;

    /**
     * Created once per manager and reused, so removeListener in DeviceIdListener finds the same
     * object that start added.
     */
    private SsdpScanner.ServiceListener listener = new DeviceIdListener(this);

    public static SsdpIdManager getInstance() {
        if (SsdpIdManager.instance == null) {
            synchronized (SsdpIdManager.class) {
                if (SsdpIdManager.instance == null) {
                    SsdpIdManager.instance = new SsdpIdManager();
                }
            }
        }
        return SsdpIdManager.instance;
    }

    public void start() {
        this.listeners = new CopyOnWriteArraySet<>();
        // Reset on every start, so elapsedMillis measures from the latest start.
        this.startTimeMillis = System.currentTimeMillis();

        this.deviceId = this.loadDeviceId();
        // The stored id is null on first run, since getString falls back to null.
        Logger.d(TAG, String.format("Reading initial device id from storage: %s in %dms", this.deviceId, this.elapsedMillis()));
        this.scanner = new SsdpScanner();
        this.scanner.addListener(this.listener);
        this.scanner.addSearchTarget();
        this.scanner.startScan();
    }

    public void whenAvailable(DeviceListener listener) {
        if (this.serviceInstance != null) {
            Logger.d(TAG, "Device available! " + this.serviceInstance.toString());
            if (listener != null) {
                listener.onDeviceAvailable(this.serviceInstance);
            }
        } else {
            Logger.d(TAG, "DeviceId not available, waiting for update...");
            this.listeners.add(listener);
        }
    }

    final long elapsedMillis() {
        return System.currentTimeMillis() - this.startTimeMillis;
    }

    private String loadDeviceId() {
        Context context = ScreenController.getInstance().context;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(DEVICE_ID_KEY, null);
    }

    void saveDeviceId(String id) {
        Context context = ScreenController.getInstance().context;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread.
        prefs.edit().putString(DEVICE_ID_KEY, id).commit();
    }
}
