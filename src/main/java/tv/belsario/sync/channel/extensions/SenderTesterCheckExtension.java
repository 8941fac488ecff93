package tv.belsario.sync.channel.extensions;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;

/**
 * The check of a sender test channel: unlike SenderCheckExtension it lets every sender through and
 * only drops this device's own messages coming back from the channel.
 */
public class SenderTesterCheckExtension extends BaseChannelExtension {

    public SenderTesterCheckExtension(BaseChannel channel) {
        super(channel);
    }

    /**
     * Nothing to set up: this check keeps no state.
     */
    @Override
    protected void extent() {
    }

    @Override
    protected boolean beforeReceive(SyncMessage message) {
        // A message without a senderID is let through, since equals(null) is false.
        return !IDUtils.getMyDeviceID().equals(message.getHeader().senderID);
    }
}
