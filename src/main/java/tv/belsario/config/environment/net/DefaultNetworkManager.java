/*
 * Tracks network state through the platform connectivity broadcast and keeps the external IP from
 * the config in the shared NetworkInfo. The constructor snapshots the current state from
 * NetworkUtils and ConfigManager with an empty external IP and subscribes configCallback to config
 * fetches. Each broadcast builds a fresh NetworkInfo and stores it with notification. When the
 * network is local, configCallback is registered again. A later ACTIVE config result then copies
 * the stored info with the external IP set and stores it without notifying subscribers.
 */
package tv.belsario.config.environment.net;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;
import tv.belsario.utils.BelsarioError;

/**
 * Default {@link INetworkManager} implementation using a connectivity broadcast receiver.
 * Maintains a {@link NetworkInfo} object that queryable at any given time.
 * Observable of {@link NetworkInfo} changes by adding a
 * {@link INetworkManager.NetworkChangeCallback} through {@link #addNetworkChangeCallback(INetworkManager.NetworkChangeCallback)}.
 *
 * This class injects basic network info (SSID, BSSID) from {@link NetworkUtils}
 * and fetches the external IP from the config. When the network info changes, the
 * external IP is reset, or picked up again from the config when connected
 * to a local network.
 */
class DefaultNetworkManager extends NetworkManager {

    /**
     * Last external IP read from the config, "" when unknown. It is set by configCallback and
     * cleared on config failure or when a broadcast shows no local network.
     */
    private String externalIpAddress;

    DefaultNetworkManager() {
        super();
        externalIpAddress = "";
        networkInfo = new NetworkInfo(
                NetworkUtils.getWifiSSID(),
                NetworkUtils.getWifiBSSID(),
                ConfigManager.getInstance().getInternalIPV4Address(),
                externalIpAddress,
                NetworkInfo.toConnectionState(NetworkUtils.getActiveNetworkInfo()),
                NetworkInfo.toConnectionType(NetworkUtils.getActiveNetworkInfo()));

        ConfigManager.getInstance().addConfigFetchCallback(configCallback);
    }

    public void init(Application context) {
        // Broadcast handling starts only after this call. Until then the stored info is the
        // constructor's snapshot, changed only by config results.
        context.registerReceiver(new WifiConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private ICommandCallback<SDKMode> configCallback = new ICommandCallback<SDKMode>() {
        @Override
        public void onSuccess(SDKMode responseObject) {
            // Any other mode leaves both the stored info and this field unchanged.
            if (SDKMode.ACTIVE == responseObject) {
                externalIpAddress = getExternalIpAddress();
                // The current info is copied rather than changed in place. The copy is stored with
                // notify false, so subscribers are not told about an external IP change on its
                // own.
                NetworkInfo newNetworkInfo = new NetworkInfo(getNetworkInfo());
                newNetworkInfo.setExternalIpAddress(externalIpAddress);
                onNetworkInfoChange(newNetworkInfo, false);
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            // Only the field is cleared; the external IP already in the stored info stays until
            // the next broadcast replaces it.
            externalIpAddress = "";
        }
    };

    private class WifiConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            //------------------------------------------------------------------------------------
            // For debugging only:
            // Dump the current network state before processing the broadcast event
            //------------------------------------------------------------------------------------
            log(intent);

            //------------------------------------------------------------------------------------
            // Handle the event
            //------------------------------------------------------------------------------------
            NetworkInfo networkInfoFromBroadcastEvent = null;

            if (intent != null && intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {
                // The broadcast's own network description is preferred. Names and internal IP are
                // filled only for Wi-Fi, so an Ethernet event leaves them as "".
                android.net.NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if(null != ni){
                    networkInfoFromBroadcastEvent = new NetworkInfo();
                    networkInfoFromBroadcastEvent.setConnectionState(NetworkInfo.toConnectionState(ni));
                    networkInfoFromBroadcastEvent.setConnectionType(NetworkInfo.toConnectionType(ni));
                    if(ni.getType() == ConnectivityManager.TYPE_WIFI){
                        networkInfoFromBroadcastEvent.setSsid(NetworkUtils.getWifiSSID());
                        networkInfoFromBroadcastEvent.setBssid(NetworkUtils.getWifiBSSID());
                        networkInfoFromBroadcastEvent.setInternalIpAddress(ConfigManager.getInstance().getInternalIPV4Address());
                    }
                }
            }

            // With no usable extra, the currently active network is read instead. Here the names
            // are filled for Ethernet too, because the check is for any local network.
            if(null == networkInfoFromBroadcastEvent){
                networkInfoFromBroadcastEvent = new NetworkInfo();
                networkInfoFromBroadcastEvent.setConnectionState(NetworkInfo.toConnectionState(NetworkUtils.getActiveNetworkInfo()));
                networkInfoFromBroadcastEvent.setConnectionType(NetworkInfo.toConnectionType(NetworkUtils.getActiveNetworkInfo()));
                if(networkInfoFromBroadcastEvent.isConnectedToLocalNetwork()){
                    networkInfoFromBroadcastEvent.setSsid(NetworkUtils.getWifiSSID());
                    networkInfoFromBroadcastEvent.setBssid(NetworkUtils.getWifiBSSID());
                    networkInfoFromBroadcastEvent.setInternalIpAddress(ConfigManager.getInstance().getInternalIPV4Address());
                }
            }

            // The new info always starts with an empty external IP. Re-adding configCallback lets
            // the next successful ACTIVE fetch put it back.
            if(networkInfoFromBroadcastEvent.isConnectedToLocalNetwork()){
                ConfigManager.getInstance().addConfigFetchCallback(configCallback);
            }else{
                externalIpAddress = "";
            }

            // This overload notifies every live subscriber, unlike the silent store in
            // configCallback.
            onNetworkInfoChange(networkInfoFromBroadcastEvent);
        }

    }

    private String getExternalIpAddress() {
        String externalIp = "";
        // Fetch the external IP address from the config
        try {
            // A ConfigDBException is logged and yields "".
            externalIp = ConfigManager.getInstance().getExternalIPV4Address();
        } catch (ConfigDBException e) {
            Logger.e(LOG_TAG, "Error obtaining external IP address");
        }
        return externalIp;
    }

    private void log(Intent intent) {

        StringBuilder extrasText = new StringBuilder();
        // The extras are listed only for the debug log; the event handling does not use them.
        if (null != intent && null != intent.getExtras()) {
            Bundle intentExtras = intent.getExtras();
            for (String key : intentExtras.keySet()) {
                extrasText.append(String.format("%s : %s\n", key, intentExtras.get(key)));
            }
        }

        Logger.d(LOG_TAG, "\n" +
                "Current BSSID           : " + getNetworkInfo().getBssid() + "\n" +
                "New BSSID                : " + NetworkUtils.getWifiBSSID() + "\n" +
                "New NetworkInfo          : " + NetworkUtils.getActiveNetworkInfo() + "\n" +
                "Network Broadcast intent : " + extrasText.toString());
    }

}
