/*
 * Reads the device's network state through the context held by UtilsManager. isWifiAvailable and
 * getActiveNetworkInfo share the static sActiveNetworkInfo, which each call refreshes when a
 * context exists. getWifiSSID and getWifiBSSID follow the same chain of checks and differ only in
 * the field they read. getIPV4Address skips these services and scans the network interfaces
 * directly.
 */
package tv.belsario.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Network utilities
 */
public class NetworkUtils {

	// ------------------------------------------------------------------------
	// Static state
	// ------------------------------------------------------------------------

	private static final String LOG_TAG = NetworkUtils.class.getSimpleName();


	// -------------------------------------------------------------------------
	// Static Methods
	// -------------------------------------------------------------------------

	private static NetworkInfo sActiveNetworkInfo;

  /**
   * Wi-Fi counts as available only when the active network is connected and its type is TYPE_WIFI;
   * any other active network type gives false.
   */
  public static boolean isWifiAvailable() {
    sActiveNetworkInfo = getActiveNetworkInfo();
    return (sActiveNetworkInfo != null && sActiveNetworkInfo.isConnected() && sActiveNetworkInfo
        .isConnectedOrConnecting() &&
        (sActiveNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI));

  }

  /**
   * Returns the empty string unless a context exists, both system services resolve and the Wi-Fi
   * network reports connected; otherwise it returns the SSID from the current connection info.
   */
  public static String getWifiSSID() {
    String wifiSSID = "";

    if (UtilsManager.getContext() != null) {
      ConnectivityManager connManager = (ConnectivityManager) UtilsManager.getContext()
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connManager != null) {
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
          WifiManager wifiManager = (WifiManager) UtilsManager.getContext().getSystemService(Context.WIFI_SERVICE);
          if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
              wifiSSID = info.getSSID();
            }
          }
        }
      }
    }

    return wifiSSID;
  }

  /**
   * Same chain of checks as getWifiSSID, returning the BSSID of the current connection, or the
   * empty string when any step fails.
   */
  public static String getWifiBSSID() {
    String wifiBSSID = "";

    if (UtilsManager.getContext() != null) {
      ConnectivityManager connManager = (ConnectivityManager) UtilsManager.getContext()
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connManager != null) {
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
          WifiManager wifiManager = (WifiManager) UtilsManager.getContext().getSystemService(Context.WIFI_SERVICE);
          if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
              wifiBSSID = info.getBSSID();
            }
          }
        }
      }
    }

    return wifiBSSID;
  }

  /**
   * When UtilsManager has no context, the cached value from an earlier call is returned unchanged,
   * so the result can be out of date.
   */
  public static NetworkInfo getActiveNetworkInfo() {
    if (UtilsManager.getContext() != null) {
      sActiveNetworkInfo = ((ConnectivityManager) UtilsManager.getContext().getSystemService
          (Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
    return sActiveNetworkInfo;
  }

  /**
   * Instance method, unlike the others here. It checks only interfaces named eth0 or wlan0,
   * compared without case, that are up and have addresses. It returns the first IPv4 address found
   * in enumeration order.
   */
  public String getIPV4Address() {
    String address = "";

    try {
      NetworkInterface intf;
      InetAddress intfAddress;

      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements(); ) {
        intf = en.nextElement();
        if ((intf.getName().equalsIgnoreCase("eth0") || intf.getName().equalsIgnoreCase
            ("wlan0")) &&
            intf.isUp() && intf.getInetAddresses().hasMoreElements()) {
          for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
							.hasMoreElements(); ) {
            intfAddress = enumIpAddr.nextElement();
            if (intfAddress instanceof Inet4Address) {
              Logger.i(LOG_TAG, "IP = " + intfAddress.getHostAddress() + "| intf=" + intf.getName());
              address = intfAddress.getHostAddress();
              return address;
            }
          }
        }
      }
    } catch (Exception ex) {
      // Any exception while scanning is logged, and the method then returns the empty string.
      Logger.e(LOG_TAG, "Error reading the network interfaces: " + ex.getMessage());
    }

    return address;
  }
}
