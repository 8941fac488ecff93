// Stand-in for the Google Cast sender framework's Cast (not served): the callback for messages that
// a Cast receiver app sends on a custom namespace.
package com.google.android.gms.cast;

public class Cast {

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
