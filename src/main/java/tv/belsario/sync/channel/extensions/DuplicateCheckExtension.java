package tv.belsario.sync.channel.extensions;

import java.util.LinkedHashMap;
import java.util.Map;

import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageHeader;

/**
 * Drops a received message whose sender, session and TXID match one of the last MAX_SEEN received,
 * such as the copy of a message that its sender sends twice.
 */
public class DuplicateCheckExtension extends BaseChannelExtension {

    private static final int MAX_SEEN = 100;

    // Set in extent(), which runs before field initializers.
    private Map<String, Boolean> mSeen;

    public DuplicateCheckExtension(BaseChannel channel) {
        super(channel);
    }

    @Override
    protected void extent() {
        mSeen = new LinkedHashMap<String, Boolean>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                // Insertion order is kept and a repeated put does not refresh it. When the 101st
                // key goes in, the oldest is evicted, so a copy arriving after 100 other messages
                // passes again.
                return size() > MAX_SEEN;
            }
        };
    }

    @Override
    protected synchronized boolean beforeReceive(SyncMessage message) {
        SyncMessageHeader header = message.getHeader();
        // put returns null only for a key not yet seen, so the first copy passes and later copies
        // are dropped.
        return mSeen.put(header.senderID + "|" + header.ss + "|" + header.tx, Boolean.TRUE) == null;
    }
}
