/*
 * Picks the implementation by platform level: API 28 (VERSION_CODES.P) and later get
 * AndroidPieNetworkManager, older devices DefaultNetworkManager.
 */
package tv.belsario.config.environment.net;

import android.os.Build;

public class NetworkManagerFactory {

    public static INetworkManager create() {
        INetworkManager networkManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            networkManager = new AndroidPieNetworkManager();
        else
            networkManager = new DefaultNetworkManager();

        return networkManager;
    }
}
