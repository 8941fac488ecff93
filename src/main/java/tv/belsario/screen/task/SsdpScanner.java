/*
 * Runs SSDP discovery on three background tasks that share one SsdpSocket. A sender multicasts an
 * M-SEARCH for each search target every 100 ms, a unicast receiver reads replies to those
 * searches, and a multicast receiver reads announcements. Each supported response with a location
 * goes to ServiceInfoFetcher, and the completed instance comes back through ServiceInfoCallback to
 * the registered ServiceListeners. startScan creates the socket if needed and starts whichever
 * tasks are not running; stopScan clears their flags, cancels them and closes the socket.
 */
package tv.belsario.screen.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * SSDP scanner that repeatedly searches the network.
 */
public class SsdpScanner {
    static final String TAG = SsdpScanner.class.getSimpleName();
    static final String PERF_TAG = "SSDPPerformance";

    private static final long SCAN_INTERVAL_MS = 100;

    /**
     * Start time of the latest search round, shared with the receivers so they can log how long
     * after it a response arrived; -1 until the first round.
     */
    private long lastScanStartMillis = -1;

    /**
     * Each loop flag is set by its own task when it begins, and cleared by stopScan or when the
     * loop exits; startScan reads it to decide whether to spawn that task again.
     */
    private boolean sendRunning = false;
    private boolean multicastRunning = false;
    private boolean unicastRunning = false;
    private boolean multicastEnabled = true;

    private Future<?> sendFuture;
    private Future<?> multicastFuture;
    private Future<?> unicastFuture;

    SsdpSocket ssdpSocket;
    private ArrayList<String> searchTargets = new ArrayList<String>();

    public void requestServiceInfo(ServiceInstance serviceInstance) {
        // parseResponse uses "NONE" when a message had no LOCATION header, so there is no
        // description URL to fetch.
        if (serviceInstance.location.equalsIgnoreCase("NONE")) {
            Logger.v(SsdpScanner.PERF_TAG, "Service URL is NONE " + serviceInstance.toString());
            return;
        }

        long endTimeMillis = System.currentTimeMillis();
        Logger.v(SsdpScanner.PERF_TAG, "---------- REQUEST Instance dump----------");
        Logger.v(SsdpScanner.PERF_TAG, "Timestamp = " + endTimeMillis);
        Logger.v(SsdpScanner.PERF_TAG, serviceInstance.toString());
        Logger.v(SsdpScanner.PERF_TAG, "---------- REQUEST Instance dump----------");

        new ServiceInfoFetcher().fetchServiceInfo(serviceInstance.location, serviceInstance, new ServiceInfoCallback(this));
    }

    void notifyListeners(ServiceInstance serviceInstance) {
        for (ServiceListener l : this.listeners) {
            l.onServiceFound(serviceInstance);
        }
    }

    /**
     * A copy-on-write set lets listeners add or remove themselves while notifyListeners is
     * iterating, as DeviceIdListener does.
     */
    private CopyOnWriteArraySet<ServiceListener> listeners = new CopyOnWriteArraySet<>();

    public void addSearchTarget() {
        // This is the only target the shown code adds; calling it twice would send two identical
        // searches per round.
        this.searchTargets.add(SsdpSocket.DIAL_SERVICE);
    }

    public void addListener(ServiceListener serviceListener) {
        this.listeners.add(serviceListener);
    }

    public void removeListener(ServiceListener serviceListener) {
        this.listeners.remove(serviceListener);
    }

    public void startScan() {
        Logger.d(TAG, "Starting scan");

        // If open fails, the field stays non-null but unopened; sendSearch and the receive methods
        // open it on demand.
        if (this.ssdpSocket == null) {
            this.ssdpSocket = new SsdpSocket();
            try {
                this.ssdpSocket.open();
            } catch (Exception e) {
                Logger.w(TAG, "Failed SSDPSocket init " + e.toString());
                return;
            }
        }

        // Spawn a multicast receiver thread if necessary
        if (!this.multicastRunning && this.multicastEnabled) {
            this.multicastFuture = AsyncManager.runInBackground(new MulticastReceiver());
        }

        // Spawn a unicast receiver thread if necessary
        if (!this.unicastRunning) {
            this.unicastFuture = AsyncManager.runInBackground(new UnicastReceiver());
        }

        // Spawn a sender thread if none is running
        if (!this.sendRunning) {
            this.sendFuture = AsyncManager.runInBackground(new SearchSender());
        }
    }

