/*
 * Parses one sync channel description: the type text is mapped to one of the TYPE_ constants and
 * the options object is copied into a map. An options entry named "channels", in any letter case,
 * holds an array of nested descriptions, and each is parsed by the same routine, so a channel can
 * carry child channels to any depth. Parsing never throws; failures leave defaults in place, and
 * isValid reports whether a known type was found. The JSON is never read for channelId, which only
 * setChannelId fills.
 */
package tv.belsario.config.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncChannelConfig {

    public static final String TYPE_UNKNOWN = "unknown";
    public static final String TYPE_PUBNUB= "pubnub";
    public static final String TYPE_SENDER_TEST= "sender_test";
    public static final String TYPE_GOOGLE_CAST= "google_cast";
    public static final String TYPE_DUAL_REDUNDANT = "dual_redundant";
    public static final String TYPE_DUAL_PREFERRED = "dual_preferred";
    public static final String TYPE_LOCAL = "local";

    public static final String KEY_TYPE = "type";
    public static final String KEY_OPTIONS = "options";
    public static final String KEY_CHANNELS = "channels";

    public static final String OPTION_ID = "id";
    public static final String OPTION_START_PORT = "startPort";

    /**
     * Kept only in source; it marks strings expected to hold one of the TYPE_ constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChannelType {}

    private @ChannelType String type = TYPE_UNKNOWN;
    private ConcurrentHashMap<String, Object> options;
    private String channelId = "";

    public String getChannelType() {
        return type;
    }

    /**
     * When options were never parsed, a new empty map is returned each time, so puts into it are
     * not kept.
     */
    public ConcurrentHashMap<String, Object> getOptions() {
        if (options != null){
            return options;
        }
        return new ConcurrentHashMap<>();
    }

    public void setChannelId(String channelId){
        this.channelId = channelId;
    }

    public String getChannelId(){
        return channelId;
    }

    public static SyncChannelConfig deserialize(JSONObject jsonObject) {
        return parseSyncChannelConfig(jsonObject);
    }

    /**
     * type is read before options, so a missing "type" skips options as well, leaving the type
     * unknown and options null. With a type but no "options" object, the type is kept and options
     * stay null.
     */
    private static SyncChannelConfig parseSyncChannelConfig(JSONObject jsonObject) {
        SyncChannelConfig channelConfig = new SyncChannelConfig();

        try {
            channelConfig.type = channelTypeForString(jsonObject.getString(KEY_TYPE));
            channelConfig.options = parseOptions(jsonObject.getJSONObject(KEY_OPTIONS));
        } catch (JSONException ignored) {

        }

        return channelConfig;
    }

    private static ConcurrentHashMap<String, Object> parseOptions(JSONObject options) {
        ConcurrentHashMap<String, Object> optionsMap = new ConcurrentHashMap<>();
        Iterator iterator = options.keys();

        while(iterator.hasNext()) {
            String key = iterator.next().toString();
            try {
                // The key is matched ignoring case but stored as written, so "Channels" is saved
                // under "Channels". A "channels" value that is not an array throws, and that one
                // entry is dropped.
                if (key.equalsIgnoreCase(KEY_CHANNELS)) {
                    optionsMap.put(key, parseChannelList(options.getJSONArray(key)));
                } else {
                    optionsMap.put(key, options.get(key));
                }
            } catch (JSONException ignored) {

            }
        }
        return optionsMap;
    }

    /**
     * A single try covers the whole loop, so the first element that is not an object stops
     * parsing. Configs parsed before it are returned and the later ones are lost.
     */
    private static ArrayList<SyncChannelConfig> parseChannelList(JSONArray jsonArray) {

        ArrayList<SyncChannelConfig> configList = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                configList.add(parseSyncChannelConfig(jsonObject));
            }
        } catch (JSONException ignored) {

        }

        return configList;
    }

    /**
     * A missing or unmatched type string maps to TYPE_UNKNOWN and is reported as invalid.
     */
    public boolean isValid() {
        return type != null && !TYPE_UNKNOWN.equals(type);
    }

    /**
     * Matching ignores case and returns the lowercase constant, so "PubNub" becomes "pubnub". A
     * null input matches nothing and gives TYPE_UNKNOWN.
     */
    private static @ChannelType String channelTypeForString(String typeString) {
        if (TYPE_PUBNUB.equalsIgnoreCase(typeString)) {
            return TYPE_PUBNUB;
        } else if (TYPE_SENDER_TEST.equalsIgnoreCase(typeString)) {
            return TYPE_SENDER_TEST;
        } else if (TYPE_GOOGLE_CAST.equalsIgnoreCase(typeString)){
            return TYPE_GOOGLE_CAST;
        } else if (TYPE_DUAL_PREFERRED.equalsIgnoreCase(typeString)){
            return TYPE_DUAL_PREFERRED;
        } else if (TYPE_DUAL_REDUNDANT.equalsIgnoreCase(typeString)){
            return TYPE_DUAL_REDUNDANT;
        } else if (TYPE_LOCAL.equalsIgnoreCase(typeString)){
            return TYPE_LOCAL;
        }
        return TYPE_UNKNOWN;
    }

}
