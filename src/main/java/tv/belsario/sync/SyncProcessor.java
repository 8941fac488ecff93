package tv.belsario.sync;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The header processor with one body processor per command namespace ("cmd.ns"): the channel is
 * joined for the first namespace and left with the last.
 */
public class SyncProcessor extends SyncHeaderProcessor implements ISyncBodyProcessor {

    private final HashMap<String, ISyncBodyProcessor> mBodyProcessors = new HashMap<String, ISyncBodyProcessor>();

    public void connect(String channel, String namespace, ISyncBodyProcessor bodyProcessor,
                        IChannelProvider.IChannelStatusCallback callback) {
        // Taken before the put, so only the first namespace joins the channel. Connecting a
        // namespace that is already present just replaces its body processor.
        boolean first = mBodyProcessors.isEmpty();
        mBodyProcessors.put(namespace, bodyProcessor);
        if (first) {
            connect(channel, this, callback);
        }
    }

    public void disconnect(String channel, String namespace) {
        mBodyProcessors.remove(namespace);
        // The channel is left only once the last namespace is gone; removing an unknown namespace
        // changes nothing.
        if (mBodyProcessors.isEmpty()) {
            disconnect(channel);
        }
    }

    @Override
    public void processMessageBody(JSONObject body) {
        // A body whose namespace has no processor is dropped silently.
        ISyncBodyProcessor bodyProcessor = mBodyProcessors.get(SyncMessages.getCmdNS(body));
        if (bodyProcessor != null) {
            bodyProcessor.processMessageBody(body);
        }
    }
}
