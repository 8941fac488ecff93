// Stand-in for the Google Cast sender framework's CastSession (not served): hands each message sent
// on a namespace to the receiver that plays the Cast device's app, and delivers the receiver's
// messages to the callback registered for their namespace.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CastSession {

    /** Stand-in only: the receiver app on the Cast device. */
    public interface Receiver {
        void onMessage(CastSession session, String namespace, String message);
    }

    private final CastDevice device = new CastDevice();
    private final Receiver receiver;
    private final Map<String, Cast.MessageReceivedCallback> callbacks = new ConcurrentHashMap<>();

    CastSession(Receiver receiver) {
        this.receiver = receiver;
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) throws IOException {
        callbacks.put(namespace, callback);
    }

    public void removeMessageReceivedCallbacks(String namespace) throws IOException {
        callbacks.remove(namespace);
    }

    public PendingResult<Status> sendMessage(String namespace, String message) {
        // Delivered synchronously and always reported successful; Cast sends asynchronously and
        // can fail.
        receiver.onMessage(this, namespace, message);
        return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
    }

    /** Stand-in only: the receiver app sends a message on a namespace. */
    public void sendFromReceiver(String namespace, String message) {
        Cast.MessageReceivedCallback callback = callbacks.get(namespace);
        if (callback != null) {
            callback.onMessageReceived(device, namespace, message);
        }
    }
}
