package tv.belsario.sync.message.codec;

import org.json.JSONObject;

/**
 * Picks the codec for a received message by its body's "vers"; version 1 is the only one.
 */
public class SyncCodecFactory {

    public static ISyncMessageCodec getCodec(JSONObject json) {
        return SyncMessageCodecV1.getInstance();
    }
}
