package tv.belsario.config.api;


import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder for channel keys; serialize and deserialize use the JSON key names declared below,
 * so renaming a constant changes the stored format.
 */
public class ChannelConfig implements Serializable {

    public String mPubKey;
    public String mSubKey;
    public String mEncryptionKey;
    public Integer mSubTimeout;

    public ChannelConfig() {

    }

    public ChannelConfig(String pubKey, String subKey, String encryptionKey) {
        this.mPubKey = pubKey;
        this.mSubKey = subKey;
        this.mEncryptionKey = encryptionKey;
        // -1 is the same value deserialize falls back to when sub_timeout is absent.
        this.mSubTimeout = -1;
    }

    public final static String PUB_KEY = "pub_key";
    public final static String SUB_KEY = "sub_key";
    public final static String ENCRYPTION_KEY = "encryption_key";
    public final static String SUB_TIMEOUT_KEY = "sub_timeout";

    /**
     * A JSONException is only printed, so the returned string may hold only the fields written
     * before the failure.
     */
    public static String serialize(ChannelConfig config) {
        JSONObject jObj = new JSONObject();

        try {
            jObj.put(PUB_KEY, config.mPubKey);
            jObj.put(SUB_KEY, config.mSubKey);
            jObj.put(ENCRYPTION_KEY, config.mEncryptionKey);
            jObj.put(SUB_TIMEOUT_KEY, config.mSubTimeout);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj.toString();
    }

    /**
     * Never returns null: on malformed JSON the fields stay null. A missing key string stays null
     * and the rest are still read; the timeout defaults to -1.
     */
    public static ChannelConfig deserialize(String json) {

        ChannelConfig config = new ChannelConfig();

        try {
            JSONObject jObj = new JSONObject(json);
            config.mPubKey = jObj.optString(PUB_KEY, null);
            config.mSubKey = jObj.optString(SUB_KEY, null);
            config.mEncryptionKey = jObj.optString(ENCRYPTION_KEY, null);
            config.mSubTimeout = jObj.optInt(SUB_TIMEOUT_KEY, -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return config;
    }

    /**
     * Returns true if the pub key, the sub key and the encryption key are all missing
     */
    public boolean isIncomplete() {
        // The encryption key is only checked when neither pub nor sub key is usable; empty strings
        // count as missing, same as null.
        boolean pubKeyOrSubKeyMissing = false;
        boolean encryptionKeyMissing = false;

        pubKeyOrSubKeyMissing = !(mPubKey != null && !mPubKey.isEmpty());
        if (pubKeyOrSubKeyMissing) {
            pubKeyOrSubKeyMissing = !(mSubKey != null && !mSubKey.isEmpty());
        }

        // If both pub and sub keys are missing, then we need the encryption key
        if (pubKeyOrSubKeyMissing) {
            encryptionKeyMissing = !(mEncryptionKey != null && !mEncryptionKey.isEmpty());
        }

        // Example: pub "", sub null, encryption "k" gives false; pub "", sub null, encryption null
        // gives true.
        return encryptionKeyMissing;

    }

    @Override
    public String toString() {
        return "ChannelConfig{" +
                "mPubKey='" + mPubKey + '\'' +
                ", mSubKey='" + mSubKey + '\'' +
                ", mEncryptionKey='" + mEncryptionKey + '\'' +
                ", mSubTimeout='" + mSubTimeout + '\'' +
                '}';
    }
}
