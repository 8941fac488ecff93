package tv.belsario.sync.message.codec;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.sync.message.SyncMessage;

/**
 * Turns typed sync messages into the {"h": header, "b": body} JSON and back.
 */
public interface ISyncMessageCodec {

    JSONObject encode(SyncMessage message) throws JSONException;

    /**
     * JSONException is the declared failure for both directions.
     */
    SyncMessage decode(JSONObject json) throws JSONException;
}
