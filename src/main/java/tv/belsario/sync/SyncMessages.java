/*
 * Defines the JSON wire format of the Sync protocol as key and command-name constants, plus static
 * helpers that build, check and read messages. A message is an object with a header under "h" and
 * a body under "b": createHeader and createBodyWithCmd build the two halves, using the device and
 * app ids from ConfigManager, and createMessage joins them. On receipt, isValid is meant to run
 * first, since the getters assume its checks and turn most malformed input into a fallback (null,
 * -1, "DEFAULT" or "") instead of throwing. The hello-status helpers write and read the optional
 * "hstatus" object, which isValid also inspects.
 */
package tv.belsario.sync;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.utils.Logger;

/**
 * Message constants and helpers for the Sync protocol between Sender and Screen devices.
 *
 */

public class SyncMessages {

    public static final String LOG_TAG = SyncMessages.class.getSimpleName();


    /**
     * Namespaces
     */

    public static final String NS_VIDEO = "video";
    /**
     * NS_* values go in the cmd "ns" field set by createBodyWithCmd and read back by getCmdNS.
     */
    public static final String NS_APP = "app";
    public static final String NS_CHANNEL = "channel";


    /**
     * Messages (commands)
     */

    public static final String CMD_HELLO = "hello";
    public static final String CMD_OLLEH = "olleh";
    public static final String UPD = "upd";
    public static final String CMD_START_VIDEO = "start_video";

    /**
     * Command names are the values of the cmd "name" field, as returned by getCmdName.
     */
    public static final String CMD_WHAT_VIDEO = "what_video";
    public static final String CMD_MUTE = "mute";
    public static final String CMD_UNMUTE = "unmute";
    public static final String CMD_VOL_UP = "vol_up";
    public static final String CMD_VOL_DOWN = "vol_down";
    public static final String CMD_EXIT = "exit";
    public static final String CMD_PLAY = "play";
    public static final String CMD_PAUSE = "pause";
    public static final String CMD_STOP = "stop";
    public static final String CMD_SEEK = "seek";
    public static final String CMD_EVENT = "event";
    public static final String CMD_STATUS = "status";
    public static final String CMD_CC_ENABLE = "cc_enable";
    public static final String CMD_CC_DISABLE = "cc_disable";


    public static final String CMD_LAUNCH_APPLET = "launch_applet";

    public static final String CMD_TEST_GET_VIDEO_INFO = "test_get_video_info";


    /**
     * JSON Properties
     */

    public static final String HEADER = "h";
    /**
     * Top-level keys: a message is {"h": header, "b": body}, and the body holds "vers" and a "cmd"
     * object whose ns, name, type and param keys are defined below.
     */
    public static final String BODY = "b";
    public static final String CMD = "cmd";
    public static final String PARAM = "param";

    public static final String PARAM_NONE = "NONE";

    // device id
    public static final String SENDER_ID = "id";
    /**
     * Several constants share one key string. "id" is also VIDEO_ID and CARD_ID; "type" is also
     * TYPE and EVENT_TYPE; "st" serves both subtype and playback status. This works only because
     * each key lives in a different JSON object, so a value must be read from the same object it
     * was written to.
     */
    public static final String HELLO_ID = "id";
    public static final String HELLO_TYPE = "type";
    public static final String HELLO_STATUS = "hstatus";
    public static final String HELLO_VIP = "vip";

    // message transaction id
    public static final String SENDER_TX = "tx";

    // session id
    public static final String SENDER_SESSION = "ss";

    // nm = name
    public static final String SENDER_NAME = "nm";
    // ty = type
    public static final String SENDER_TYPE = "ty";
    // st = subtype
    public static final String SENDER_SUBTYPE = "st";
    public static final String SENDER_INFO = "ssinfo";

    /**
     * TYPE, NAMESPACE and NAME are keys inside the cmd object written by createBodyWithCmd and
     * read by getCmdType, getCmdNS and getCmdName.
     */
    public static final String TYPE = "type";
    public static final String VERS = "vers";

    public static final String REQ = "req";
    public static final String RSP = "rsp";
    public static final String INT = "int";


    public static final String NAMESPACE = "ns";

    public static final String NAME = "name";


