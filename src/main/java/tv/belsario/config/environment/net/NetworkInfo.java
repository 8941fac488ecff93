/*
 * Value holder for one network state: Wi-Fi names, internal and external IP, and a connection
 * state and type encoded as small int constants. Getters are public, while setters and
 * constructors are package-private, so only classes in this package build and change instances.
 * The static converters map an android.net.NetworkInfo onto these constants. The predicates
 * combine state and type to answer whether the connection is local or cellular.
 */
package tv.belsario.config.environment.net;

import android.net.ConnectivityManager;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class holding network information.
 */
public class NetworkInfo {

    /**
     * Source-only annotation that lets lint check an int is one of the four type constants; it has
     * no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NONE, MOBILE, WIFI, ETHERNET})
    public @interface ConnectionType{}
    public static final int NONE = 0;
    public static final int MOBILE = 1;
    public static final int WIFI = 2;
    public static final int ETHERNET = 3;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DISCONNECTED, CONNECTING, CONNECTED})
    public @interface ConnectionState{}
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    private String ssid;
    private String bssid;
    private String internalIpAddress;
    private String externalIpAddress;
    private @ConnectionState int connectionState;
    private @ConnectionType int connectionType;

    NetworkInfo(){
        // A fresh instance is disconnected with type NONE and every string "", ready for the
        // managers to fill in.
        this("", "", "", "", DISCONNECTED, NONE);
    }

    NetworkInfo(String ssid, String bssid, String internalIpAddress, String externalIpAddress, @ConnectionState int connectionState, @ConnectionType int connectionType){
        this.ssid = ssid;
        this.bssid = bssid;
        this.internalIpAddress = internalIpAddress;
        this.externalIpAddress = externalIpAddress;
        this.connectionState = connectionState;
        this.connectionType = connectionType;
    }

    NetworkInfo(NetworkInfo other){
        // Strings are immutable and the ints are copied, so setters on the copy leave the original
        // unchanged.
        this(other.ssid, other.bssid, other.internalIpAddress, other.externalIpAddress, other.connectionState, other.connectionType);
    }

    public String getSsid() {
        return ssid;
    }

    void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getInternalIpAddress() {
        return internalIpAddress;
    }

    void setInternalIpAddress(String internalIpAddress) {
        this.internalIpAddress = internalIpAddress;
    }

    public String getExternalIpAddress() {
        return externalIpAddress;
    }

    void setExternalIpAddress(String externalIpAddress) {
        this.externalIpAddress = externalIpAddress;
    }

    public @ConnectionState int getConnectionState() {
        return connectionState;
    }

    void setConnectionState(@ConnectionState int connectionState) {
        this.connectionState = connectionState;
    }

    public @ConnectionType int getConnectionType() {
        return connectionType;
    }

    void setConnectionType(@ConnectionType int connectionType) {
        this.connectionType = connectionType;
    }

    // --------------------------------------------------------------------------------------------
    /**
     * Check if we are connected to a local network:
     * @return  True if connected over wifi or ethernet
     */
    public boolean isConnectedToLocalNetwork() {
        // Only state CONNECTED with type WIFI or ETHERNET counts, so a CONNECTING Wi-Fi link and a
        // connected mobile link both give false.
        return CONNECTED == getConnectionState() && (WIFI == getConnectionType() || ETHERNET == getConnectionType());
    }

    public boolean isConnectedToCellularNetwork() {
        return CONNECTED == getConnectionState() && MOBILE == getConnectionType();
    }

    @Override
    public boolean equals(Object other) {

        // This also rejects null, because instanceof is false for null.
        if(!(other instanceof NetworkInfo)) return false;

        // All six fields must match, and the string fields are compared by value.
        return ssid.equals(((NetworkInfo) other).ssid) &&
                bssid.equals(((NetworkInfo) other).bssid) &&
                internalIpAddress.equals(((NetworkInfo) other).internalIpAddress) &&
                externalIpAddress.equals(((NetworkInfo) other).externalIpAddress) &&
                connectionState == ((NetworkInfo) other).connectionState &&
                connectionType == ((NetworkInfo) other).connectionType;
    }

    /**
     * Compares only state and type and ignores names and addresses, so two connected Wi-Fi
     * networks with different access points are equal here. null gives false.
     */
    public boolean connectionStateIsEqualTo(NetworkInfo other){
        return  ((null != other)) && (
                connectionState == other.connectionState &&
                connectionType == other.connectionType);
    }

    @Override
    public String toString() {
        // The manager log lines print this form, with state and type shown by name, for example
        // connectionState=CONNECTED, connectionType=WIFI.
        return String.format(
            "[ssid=%s, bssid=%s, internal_ip=%s, external_ip=%s, connectionState=%s, connectionType=%s]", ssid, bssid, internalIpAddress, externalIpAddress, getConnectionStateString(),getConnectionTypeString());
    }

    private String getConnectionStateString(){
        String connectionStateString;
        switch (connectionState){
            case CONNECTED:
                connectionStateString = "CONNECTED";
                break;
            case CONNECTING:
                connectionStateString = "CONNECTING";
                break;
            case DISCONNECTED:
                connectionStateString = "DISCONNECTED";
                break;
            // The field is a plain int, so out-of-range values are shown as UNKNOWN instead of
            // failing.
            default:
                connectionStateString = "UNKNOWN";
        }
        return connectionStateString;
    }

    private String getConnectionTypeString(){
        String connectionTypeString;
        switch (connectionType){
            case ETHERNET:
                connectionTypeString = "ETHERNET";
                break;
            case MOBILE:
                connectionTypeString = "MOBILE";
                break;
            case WIFI:
                connectionTypeString = "WIFI";
                break;
            case NONE:
                connectionTypeString = "NONE";
                break;
            default:
                connectionTypeString = "UNKNOWN";
        }
        return connectionTypeString;
    }



    static @ConnectionState int toConnectionState(android.net.NetworkInfo ni) {
        @ConnectionState int connectionState = DISCONNECTED;
        if(null == ni) return connectionState;
        // A network that is connecting but not yet connected becomes CONNECTING, and a connected
        // one becomes CONNECTED. Anything else, including null input, stays DISCONNECTED.
        if (!ni.isConnected() && ni.isConnectedOrConnecting()) {
            connectionState = CONNECTING;
        } else if (ni.isConnected()) {
            connectionState = CONNECTED;
        }
        return connectionState;
    }

    static @ConnectionType int toConnectionType(android.net.NetworkInfo ni) {
        @ConnectionType int connectionType = NONE;
        if(null == ni) return connectionType;
        // Platform types other than Wi-Fi, mobile and Ethernet, such as Bluetooth or VPN, map to
        // NONE.
        switch (ni.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                connectionType = WIFI;
                break;
            case ConnectivityManager.TYPE_MOBILE:
                connectionType = MOBILE;
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                connectionType = ETHERNET;
                break;
        }
        return connectionType;
    }


}
