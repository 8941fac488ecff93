/*
 * Converts sync messages between model objects and JSON. Each put method builds one child object,
 * attaches it to the caller's parent under a fixed key (adstatus, vinfo, vinfoext, vstatus) and
 * returns that same parent so calls can be chained. The parse methods read those keys back, fill
 * only the fields present and leave the rest at the model's defaults. Failures are logged or
 * printed rather than thrown, and most methods signal them by returning null.
 */
package tv.belsario.screen.sync;

import org.json.JSONObject;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class MessageJson {
    // Define log tag
    public static final String TAG = MessageJson.class.getSimpleName();
    /**
     * Ad fields use short keys (id, st, du, po, qu), and st holds the enum's toString text. A null
     * mPlaybackStatus throws inside the try, so the method returns null and the parent is left
     * without adstatus.
     */
    public static JSONObject putAdStatus(JSONObject oParent, AdStatus adStatus) {
        JSONObject oObj = new JSONObject();
        try {
            oObj.put("id", adStatus.mGUID);
            oObj.put("st", adStatus.mPlaybackStatus.toString());
            oObj.put("du", adStatus.mDuration);
            oObj.put("po", adStatus.mPosition);
            oObj.put("qu", adStatus.mQuartile);
            oParent.put("adstatus", oObj);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return oParent;
    }

    /**
     * Unlike the other put methods, this one returns the parent even when an error occurs, so a
     * failure shows only as a missing vinfoext key.
     */
    static public JSONObject putVideoInfoExt(JSONObject oParent, VideoInfo videoInfo) {
        JSONObject oObj;
        try {
            oObj = new JSONObject();
            oObj.put("title", videoInfo.getTitle());
            oObj.put("desc", videoInfo.getDescription());
            oObj.put("imgurl", videoInfo.getImageURL());
            oParent.put("vinfoext", oObj);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return oParent;
    }

    /**
     * Same layout as the ad status but without the quartile; parseVideoStatus reads these keys
     * back.
     */
    static public JSONObject putVideoStatus(JSONObject oParent, VideoStatus videoStatus) {
        JSONObject oObj = new JSONObject();
        try {
            oObj.put("id", videoStatus.mGUID);
            oObj.put("st", videoStatus.mPlaybackStatus.toString());
            oObj.put("du", videoStatus.mDuration);
            oObj.put("po", videoStatus.mPosition);
            oParent.put("vstatus", oObj);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return oParent;
    }

    /**
     * Returns null both when einfo is absent or not an object and when CustomEvent.fromJSON
     * throws, so callers cannot tell these cases apart.
     */
    static public CustomEvent parseCustomEvent(JSONObject oParent) {
        try {
            JSONObject infoObj = oParent.optJSONObject("einfo");
            if (infoObj != null) {
                CustomEvent customEvent = new CustomEvent();
                customEvent.fromJSON(infoObj);
                return customEvent;
            }
        }
        catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
            return null;
        }
        return null;
    }

    static public JSONObject putVideoInfo(JSONObject oParent, VideoInfo videoInfo) {
        JSONObject oObj = new JSONObject();
        try {
            oObj.put("id",videoInfo.getGUID());
            oObj.put("url",videoInfo.getVideoURL());
            oObj.put("islive", videoInfo.isLive());
            oParent.put("vinfo", oObj);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return oParent;
    }

    /**
     * Both sections are optional: input with neither vinfo nor vinfoext yields an empty VideoInfo
     * rather than null. A value of the wrong type under a present key can make a getter throw, and
     * then the whole result becomes null.
     */
    static public VideoInfo parseVideoInfo(JSONObject oParent) {
        VideoInfo videoInfo = new VideoInfo();
        try {
            if (oParent.has("vinfo")) {
                JSONObject infoObj = oParent.getJSONObject("vinfo");
                if (infoObj.has("id"))
                    videoInfo.setGUID(infoObj.getString("id"));
                if (infoObj.has("url"))
                    videoInfo.setVideoURL(infoObj.getString("url"));
                if (infoObj.has("islive"))
                    videoInfo.setLive(infoObj.getBoolean("islive"));
            }
            if (oParent.has("vinfoext")) {
                JSONObject infoObjExt = oParent.getJSONObject("vinfoext");
                if (infoObjExt.has("title"))
                    videoInfo.setTitle(infoObjExt.getString("title"));
                if (infoObjExt.has("desc"))
                    videoInfo.setDescription(infoObjExt.getString("desc"));
                if (infoObjExt.has("imgurl"))
                    videoInfo.setImageURL(infoObjExt.getString("imgurl"));

                if (infoObjExt.has("cuepoints")) {
                    // cue points are not parsed
                }

                if (infoObjExt.has("custommetadata")) {
                    // optJSONObject yields null for a value that is not an object, so a malformed
                    // custommetadata is skipped instead of failing the whole parse.
                    JSONObject theCustomMetadata = infoObjExt.optJSONObject("custommetadata");
                    if (theCustomMetadata != null) {
                        videoInfo.setCustomMetadata(theCustomMetadata);
                    }
                }

                if (infoObjExt.has("protocoltype"))
                    videoInfo.setProtocolType(infoObjExt.getString("protocoltype"));
                if (infoObjExt.has("drmtype"))
                    videoInfo.setDrmType(infoObjExt.getString("drmtype"));
                if (infoObjExt.has("drmlicenseurl"))
                    videoInfo.setDrmLicenseURL(infoObjExt.getString("drmlicenseurl"));
                if (infoObjExt.has("drmcustomdata"))
                    videoInfo.setDrmCustomData(infoObjExt.getString("drmcustomdata"));

                if (infoObjExt.has("customstreaminfo")) {
                    JSONObject theCustomStreamInfo = infoObjExt.optJSONObject("customstreaminfo");
                    if (theCustomStreamInfo != null) {
                        videoInfo.setCustomStreamInfo(theCustomStreamInfo);
                    }
                }

            }
        }
        catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
            return null;
        }
        Logger.d(TAG, videoInfo.toString());
        return videoInfo;
    }

    /**
     * Duration and position are read with getInt, so they are treated as whole numbers; a
     * non-numeric du or po throws and the method returns null.
     */
    static public VideoStatus parseVideoStatus(JSONObject oParent) {
        VideoStatus statusInfo = new VideoStatus();
        try {
            if (oParent.has("vstatus")) {
                JSONObject infoObj = oParent.getJSONObject("vstatus");
                if (infoObj.has("id"))
                    statusInfo.mGUID = infoObj.getString("id");
                if (infoObj.has("du"))
                    statusInfo.mDuration = infoObj.getInt("du");
                if (infoObj.has("po"))
                    statusInfo.mPosition = infoObj.getInt("po");
                // The status text is upper-cased before the enum lookup, so "paused" and "PAUSED"
                // resolve the same way; a name with no matching constant makes valueOf throw and
                // the method return null.
                if (infoObj.has("st"))
                	statusInfo.mPlaybackStatus = PlaybackStatus.valueOf(infoObj.getString("st").toUpperCase());
            }
        }
        catch (Exception e) {
            // Unlike parseVideoInfo, this method does not log the failure.
            return null;
        }
        return statusInfo;
    }
}
