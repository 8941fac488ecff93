/*
 * Base for sync channels: it keeps the channel id and the status callback given to connect, logs
 * outgoing and incoming messages, and passes each received message on through the inherited emit.
 * Here connect only stores the callback, and disconnect and send only log. A subclass therefore
 * does the transport work and can call fillHeader to complete a message's header before sending.
 */
package tv.belsario.sync.channel.base;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageHeader;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

public abstract class BaseChannel extends SyncMessageEmitter implements SyncMessageEmitter.SyncMessageReceiver {

    private final String LOG_TAG = "BaseChannel";

    protected String mChannelID;

    protected IChannelProvider.IChannelStatusCallback mConnectionCallback;

    // The TXID of the last message sent; transports set it back to -1 on connect
    protected int mTXID = -1;


    public BaseChannel(String channelID) {

        mChannelID = channelID;

    }

    public String getChannelID() {
        return mChannelID;
    }

    public void connect(final IChannelProvider.IChannelStatusCallback callback) {

        Logger.d(LOG_TAG, "Connecting to channel " + mChannelID);

        mConnectionCallback = callback;

    }

    public void disconnect() {
        Logger.w(LOG_TAG, "Disconnecting...");
    }

    ///////////////////// SEND HANDLING /////////////////////////

    public void send(final SyncMessage syncMsg, final ICommandCallback<Boolean> sendCallback) {

        log("SEND", syncMsg);

    }

    /**
     * For transports: header fields that a message leaves unset get this device's id, the session
     * id and the next TXID.
     */
    protected void fillHeader(SyncMessage syncMsg) {
        SyncMessageHeader header = syncMsg.getHeader();
        // A "?" in senderID or ss marks a field the message left unset.
        if ("?".equals(header.senderID)) {
            header.senderID = IDUtils.getMyDeviceID();
        }
        if ("?".equals(header.ss)) {
            header.ss = ConfigManager.getInstance().getSessionID();
        }
        // Pre-increment: after mTXID is set to -1, the first message gets tx 0 and the next gets
        // tx 1.
        if (header.tx == -1) {
            header.tx = ++mTXID;
        }
    }

    ///////////////////// RECV HANDLING /////////////////////////

    @Override
    public void onReceive(final SyncMessage syncMessage) {

        log("RECV", syncMessage);

        // Logging comes before emit, so the RECV line is written before the message is passed on.
        emit(syncMessage);
    }

    protected void log(String prefix, SyncMessage syncMessage) {


        // The class name and channel id are each cut through StringUtils.subString with a limit of
        // 32, and %-32s pads them on the right to 32 columns so log lines line up.
        String channelAndDeviceInfo = String.format("%-32s %-32s",
                StringUtils.subString(getClass().getSimpleName(), 32),
                StringUtils.subString(getChannelID(), 32));

        // Messages logged with the "DROP" prefix go out at warning level; every other prefix logs
        // at verbose level.
        if ("DROP".equals(prefix)) {
            Logger.w(LOG_TAG, String.format("[%s] %s %s",
                    prefix,
                    channelAndDeviceInfo,
                    syncMessage.toString()));
        } else {
            Logger.v(LOG_TAG, String.format("[%s] %s %s",
                    prefix,
                    channelAndDeviceInfo,
                    syncMessage.toString()));
        }

    }

}
