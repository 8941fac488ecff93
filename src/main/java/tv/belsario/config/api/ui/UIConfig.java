package tv.belsario.config.api.ui;

import org.json.JSONObject;

/**
 * Class corresponding to "uiConfig" JSON Object; the SDK reads none of its keys yet, so it keeps
 * the object as given.
 */
public class UIConfig {

    /**
     * Held as given; no accessor exposes it.
     */
    private final JSONObject mUIConfig;

    public UIConfig(JSONObject uiConfig) {
        mUIConfig = uiConfig;
    }
}
