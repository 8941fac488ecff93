package tv.belsario.sync;

import org.json.JSONObject;

/**
 * Handles the body ("b") of each sync message that passed the header checks.
 */
public interface ISyncBodyProcessor {
    /**
     * Gets only the body; header fields such as the sender are not passed.
     */
    void processMessageBody(JSONObject body);
}
