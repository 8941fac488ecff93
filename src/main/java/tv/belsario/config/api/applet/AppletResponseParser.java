package tv.belsario.config.api.applet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the applet config response into an {@link AppletConfig}.
 */
public class AppletResponseParser {

    /**
     * @throws IllegalArgumentException when the response is not a JSON object
     */
    public AppletConfig parse(String json) {
        // JSONException is checked, so it is rethrown unchecked with the parse error as its cause.
        try {
            return new AppletConfig(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
