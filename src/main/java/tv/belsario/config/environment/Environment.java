/*
 * Static entry point to the environment, currently only the network state. The network manager is
 * chosen by NetworkManagerFactory when the class loads. init must run once with the Application to
 * store the context and start the manager listening for changes; until then getApplicationContext
 * returns null. Every network accessor delegates to whichever manager is current at the time of
 * the call.
 */
package tv.belsario.config.environment;

import android.app.Application;

import tv.belsario.config.environment.net.INetworkManager;
import tv.belsario.config.environment.net.NetworkInfo;
import tv.belsario.config.environment.net.NetworkManagerFactory;

/**
 * Class that holds together various collaborators offering
 * an abstract view to the environment which we are in i.e.
 * connected to Wifi, enabled on TV, etc...
 */
public final class Environment {

    private static INetworkManager networkManager = NetworkManagerFactory.create();
    private static Application context;


    public static void init(Application context) {
        Environment.context = context;
        networkManager.init(context);
    }

    public static Application getApplicationContext() {
        return context;
    }

    // --------------------------------------------------------------------------------------------
    // Network Manager accessor methods
    // --------------------------------------------------------------------------------------------
    public static NetworkInfo getNetworkInfo(){
        return networkManager.getNetworkInfo();
    }

    public static boolean isConnectedToLocalNetwork(){
        return networkManager.isConnectedToLocalNetwork();
    }

    public static boolean isConnectedToCellularNetwork(){
        return networkManager.isConnectedToCellularNetwork();
    }

    public static void addNetworkChangeCallback(INetworkManager.NetworkChangeCallback callback){
        networkManager.addNetworkChangeCallback(callback);
    }

    public static void removeNetworkChangeCallback(INetworkManager.NetworkChangeCallback callback){
        networkManager.removeNetworkChangeCallback(callback);
    }


    // --------------------------------------------------------------------------------------------
    // Injection
    // --------------------------------------------------------------------------------------------
    static void inject(INetworkManager networkManager){
        // Swaps the manager in use without calling init on it, so it is used exactly as passed.
        // Callbacks registered on the previous manager stay with that manager.
        Environment.networkManager = networkManager;
    }


}
