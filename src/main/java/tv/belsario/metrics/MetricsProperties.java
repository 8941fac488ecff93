/*
 * Holds the attributes of one metrics event in a JSON object and provides the merging, lookup and
 * filtering the metrics pipeline applies before sending. Callers put values under Key constants,
 * and the base implementation then combines custom and base attributes in. The router strips keys
 * that do not match the attribute filter, and the transport serializes what remains. JSON errors
 * during put or merge are logged, and the affected entry is skipped rather than thrown.
 */
package tv.belsario.metrics;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

public class MetricsProperties {
    private static final String LOG_TAG = "MetricsProperties";

    /**
     * Replaced wholesale by combine, so a reference taken from getProperties before a combine does
     * not see later changes.
     */
    private JSONObject properties = new JSONObject();

    /**
     * A constant's name is used verbatim as its JSON key, so the lowercase constants below produce
     * lowercase keys such as distinct_id and token.
     */
    public enum Key {
        APP_ID,

        AD_ID,
        AD_DURATION,

        WIFI_CONNECTED,
        WIFI_BSSID,
        WIFI_SSID,
        EXTERNAL_IP_ADDRESS,
        INTERNAL_IP_ADDRESS,

        VIDEO_ID,
        VIDEO_TITLE,
        VIDEO_IS_LIVE,
        IS_LIVE,
        VIDEO_LENGTH,
        VIDEO_POSITION_MS,
        VIDEO_DURATION_MS,
        VIDEO_POSITION_MIN,
        VIDEO_ELAPSED_TIME_MS,
        VIDEO_ELAPSED_TIME_MIN,
        VIDEO_POSITION_4XMIN,

        /***
         * Entry Point Experiences
         */
        SDK_ENTRY_POINT,
        VIA_SMART_PLAY,
        IS_ANY_SCREEN_DEVICE_AVAILABLE,
        IS_ALLOWED_SCREEN_DEVICE_AVAILABLE,
        IS_SCREEN_DEVICE_SELECTED,
        IS_VIDEO_LAUNCHED_FROM_PHONE,
        ALL_SCREEN_DEVICES_LIST,
        ALLOWED_SCREEN_DEVICES_LIST,

        SCREEN_DEVICE_ID,
        SCREEN_DEVICE_TYPE,
        SCREEN_DEVICE_MAKE,
        SCREEN_DEVICE_MODEL,
        SCREEN_FRIENDLY_NAME,
        SCREEN_SERIAL_NUMBER,
        SCREEN_DEVICE_VERSION,
        SCREEN_MODEL_NAME,
        SCREEN_MODEL_NUMBER,
        SCREEN_MANUFACTURER,
        SCREEN_ALLOWED_STATUS,
        SCREEN_MAC_ADDRESS,
        SCREEN_INTERNAL_IP,
        SCREEN_IDFA,
        SCREEN_IDFV,
        SCREEN_LIMIT_AD_TRACKING,
        SCREEN_LAUNCHED_WITH_BELSARIO,
        SCREEN_VZB_LAUNCH_PARAM,
        SCREEN_SDK_VERSION,
        SCREEN_OS_VERSION,
        CONNECTED_REMOTE,
        VZB_SCREEN_APP_ID,
        SCREEN_REQUIRES_APP_INSTALL,
        SCREEN_APP_INSTALLED,

        CURRENT_STAGE,
        CURRENT_STAGE_TIME,
        PREVIOUS_STAGE_TIME,
        TOTAL_STAGE_TIME,
        APP_INSTALL_STAGE,
        APP_INSTALL_STAGE_TIME,
        APP_INSTALL_ERROR_VALUE,
        CANCELLATION_VALUE,
        FAILURE_VALUE,
        EXCEEDED_TIMEOUT,
        COMMAND_FAILED,
        EXIT_WITH_OLLEH,
        RECONNECTION,
        UNKNOWN,
        NONE,

        REMOTE_FRIENDLY_NAME,
        REMOTE_SDK_VERSION,
        REMOTE_OS_VERSION,
        REMOTE_DEVICE_TYPE,
        REMOTE_DEVICE_MAKE,
        REMOTE_DEVICE_MODEL,
        REMOTE_DEVICE_ID,
        IDFA,
        REMOTE_IDFV,
        REMOTE_LIMIT_AD_TRACKING,
        REMOTE_DEVICE_SCREEN_TYPE,
        REMOTE_REFERRER,
        REMOTE_SESSION_ID,
        SOURCE_APPLICATION,

        USER_ID,
        USER_LOGIN,
        USER_FULLNAME,

        GEO_LAT,
        GEO_LONG,
        TIMEZONE,


        // Set internally by the metrics implementation
        VZB_TIMESTAMP,
        VZB_SESSION_ID,

        // Appended before sending
        distinct_id,
        token,

        // JSON value
        mobile,
        tablet
    }

    public void put(MetricsProperties.Key metricsKey, Object value) {
        try {
            properties.put(metricsKey.toString(), value);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Error appending metrics property: " + e.getLocalizedMessage());
        }
    }

    /**
     * Copies every entry of the argument in, and the argument's values replace existing ones under
     * the same key; combine gives the opposite precedence.
     */
    public void append(JSONObject eventProperties) {
        for (Iterator<String> iter = eventProperties.keys(); iter.hasNext(); ) {
            String key = iter.next();
            try {
                properties.put(key, eventProperties.get(key));
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "Error appending property: key = " + key);
            }
        }
    }

    /**
     * Merges so that existing entries win: the argument is copied into a new object first, then
     * the current entries are written over it. For example, with APP_ID set to a here and to b in
     * the argument, the result keeps a, while keys found only in the argument are added. A null
     * argument leaves the contents as they were, but the object is still swapped for a fresh one.
     */
    public void combine(JSONObject eventProperties) {
        JSONObject newProperties = new JSONObject();
        if (eventProperties != null) {
            for (Iterator<String> iter = eventProperties.keys(); iter.hasNext(); ) {
                String key = iter.next();
                try {
                    newProperties.put(key, eventProperties.get(key));
                } catch (JSONException e) {
                    Logger.e(LOG_TAG, "Error appending property: key = " + key);
                }
            }
        }
        JSONObject originalProperties = properties;
        for (Iterator<String> iter = originalProperties.keys(); iter.hasNext(); ) {
            String key = iter.next();
            try {
                newProperties.put(key, originalProperties.get(key));
            } catch (JSONException e) {
                Logger.e(LOG_TAG, "Error appending property: key = " + key);
            }
        }

        properties = newProperties;
    }

    public boolean has(MetricsProperties.Key metricsKey) {
        return properties.has(metricsKey.toString());
    }

    public JSONObject getProperties() {
        return properties;
    }

    /**
     * Keeps only the keys in which the pattern finds a case-insensitive match anywhere, removing
     * the rest in place through the key iterator. For example, the pattern id keeps APP_ID and
     * VIDEO_ID and drops TIMEZONE, while .* keeps everything. If the pattern fails to compile, the
     * error is logged and nothing is removed.
     */
    public void sanitizeProperties(String filterPattern) {
        try {
            Pattern p = Pattern.compile(filterPattern, Pattern.CASE_INSENSITIVE);
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Matcher m = p.matcher(key);
                if (!m.find()) {
                    keys.remove();
                }
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown when checking event filter: " + e.getLocalizedMessage());
        }
    }

}
