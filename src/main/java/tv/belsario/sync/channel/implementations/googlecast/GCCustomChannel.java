/*
 * Sends and receives sync messages as JSON strings over a Cast session. connect looks up the
 * current session and registers this object as the receiver for the channel id's namespace. send
 * fills and encodes the message with the version 1 codec and passes Cast's result to the callback.
 * onMessageReceived decodes incoming strings and hands them to the base channel. mSession is set
 * only after a successful connect and cleared on disconnect, so a send before connect or after
 * disconnect fails at once.
 */
package tv.belsario.sync.channel.implementations.googlecast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.codec.SyncCodecFactory;
import tv.belsario.sync.message.codec.SyncMessageCodecV1;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.UtilsManager;

/**
 * The sync channel over a Google Cast custom namespace (the channel id), carried as string
 * messages by the sender's current Cast session. Header fields that a message leaves unset get
 * this device's id, the session id and the next TXID (0 after connect), as on PubnubChannel.
 */
public class GCCustomChannel extends BaseChannel implements Cast.MessageReceivedCallback {

    private static final String LOG_TAG = "GCCustomChannel";

    /**
     * Null until connect succeeds and again after disconnect; send checks it to decide whether it
     * can send.
     */
    private CastSession mSession;

    public GCCustomChannel(String namespace) {
        super(namespace);
    }

    @Override
    public void connect(IChannelProvider.IChannelStatusCallback callback) {
        super.connect(callback);
        // Reset before the session lookup, so even a connect that fails restarts the TXID count.
        mTXID = -1;
        // The session is taken as it stands at this moment; a session that starts later is not
        // used until connect runs again.
        CastSession session = CastContext.getSharedInstance(UtilsManager.getContext()).getSessionManager().getCurrentCastSession();
        if (session == null) {
            callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "No Cast session"));
            return;
        }
        try {
            session.setMessageReceivedCallbacks(mChannelID, this);
        } catch (IOException e) {
            callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", e.getMessage()));
            return;
        }
        // Stored only after registration succeeded.
        mSession = session;
        callback.onConnectionSuccess();
    }

    @Override
    public void disconnect() {
        super.disconnect();
        if (mSession != null) {
            try {
                // A removal failure is only logged, because disconnect has no callback; the
                // session is dropped either way.
                mSession.removeMessageReceivedCallbacks(mChannelID);
            } catch (IOException e) {
                Logger.w(LOG_TAG, e.getMessage());
            }
            mSession = null;
        }
    }

    @Override
    public void send(SyncMessage syncMsg, final ICommandCallback<Boolean> sendCallback) {
        // Filled before super.send and before encoding, so both see the completed header.
        fillHeader(syncMsg);
        super.send(syncMsg, sendCallback);
        if (mSession == null) {
            sendFailed(sendCallback, "Not connected to a Cast session");
            return;
        }
        try {
            mSession.sendMessage(mChannelID, SyncMessageCodecV1.getInstance().encode(syncMsg).toString())
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                // sendCallback may be null, and then the outcome is not reported
                                // to anyone.
                                if (sendCallback != null)
                                    sendCallback.onSuccess(true);
                            } else {
                                sendFailed(sendCallback, status.getStatusMessage());
                            }
                        }
                    });
        } catch (JSONException e) {
            // An encoding error fails the send before anything reaches Cast.
            sendFailed(sendCallback, e.getMessage());
        }
    }

    private void sendFailed(ICommandCallback<Boolean> sendCallback, String errMsg) {
        Logger.w(LOG_TAG, String.format("[%s] SEND_ERROR %s", mChannelID, errMsg));
        if (sendCallback != null) {
            sendCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", errMsg));
        }
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        SyncMessage syncMessage = null;
        try {
            JSONObject json = new JSONObject(message);
            // A malformed string throws in the JSONObject constructor, and decode errors throw
            // here too; both land in the catch and leave syncMessage null.
            syncMessage = SyncCodecFactory.getCodec(json).decode(json);
        } catch (Exception e) {
            Logger.w(LOG_TAG, String.format("Error decoding message on namespace = %s\nError = %s\nMessage = %s",
                    namespace, e.getMessage(), message));
        }
        // An undecodable message is logged a second time and dropped; only decoded messages reach
        // onReceive.
        if (syncMessage != null) {
            onReceive(syncMessage);
        } else {
            Logger.w(LOG_TAG, String.format("[%s] UNEXPECTED_MESSAGE %s", namespace, message));
        }
    }
}
