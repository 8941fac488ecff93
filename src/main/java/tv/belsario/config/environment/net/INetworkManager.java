package tv.belsario.config.environment.net;

import android.app.Application;

/**
 * Interface giving access to {@link NetworkInfo} and offers
 * a {@link NetworkChangeCallback} to subscribe to changes
 */
public interface INetworkManager {


    void init(final Application context);

    /**
     * Interface used to notify subscribers on changes to
     * the {@link NetworkInfo} held by this manager
     */
    interface NetworkChangeCallback{
        /**
         * Called while the manager's lock is held, so the callback must not block waiting on
         * another thread that needs this manager.
         */
        void onNetworkInfoChange(NetworkInfo networkInfo);
    }


    /**
     * Get current {@link NetworkInfo} held
     */
    NetworkInfo getNetworkInfo();

    /**
     * Check if we are connected to a local network:
     * @return  True if connected over wifi or ethernet
     */
    boolean isConnectedToLocalNetwork();

    /**
     * Check if we are connected to a cellular network:
     * @return  True if connected on a cellular network
     */
    boolean isConnectedToCellularNetwork();

    /**
     * Add a {@link NetworkChangeCallback} held as a weak reference
     */
    void addNetworkChangeCallback(NetworkChangeCallback callback);

    /**
     * Remove a {@link NetworkChangeCallback}
     */
    void removeNetworkChangeCallback(NetworkChangeCallback callback);
}
