/*
 * Holds one screen device target's settings and converts them to and from JSON. deserialize walks
 * every top-level key: known keys fill the string fields or the filter, stream, feature and sync
 * maps, and any other key lands in mCustomParams as text. serialize writes the known fields back
 * and then spreads mCustomParams into the same top-level object, so unrecognised keys survive a
 * round trip. isCCEnabled, hasSyncMethod and getSyncMethod only read the feature and sync maps, so
 * they report defaults until those maps are filled by deserialize or by direct puts.
 */
package tv.belsario.config.api;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * Configuration for any screen (TV) device
  */
public class ScreenDeviceConfig {

    private static final String LOG_TAG = "ScreenDeviceConfig";

    public String mDeviceType;
    public String mAppStoreId = "";

    public String mDialName = "";
    public String mPackageName = "";
    public String mTargetAppId = "";
    public String mAppName = "";
    public String mAppType;

    /**
     * Maps each filter property to its matcher; in JSON the filters are an array of
     * property/matcher objects, so a repeated property keeps only its last matcher.
     */
    public ConcurrentHashMap<String, String> mFilters = new ConcurrentHashMap<>();
    /**
     * Values are kept as org.json returned them (String, Number, Boolean, JSONObject, JSONArray or
     * JSONObject.NULL), not converted to Java collections.
     */
    public ConcurrentHashMap<String, Object> mStreamInfo = new ConcurrentHashMap<>();

    /**
     * Top-level keys that deserialize does not recognise, each coerced to a string; serialize
     * writes them back at the top level.
     */
    public ConcurrentHashMap<String, String> mCustomParams = new ConcurrentHashMap<>();

    private static final String KEY_TYPE = "type";
    private static final String KEY_APP_STORE_ID = "appStoreId";
    private static final String KEY_DIAL_NAME = "dialName";
    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_APP_NAME = "appName";
    private static final String KEY_TARGET_APP_ID = "targetAppId";
    private static final String KEY_APP_TYPE = "appType";

    private static final String KEY_FILTERS = "filters";
    private static final String KEY_FILTER_PROPERTY = "property";
    private static final String KEY_FILTER_MATCHER = "matcher";

    private static final String KEY_STREAM_INFO = "streamInfo";

    //Screen Features
    public ConcurrentHashMap<String, Object> mFeaturesInfo = new ConcurrentHashMap<>();
    private static final String KEY_FEATURE_INFO = "featureInfo";

    // Closed Captions
    private static final String KEY_CC_ENABLED = "ccEnabled";

    //Sync Methods
    public ConcurrentHashMap<String, Object> mSyncInfo = new ConcurrentHashMap<>();
    private static final String KEY_SYNC_INFO = "syncInfo";
    private static final String KEY_SYNC_METHOD = "syncMethod";

    /**
     * The stored value may be a Boolean or a String, so it is compared through its text;
     * Boolean.parseBoolean ignores case, so true, "true" and "TRUE" enable captions, while a
     * missing key or any other value gives false.
     */
    public boolean isCCEnabled() {
        return mFeaturesInfo.containsKey(KEY_CC_ENABLED) &&
                Boolean.parseBoolean(mFeaturesInfo.get(KEY_CC_ENABLED).toString());
    }

    /**
     * False whenever getSyncMethod falls back to "", which covers a missing key, a non-string
     * value and an empty string.
     */
    public boolean hasSyncMethod() {
        return !TextUtils.isEmpty(getSyncMethod());
    }

    /**
     * The map holds untyped JSON values, so a number or JSONObject.NULL under syncMethod fails the
     * cast and ends at the "" fallback instead of throwing to the caller.
     */
    public String getSyncMethod() {
        if (mSyncInfo.containsKey(KEY_SYNC_METHOD)) {
            try {
                return (String) mSyncInfo.get(KEY_SYNC_METHOD);
            }catch (Exception e){
                Logger.e(LOG_TAG, String.format(Locale.US,
                        "Could not cast syncType value: %s to a String", KEY_SYNC_METHOD));
            }
        }
        return "";
    }

    /**
     * Methods to encapsulate JSON conversion
     */
    public static JSONObject serialize(ScreenDeviceConfig screenDeviceConfig) {
        // A JSONException stops further writes, but the partly filled object is still returned.
        // org.json's put with a null value removes the key, so mDeviceType and mAppType, which
        // start as null, are left out until they are set.
        JSONObject jsonObject = new JSONObject();
        try {
            // Only the fields listed here are written.
            jsonObject.put(KEY_TYPE, screenDeviceConfig.mDeviceType);
            jsonObject.put(KEY_APP_STORE_ID, screenDeviceConfig.mAppStoreId);
            jsonObject.put(KEY_DIAL_NAME, screenDeviceConfig.mDialName);
            jsonObject.put(KEY_PACKAGE_NAME, screenDeviceConfig.mPackageName);
            jsonObject.put(KEY_APP_NAME, screenDeviceConfig.mAppName);
            jsonObject.put(KEY_TARGET_APP_ID, screenDeviceConfig.mTargetAppId);
            jsonObject.put(KEY_APP_TYPE, screenDeviceConfig.mAppType);
            // Each filter is written as a {"property": ..., "matcher": ...} object, the form
            // deserializeFilters reads.
            jsonObject.put(KEY_FILTERS, serializeFilters(screenDeviceConfig.mFilters));
            jsonObject.put(KEY_STREAM_INFO, serializeHashMap(screenDeviceConfig.mStreamInfo));
            jsonObject.put(KEY_FEATURE_INFO, serializeHashMap(screenDeviceConfig.mFeaturesInfo));
            jsonObject.put(KEY_SYNC_INFO, serializeHashMap(screenDeviceConfig.mSyncInfo));

            // Custom keys are written after the known ones, so a custom key equal to a known key
            // would replace that key's value.
            if (screenDeviceConfig.mCustomParams != null) {
                for (String customKey : screenDeviceConfig.mCustomParams.keySet()) {
                    jsonObject.put(customKey, screenDeviceConfig.mCustomParams.get(customKey));
                }
            }
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }
        return jsonObject;
    }

