/*
 * Filters incoming messages before they reach receivers. A Hello whose sender type matches this
 * device's own sender type, ignoring case, is dropped, and so is any message whose sender ID
 * starts with "android" or "ios". Every other message passes, nothing is filtered on send, and
 * extent sets up no state.
 */
package tv.belsario.sync.channel.extensions;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

/*
 * This filters out any packets that we don't want - e.g. Hello for Hello
 */
public class SenderCheckExtension extends BaseChannelExtension {

    private static final String LOG_TAG = "SenderCheckExtension";

    public SenderCheckExtension(BaseChannel channel) {
        super(channel);
    }
    
    @Override
    protected void extent() {
    }
    
    @Override
    protected boolean beforeReceive(SyncMessage message) {
        String mySenderType = IDUtils.getMySenderType();
        if (message instanceof HelloMessage) {
            HelloMessage hello = (HelloMessage) message;
            // A Hello with no sender type is not filtered here and falls through to the sender ID
            // checks below.
            if (hello.getSenderType() != null && hello.getSenderType().equalsIgnoreCase(mySenderType)) {
                Logger.w(BASE_TAG, String.format("%s: FILTERING message %s", StringUtils.subString(LOG_TAG, 32), message));
                return false;
            }
        }
        // Drop messages sent by Android or iOS senders
        if (message.getHeader().senderID.startsWith("android")) {
            Logger.w(BASE_TAG, String.format("%s: FILTERING message from Android %s", StringUtils.subString(LOG_TAG, 32), message));
            return false;
        }

        // The prefix match is case-sensitive, so an ID starting with "IOS" passes.
        if (message.getHeader().senderID.startsWith("ios")) {
            Logger.w(BASE_TAG, String.format("%s: FILTERING message from iOS %s", StringUtils.subString(LOG_TAG, 32), message));
            return false;
        }
        return true;
    }

}
