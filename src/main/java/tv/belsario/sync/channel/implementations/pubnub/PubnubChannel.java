package tv.belsario.sync.channel.implementations.pubnub;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;

/**
 * A sync channel on one PubNub channel, carried by the shared PubnubService. Header fields that a
 * message leaves unset get this device's id, the session id and the next TXID (0 after connect).
 */
public class PubnubChannel extends BaseChannel {

    public PubnubChannel(String channelID) {
        super(channelID);
    }

    @Override
    public void connect(IChannelProvider.IChannelStatusCallback callback) {
        super.connect(callback);
        // Reset on every connect, so the first message sent afterwards gets TXID 0.
        mTXID = -1;
        PubnubService.getInstance().subscribe(this, callback);
    }

    @Override
    public void disconnect() {
        super.disconnect();
        PubnubService.getInstance().disconnect(this);
    }

    @Override
    public void send(SyncMessage syncMsg, ICommandCallback<Boolean> sendCallback) {
        fillHeader(syncMsg);
        super.send(syncMsg, sendCallback);
        // The header is filled before the shared service sends, so the message goes out complete.
        PubnubService.getInstance().send(syncMsg, this, sendCallback);
    }
}