    public static final String VIDEO_INFO = "vinfo";
    public static final String VIDEO_ID = "id";
    public static final String VIDEO_TITLE = "title";
    public static final String VIDEO_DESCRIPTION = "desc";
    public static final String VIDEO_IMAGE_URL = "imgurl";
    public static final String VIDEO_URL = "url";
    public static final String VIDEO_DURATION = "du";
    public static final String VIDEO_POSITION = "po";
    public static final String VIDEO_VOLUME = "vol";
    public static final String VIDEO_PLAYBACK_STATUS = "st";
    // Video status information
    public static final String VIDEO_STATUS = "vstatus";
    // Info about the card/media for which the video is being played
    public static final String CARD_STATUS = "cstatus";
    public static final String CARD_ID = "id";
    public static final String REMOTE_INFO = "remoteinfo";
    public static final String AD_STATUS = "adstatus";
    public static final String AD_QUARTILE = "qu";

    public static final String VIDEO_CAPS = "caps";

    public static final String VIDEO_CUSTOM_METADATA = "custommetadata";

    public static final String VIDEO_CUE_POINTS = "cuepoints";

    public static final String VIDEO_INFO_EXTENSION = "vinfoext";


    /**
     * CC/Captions Properties
     */
    public static final String VIDEO_CLOSED_CAPTIONS = "tr";
    public static final String VIDEO_IS_LIVE = "islive";
    public static final String VIDEO_CC_INFO = "ccinfo";
    public static final String VIDEO_CC_AVAILABLE = "ccavailable";
    public static final String VIDEO_CC_ENABLED = "ccenabled";
    public static final String VIDEO_CC_TYPE = "cctype";
    public static final String VIDEO_CC_URL = "ccurl";



    /**
     * The one protocol version: createBodyWithCmd writes it as "vers", and isValid rejects any
     * body whose vers has another value.
     */
    public static final int VERS1 = 1;

    public static final String AD_COMPANION_IMAGE_URL="ad_companion_image_url";
    public static final String AD_COMPANION_CLICK_URL="ad_companion_click_url";

    /**
     * EVENTS from the Sender
     */
    public static final String EVENT_INFO = "einfo";
    // type of the message
    public static final String EVENT_TYPE = "type";
    // attached payload
    public static final String EVENT_DATA = "data";

    public static final String SENDER_APP = "app";




/**
     * Raw Content url related message constants
     ***/

    public static final String PROTOCOL_TYPE = "protocoltype";

    public static final String DRM_LICENSE_URL = "drmlicenseurl";

    public static final String DRM_TYPE = "drmtype";

    public static final String DRM_CUSTOM_DATA = "drmcustomdata";

    public final static String CUSTOM_STREAM_INFO = "customstreaminfo";

    public static final String ERROR = "error";

    /**
     * Track related message constants
     *
     ***/
    public static final String CC_LANGUAGE_CODE = "languageCode";

    public static final String CC_SCREEN_TRACK_ID = "screenTrackId";

    public static final String CC_AVAILABLE_TRACKS = "availableTextTracks";

    public static final String CC_CURRENT_TEXT_TRACK = "currentTextTrack";


