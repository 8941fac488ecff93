package tv.belsario.config.environment.net;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import tv.belsario.utils.Logger;

/**
 * Abstract implementation for a {@link INetworkManager} that maintains a
 * {@link NetworkInfo} and a collection of {@link NetworkChangeCallback}s
 *
 * Subscribers have the responsibility of adding callbacks and removing them again.
 */
abstract class NetworkManager implements INetworkManager {

    /**
     * Taken from the runtime class, so subclasses log under their own name.
     */
    protected final String LOG_TAG = getClass().getSimpleName();

    // List of callbacks that can be added and removed using:
    // addNetworkChangeCallback & removeNetworkChangeCallback
    final List<WeakReference<NetworkChangeCallback>> networkCallbacks = new ArrayList<>();

    // Current network info, may be replaced by sub classes
    protected NetworkInfo networkInfo;

    NetworkManager(){
        networkInfo = new NetworkInfo();
    }


    @Override
    public synchronized NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    @Override
    public boolean isConnectedToLocalNetwork(){
        return getNetworkInfo().isConnectedToLocalNetwork();
    }

    @Override
    public boolean isConnectedToCellularNetwork(){
        return getNetworkInfo().isConnectedToCellularNetwork();
    }

    @Override
    public synchronized void addNetworkChangeCallback(NetworkChangeCallback networkChangeCallback) {
        // Check if we already have this callback
        for(WeakReference<NetworkChangeCallback> weakCallback: networkCallbacks){
            // Matching uses equals on the live referent; cleared references are skipped and left
            // in the list.
            if(null != weakCallback && null != weakCallback.get() && weakCallback.get().equals(networkChangeCallback)){
                Logger.w(LOG_TAG, "Not adding NetworkChangeCallback, callback is already added");
                return;
            }
        }
        Logger.d(LOG_TAG, String.format(Locale.US, "Adding NetworkChangeCallback: %s, count = %d", networkChangeCallback, networkCallbacks.size() + 1));
        networkCallbacks.add(new WeakReference<>(networkChangeCallback));
    }

    @Override
    public synchronized void removeNetworkChangeCallback(NetworkChangeCallback networkChangeCallback) {
        // The count in the log assumes a match was found, even when none was.
        Logger.d(LOG_TAG, String.format(Locale.US, "Removing NetworkChangeCallback: %s, count = %d", networkChangeCallback, networkCallbacks.size() - 1));
        Iterator<WeakReference<NetworkChangeCallback>> iterator = networkCallbacks.iterator();
        while(iterator.hasNext()){
            WeakReference<NetworkChangeCallback> weakReference = iterator.next();
            if(null != weakReference && null != weakReference.get() && weakReference.get().equals(networkChangeCallback)) {
                iterator.remove();
                // At most one entry is removed, which is enough because add refuses duplicates.
                break;
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Notify Subscribers that NetworkInfo changed
    // --------------------------------------------------------------------------------------------

    void onNetworkInfoChange(NetworkInfo networkInfo) {
        onNetworkInfoChange(networkInfo, true);
    }

    /**
     * Replaces the stored info before notifying, so a callback that calls getNetworkInfo sees the
     * new value. Callbacks run inside the lock, over a copy of the list, so one that adds or
     * removes a callback there changes who is told next time.
     */
    synchronized void onNetworkInfoChange(NetworkInfo networkInfo, boolean notify){
        Logger.d(LOG_TAG, String.format(Locale.US, "onNetworkInfoChange: %s, notifiyCallbacks=%s, callbacks=%d", networkInfo, notify, networkCallbacks.size()));
        this.networkInfo = networkInfo;
        if (notify){
            for (WeakReference<NetworkChangeCallback> networkCallbackWeakReference : new ArrayList<>(networkCallbacks)) {
                if(null != networkCallbackWeakReference && null != networkCallbackWeakReference.get()){
                    networkCallbackWeakReference.get().onNetworkInfoChange(networkInfo);
                }
            }
        }
    }
}