    public void stopScan() {
        Logger.d(TAG, "Stopping scan");

        // Stop all running threads and close the socket.
        this.sendRunning = false;
        this.multicastRunning = false;
        this.unicastRunning = false;

        // cancel(true) interrupts the sender's sleep, which ends its loop through
        // InterruptedException.
        if (this.sendFuture != null) this.sendFuture.cancel(true);


        if (this.multicastFuture != null) this.multicastFuture.cancel(true);

        if (this.unicastFuture != null) this.unicastFuture.cancel(true);

        // Closing the socket makes a receiver blocked in receive throw a SocketException, which is
        // an IOException, so its loop breaks.
        if (this.ssdpSocket != null) {
            this.ssdpSocket.close();
            this.ssdpSocket = null;
        }
    }

    class SearchSender implements Runnable {
        @Override
        public void run() {
            int count = 0;
            sendRunning = true;

            while (sendRunning) {
                count++;
                try {
                    Logger.d(TAG, "----------------------------------");
                    Logger.d(TAG, "SSDP Scan Round = " + count);
                    Logger.d(TAG, "----------------------------------");

                    lastScanStartMillis = System.currentTimeMillis();

                    // Send an SSDP search message for each target we're interested in.
                    for(String target : searchTargets) {
                        ssdpSocket.sendSearch(target);
                    }

                    // The pause sets the round rate: with one target, this multicasts about ten
                    // searches per second.
                    Thread.sleep(SCAN_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // An interrupt or a send failure ends the sender for good; startScan must be
                    // called again to resume searching.
                    Logger.d(TAG, "SendSSDPTask sleep failed");
                    break;
                } catch (IOException e) {
                    Logger.d(TAG, "SendSSDPTask IOException");
                    break;
                }
            }
            sendRunning = false;
        }
    }

    class UnicastReceiver implements Runnable {
        @Override
        public void run() {
            unicastRunning = true;

            while (unicastRunning) {
                try {
                    ServiceInstance serviceInstance = ssdpSocket.receiveUnicast();
                    if (serviceInstance != null) {
                        long elapsedTime = System.currentTimeMillis() - lastScanStartMillis;
                        Logger.v(TAG, "SSDP unicast response time=" + Long.toString(elapsedTime) + " for URL=" + serviceInstance.location);
                        // The fetch fills this copy, not the instance returned by receiveUnicast.
                        requestServiceInfo(new ServiceInstance(serviceInstance));
                    }
                } catch (IOException e) {
                    Logger.d(TAG, "UnicastRecvSSDPTask IOException");
                    break;
                }
            }

            unicastRunning = false;
        }
    }

    class MulticastReceiver implements Runnable {
        @Override
        public void run() {
            multicastRunning = true;

            while (multicastRunning) {
                try {
                    ServiceInstance serviceInstance = ssdpSocket.receiveMulticast();
                    if (null != serviceInstance) {
                        long elapsedTime = System.currentTimeMillis() - lastScanStartMillis;
                        Logger.v(TAG, "SSDP multicast response time=" + Long.toString(elapsedTime) + " for URL=" + serviceInstance.location);
                        requestServiceInfo(serviceInstance);
                    }
                } catch (IOException e) {
                    Logger.d(TAG, "MulticastRecvSSDPTask IOException");
                    break;
                }
            }
            multicastRunning = false;
        }
    }

    /**
     * Called for each service whose description was fetched and accepted.
     */
    public interface ServiceListener {
        void onServiceFound(ServiceInstance device);
    }
}