    /**
     * Wraps the header and body under "h" and "b". With org.json, putting a null value removes the
     * key, so a null argument yields a message missing that half, which isValid then rejects.
     * Returns null only if put throws.
     */
    public static JSONObject createMessage(JSONObject header, JSONObject body) {
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put(HEADER, header);
            jsonMessage.put(BODY, body);
        } catch (Exception e) {
            // Shouldn't happen
            return null;
        }
        return jsonMessage;
    }

    /**
     * Builds the header from this device's id, the app id, the caller's transaction id and the
     * session id. For example, createHeader(7, "abc") gives {"id": device id, "app": app id, "tx":
     * 7, "ss": "abc"}. A null sessionID leaves "ss" out, and isValid would then reject the
     * message.
     */
    public static JSONObject createHeader(int txID, String sessionID) {
        //Create Header
        JSONObject header = new JSONObject();
        try {
            // device id
            header.put(SENDER_ID, ConfigManager.getInstance().getDeviceID());

            // Application id
            header.put(SENDER_APP, ConfigManager.getInstance().getAppID());
            // transaction id that is used to match request / response pair
            header.put(SENDER_TX, txID);
            // Session id / connection id
            header.put(SENDER_SESSION, sessionID);
            return header;
        } catch (Exception e) {
            // Shouldn't really happen..
            return null;
        }
    }

    /**
     * Builds {"vers": 1, "cmd": {"ns", "name", "type", "param"}}. The cmd object is attached
     * before it is filled; this still works because the body holds a reference to that same
     * object. A null argument leaves its key out, so a null cmdParam makes getCmdParam return ""
     * later.
     */
    public static JSONObject createBodyWithCmd(String cmdNS, String cmdName, String cmdType, String cmdParam) {

        JSONObject body = new JSONObject();
        JSONObject cmd = new JSONObject();

        try {
            // BODY
            // version of messaging protocol
            body.put(VERS, VERS1);
            // Command
            body.put(CMD, cmd);

            // cmd attributes
            cmd.put(NAMESPACE, cmdNS);
            cmd.put(NAME, cmdName);
            cmd.put(TYPE, cmdType);
            cmd.put(PARAM, cmdParam);
        } catch (Exception e) {
            // Shouldn't very well happen...
            return null;
        }

        return body;
    }



    /**
     * Checks run in this order: the header is present with id, tx and ss; the sender id doesn't
     * start with "firetv" in any case; the body is present with vers and cmd; vers equals 1; and,
     * if the body carries hstatus, it parses and its type isn't "screen" in any case. Each failure
     * logs at info level and returns false, and a JSONException from a wrongly typed field also
     * gives false.
     */
    public static boolean isValid(JSONObject message) {


        try {
            // header presence check
            if (!message.has(HEADER)) {
                Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message is missing header"));
                return false;
            }

            JSONObject header = message.getJSONObject(HEADER);

            // header attributes check
            if (!(header.has(SENDER_ID) && header.has(SENDER_TX) && header.has(SENDER_SESSION))) {
                Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Missing sender id or tx or ss in header"));
                return false;
            }

            // Filter out messages from Fire TV
            if (header.getString(SENDER_ID).toLowerCase().startsWith("firetv")) {
                Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message from Fire TV: " + header.getString(SENDER_ID)));
                return false;
            }

            // body presence check
            if (!message.has(BODY)) {
                Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message is missing body"));
                return false;
            }

            JSONObject body = message.getJSONObject(BODY);

            // body attributes check
            if (!(body.has(VERS) && body.has(CMD))) {
                Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Missing vers or cmd in body"));
                return false;
            }

            if (body.getInt(VERS) != VERS1) {
                Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Message vers must equal '1'"));
                return false;
            }

            // The status is read from the body, not the top-level message, so a status set by
            // addHelloStatus is checked here only when it was added to the body object.
            if (body.has(HELLO_STATUS)) {
                HelloStatus helloStatus = getHelloStatus(body);
                if (helloStatus == null) {
                    Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Error parsing hello status properties"));
                    return false;
                }

                // A status with no type passes this check.
                if (helloStatus.type != null) {
                    if (helloStatus.type.equalsIgnoreCase("screen")) {
                        Logger.i(LOG_TAG, String.format("Message validation failed: %s", "Hello message came from screen device"));
                        return false;
                    }
                }
            }

            return true;
        } catch (JSONException jse) {
            return false;
        }


    }

    /***
     * Get SenderID from JSONObject
     * Make sure to the json obj is well formed
     * @param json
     * @return String SenderID
     */
    public static String getSenderID(JSONObject json) {
        // Returns null when the header or its id is missing or unreadable.
        try {
            JSONObject header = json.getJSONObject(HEADER);
            return header.getString(SENDER_ID);
        } catch (Exception e) {
            return null;
        }
    }

    /***
     * Get Tx ID from JSONObject
     * Make sure to the json obj is well formed
     * @param json
     * @return TxID
     */
    public static int getTXID(JSONObject json) {
        // Returns -1 when the header or tx is missing or not readable as an int.
        try {
            JSONObject header = json.getJSONObject(HEADER);
            return header.getInt(SENDER_TX);
        } catch (Exception e) {
            return -1;
        }
    }

    /***
     * Get Session ID from JSONObject
     * Make sure to the json obj is well formed
     * @param json
     * @return SessionID
     */
    public static String getSessionID(JSONObject json) {
        // Falls back to the literal "DEFAULT" instead of null, so callers always get a string.
        try {
            JSONObject header = json.getJSONObject(HEADER);
            return header.getString(SENDER_SESSION);
        } catch (Exception e) {
            // Something messed up..
            return "DEFAULT";
        }
    }

    /***
     * Get sender info from JSONObject
     * Make sure to the json obj is well formed
     * @param json
     * @return senderinfo
     */
    public static JSONObject getSenderInfo(JSONObject json) {
        // optJSONObject gives null when ssinfo is absent or not an object; the catch also gives
        // null when there is no header.
        try {
            JSONObject header = json.getJSONObject(HEADER);
            return header.optJSONObject(SENDER_INFO);
        } catch (Exception e) {
            return null;
        }
    }


    /***
     * Get Body JSONObject
     * @param jsonObj
     * @return Body JSONObject or null
     */
    public static JSONObject getBody(JSONObject jsonObj) {
        // Returns null when there is no "b" key or its value isn't an object.
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson = jsonObj.getJSONObject(BODY);
        } catch (Exception e) {
            return null;
        }
        return bodyJson;
    }


    /**
     * Expects the body (the object holding "cmd"), not the whole message. Logs the full cmd object
     * at info level before reading ns; any failure is logged at debug level and gives null.
     */
    public static String getCmdNS(JSONObject json) {
        try {

            JSONObject cmdJson = json.getJSONObject(CMD);
           Logger.i(LOG_TAG, cmdJson.toString());
            String ns = cmdJson.getString(NAMESPACE);
             if ( ns == null) {
                 Logger.d(LOG_TAG, "NS is null!");
             }
            return ns;
        } catch (Exception e) {
            Logger.d(LOG_TAG, e.toString());
            return null;
        }
    }

    /***
     * Get CMD name from JSONObject
     * Make sure to check json via isValid
     * @param json
     * @return String CMD Name
     */
    public static String getCmdName(JSONObject json) {
        // Like getCmdNS, this takes the body, not the whole message.
        try {
            JSONObject cmdJson = json.getJSONObject(CMD);
            return cmdJson.getString(NAME);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike its siblings this never returns null: a missing cmd gives "", and a missing param
     * also gives "" through optString's default.
     */
    public static String getCmdParam(JSONObject json) {
        String param = "";

        JSONObject cmdJson = json.optJSONObject(CMD);
        if (cmdJson != null) {
            param = cmdJson.optString(PARAM);
        }
        return param;

    }


    /***
     * Get CMD type from JSONObject
     * Make sure to check json via isValid
     * @param json
     * @return String CMD type
     */
    public static String getCmdType(JSONObject json) {
        try {
            JSONObject cmdJson = json.getJSONObject(CMD);
            return cmdJson.getString(TYPE);
        } catch (Exception e) {
            return null;
        }
    }

    ////////////////// HELLO STATUS ///////////////////////

    public static class HelloStatus {
        /**
         * Fields mirror the hstatus keys id, type and vip; vip is kept as a string and is "false"
         * unless the message sets it.
         */
        public String id;
        public String type;
        public String vip = "false";
    }

    /**
     * Adds hstatus to msg in place and returns the same object, or null if put throws. A null id
     * or type drops that key, and getHelloStatus then reports it as null.
     */
    public static JSONObject addHelloStatus(JSONObject msg, HelloStatus status) {
        try {
            JSONObject jhstatus = new JSONObject();
            jhstatus.put(HELLO_ID, status.id);
            jhstatus.put(HELLO_TYPE, status.type);
            jhstatus.put(HELLO_VIP, status.vip);
            msg.put(HELLO_STATUS, jhstatus);
        } catch (Exception e) {
            return null;
        }
        return msg;
    }

    /**
     * Returns defaults (null id and type, vip "false") for any key that is absent, including when
     * hstatus itself is missing. It returns null only when a present value can't be read with
     * getString, and isValid treats that as invalid.
     */
    public static HelloStatus getHelloStatus(JSONObject msg) {
        HelloStatus res = new HelloStatus();

        try {
            if (msg.has(HELLO_STATUS)) {
                JSONObject jhstatus = msg.getJSONObject(HELLO_STATUS);
                if (jhstatus.has(HELLO_ID)) {
                    res.id = jhstatus.getString(HELLO_ID);
                }
                if (jhstatus.has(HELLO_TYPE)) {
                    res.type = jhstatus.getString(HELLO_TYPE);
                }
                if (jhstatus.has(HELLO_VIP)) {
                    res.vip = jhstatus.getString(HELLO_VIP);
                }
            }
        } catch (Exception e) {
            // problem parsing one of the 'hstatus' properties
            return null;
        }

        return res;
    }
}
