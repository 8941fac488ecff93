package tv.belsario.config.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import tv.belsario.utils.NetworkUtils;
import tv.belsario.utils.UtilsManager;

/**
 * Identity of this device in the SDK: a Fire TV screen. Also builds the sync channel ids.
 */
public class IDUtils {

    private static final String DEVICE_TYPE = "firetv";
    private static final String SENDER_TYPE = "screen";
    /**
     * Made once when the class loads, so it changes with every process start.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString();
    private static String sDeviceID;

    /** @return the device type literal, "firetv" */
    public static String getMyDeviceType() {
        return DEVICE_TYPE;
    }

    /**
     * @return the device type followed by the platform's device id (a random one for this
     * process when the platform has none)
     */
    public static synchronized String getMyDeviceID() {
        // Computed once and cached; synchronized so concurrent first calls agree on one id.
        if (sDeviceID == null) {
            Context context = UtilsManager.getContext();
            String androidId = (context != null)
                    ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
            // E.g. "firetv-" followed by the ANDROID_ID; with no context or no id a random UUID is
            // used, new in each process.
            sDeviceID = DEVICE_TYPE + "-" + (androidId != null ? androidId : UUID.randomUUID().toString());
        }
        return sDeviceID;
    }

    public static String getMyDeviceName() {
        return Build.MODEL;
    }

    public static String getMySenderType() {
        return SENDER_TYPE;
    }

    public static String getMySenderSubType() {
        return DEVICE_TYPE;
    }

    public static boolean isTypeRemote() {
        return false;
    }

    /** @return the id of this run of the SDK */
    public static String getSessionID() {
        return SESSION_ID;
    }

    /** @return true when the active network is a connected Wi-Fi or Ethernet network */
    public static boolean isConnectedToLAN() {
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo();
        // Mobile and other network types count as not LAN even when connected.
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * @return the MD5 hash, in 32 lower-case hex digits, of "publisherID:appletID:userID"
     */
    public static String getChannelIDWithMD5Hash(String publisherID, String appletID, String userID) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((publisherID + ":" + appletID + ":" + userID).getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive, and %032x restores the leading zeros BigInteger
            // drops, so the result is always 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
