package tv.belsario.config.api.applet;

import org.json.JSONObject;

/**
 * The applet configuration served by the config service, kept as given; no member of it is read
 * in the SDK.
 */
public class AppletConfig {

    /**
     * Held as parsed; no accessor exposes it.
     */
    private final JSONObject mConfig;

    public AppletConfig(JSONObject config) {
        mConfig = config;
    }
}
