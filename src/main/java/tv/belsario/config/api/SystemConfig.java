/*
 * Reads the webOS version threshold for 8-digit pairing from a system config object and keeps
 * "4.1.0" when the object is null or has no such key.
 */
package tv.belsario.config.api;

import org.json.JSONObject;

/**
 * Class corresponding to "SystemConfig" JSON Object
 */
public class SystemConfig {

    private static final String KEY_LG_WEB_OS_VERSION_8_DIGIT_PAIRING = "lgWebosVersionFor8DigitPairing";

    private String mLGWebOSVersionFor8DigitPinCode = "4.1.0";

    private SystemConfig() {}

    public SystemConfig(JSONObject systemConfigJson) {
        deserialize(systemConfigJson);
    }

    private void deserialize(JSONObject systemConfigJSON) {
        if (systemConfigJSON != null) {
            if (systemConfigJSON.has(KEY_LG_WEB_OS_VERSION_8_DIGIT_PAIRING)) {
                // optString renders a non-string value as text, so 5 becomes "5".
                mLGWebOSVersionFor8DigitPinCode = systemConfigJSON.optString(KEY_LG_WEB_OS_VERSION_8_DIGIT_PAIRING);
            }
        }
    }

    public String getLGWebOSVersionFor8DigitPinCode() {
        return mLGWebOSVersionFor8DigitPinCode;
    }
}