    /**
     * A malformed string is caught and an all-default config is returned. A bad value part-way
     * through, such as "filters" holding an object, ends the loop: keys read before it keep their
     * values and the remaining keys are skipped.
     */
    public static ScreenDeviceConfig deserialize(String jsonString) {
        ScreenDeviceConfig screenDeviceConfig = new ScreenDeviceConfig();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                String key = iter.next();
                switch (key) {
                    case KEY_TYPE:
                        screenDeviceConfig.mDeviceType = jsonObject.getString(key);
                        break;
                    case KEY_APP_STORE_ID:
                        screenDeviceConfig.mAppStoreId = jsonObject.getString(key);
                        break;
                    case KEY_DIAL_NAME:
                        screenDeviceConfig.mDialName = jsonObject.getString(key);
                        break;
                    case KEY_PACKAGE_NAME:
                        screenDeviceConfig.mPackageName = jsonObject.getString(key);
                        break;
                    case KEY_APP_NAME:
                        screenDeviceConfig.mAppName = jsonObject.getString(key);
                        break;
                    case KEY_TARGET_APP_ID:
                        screenDeviceConfig.mTargetAppId = jsonObject.getString(key);
                        break;
                    case KEY_APP_TYPE:
                        screenDeviceConfig.mAppType = jsonObject.getString(key);
                        break;
                    case KEY_FILTERS:
                        screenDeviceConfig.mFilters = deserializeFilters(jsonObject.getJSONArray(key));
                        break;
                    case KEY_STREAM_INFO:
                        screenDeviceConfig.mStreamInfo = deserializeJSONObject(jsonObject.getJSONObject(key));
                        break;
                    case KEY_FEATURE_INFO:
                        screenDeviceConfig.mFeaturesInfo = deserializeJSONObject(jsonObject.getJSONObject(key));
                        break;
                    case KEY_SYNC_INFO:
                        screenDeviceConfig.mSyncInfo = deserializeJSONObject(jsonObject.getJSONObject(key));
                        break;
                    default:
                        // Collect everything else into string type custom params
                        screenDeviceConfig.mCustomParams.put(key, jsonObject.getString(key));
                }
            }
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }
        return screenDeviceConfig;
    }

    /**
     * Each element has its own try, so an entry that is not an object or lacks property or matcher
     * is logged and skipped while the rest are kept. For example,
     * [{"property":"a","matcher":"x"},{"property":"a","matcher":"y"}] yields {a=y}.
     */
    private static ConcurrentHashMap<String, String> deserializeFilters(JSONArray jsonArrFilters) {
        ConcurrentHashMap<String, String> filters = new ConcurrentHashMap<>();
        for (int i = 0; i < jsonArrFilters.length(); i++) {
            try {
                JSONObject jsonObject = jsonArrFilters.getJSONObject(i);
                filters.put(jsonObject.getString(KEY_FILTER_PROPERTY), jsonObject.getString(KEY_FILTER_MATCHER));
            } catch (JSONException e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }
        return filters;
    }

    /**
     * Array order follows the map's iteration order, not the order the filters originally arrived
     * in.
     */
    private static JSONArray serializeFilters(ConcurrentHashMap<String, String> filters) {
        JSONArray jsonFilters = new JSONArray();
        for (Map.Entry<String, String> entry : filters.entrySet()) {
            JSONObject filter = new JSONObject();
            try {
                filter.put(KEY_FILTER_PROPERTY, entry.getKey());
                filter.put(KEY_FILTER_MATCHER, entry.getValue());
                jsonFilters.put(filter);
            } catch (JSONException e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }
        return jsonFilters;
    }

    /**
     * A shallow copy: nested objects and arrays stay as JSONObject and JSONArray, and a JSON null
     * is stored as JSONObject.NULL.
     */
    private static ConcurrentHashMap<String, Object> deserializeJSONObject(JSONObject jsonObject) {
        ConcurrentHashMap<String, Object> dataMap = new ConcurrentHashMap<>();
        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
            String key = iter.next();
            try {
                dataMap.put(key, jsonObject.get(key));
            } catch (JSONException e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }
        return dataMap;
    }

    /**
     * Each entry has its own try, so a value that org.json rejects, such as a non-finite Double,
     * drops only that entry.
     */
    private static JSONObject serializeHashMap(ConcurrentHashMap<String, Object> hashMapData) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : hashMapData.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }
        return jsonObject;
    }


    /**
     * Omits mAppType and the feature and sync maps.
     */
    @Override
    public String toString() {
        return "ScreenDeviceConfig{" +
                "mDeviceType=" + mDeviceType +
                ", mAppStoreId='" + mAppStoreId + '\'' +
                ", mDialName='" + mDialName + '\'' +
                ", mPackageName='" + mPackageName + '\'' +
                ", mAppName='" + mAppName + '\'' +
                ", mTargetAppId='" + mTargetAppId + '\'' +
                ", mFilters='" + mFilters + '\'' +
                ", mStreamInfo='" + mStreamInfo + '\'' +
                ", mCustomParams=" + mCustomParams +
                '}';
    }
}
