/*
 * Converts sync messages to and from version 1 JSON, which puts a header object under "h" and a
 * body object under "b". Encoding builds the body from the command fields. Depending on the
 * runtime type of the message, it also adds hello status, video info, extended info and an error,
 * then adds a header that mixes the message's own header fields with this device's name and sender
 * type. Decoding reads the header, picks a body decoder by command name, and attaches the header
 * to the result. Shared helpers fill the command, video status and ad status fields. Missing keys
 * are skipped one by one, but a present key of the wrong JSON type raises a JSONException to the
 * caller.
 */
package tv.belsario.sync.message.codec;


import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.ISyncAdStatus;
import tv.belsario.sync.message.ISyncVideoStatus;
import tv.belsario.sync.message.OllehMessage;
import tv.belsario.sync.message.SenderTestGetVideoInfoMessage;
import tv.belsario.sync.message.StartMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageHeader;
import tv.belsario.sync.message.SyncTextTrackStatus;
import tv.belsario.sync.message.VideoInfoMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.JSONUtils;
import tv.belsario.utils.Logger;

public class SyncMessageCodecV1 implements ISyncMessageCodec {

    public static final String LOG_TAG = "SyncMessageCodecV1";

    /**
     * Created on the first call to getInstance and reused after that; the codec has no instance
     * fields, so one object serves every caller.
     */
    private static SyncMessageCodecV1 instance = null;
    public static SyncMessageCodecV1 getInstance() {
        if (instance == null) {
            instance = new SyncMessageCodecV1();
        }

        return instance;
    }

    /**
     * Output shape for a hello:
     * {"h":{"id","nm","ss","tx","ty","st"},"b":{"vers":1,"cmd":{...},"hstatus":{...}}}. A message
     * type that matches none of the instanceof checks gets only the version and command in its
     * body.
     */
    @Override
    public JSONObject encode(SyncMessage message) throws JSONException {

        JSONObject syncBody = new JSONObject();

        // Every encoded body carries version 1, but decode never reads this key back.
        syncBody.put("vers", 1);
        syncBody.put("cmd", encodeCommand(message));

        // Status portion of the message
        if (message instanceof HelloMessage) {
            JSONObject hstatus = new JSONObject();
            HelloMessage helloMsg = ((HelloMessage)message);
            hstatus.put("id",helloMsg.getSenderID());
            hstatus.put("type", helloMsg.getSenderType());
            // vip is sent as the string "true" or "false", not as a JSON boolean. decodeHello can
            // still read it, because org.json's getBoolean accepts those strings.
            hstatus.put("vip", String.valueOf(helloMsg.isVideoInProgress()));
            syncBody.put("hstatus", hstatus);
        } else if (message instanceof VideoInfoMessage) {
            VideoInfoMessage videoInfoMsg = ((VideoInfoMessage)message);
            JSONObject vinfo = new JSONObject();
            vinfo.put("id", videoInfoMsg.getGUID());
            vinfo.put("url", videoInfoMsg.getVideoURL());
            vinfo.put("islive", videoInfoMsg.isLive());
            syncBody.put("vinfo", vinfo);

            // Optionally include extended video info
            if (shouldIncludeExtendedInfo(message)) {
                JSONObject vinfoext = new JSONObject();
                // In org.json, putting a null value removes the key, so any getter that returns
                // null leaves its field out instead of writing a JSON null.
                vinfoext.put("title", videoInfoMsg.getTitle());
                vinfoext.put("desc", videoInfoMsg.getVideoDescription());
                vinfoext.put("imgurl", videoInfoMsg.getImageURL());
                vinfoext.put("cuepoints", JSONUtils.toJSONArray(videoInfoMsg.getCuepoints()));
                vinfoext.put("custommetadata", videoInfoMsg.getCustomMetadata());
                vinfoext.put("protocoltype", videoInfoMsg.getProtocolType());
                vinfoext.put("drmtype", videoInfoMsg.getDrmType());
                vinfoext.put("drmlicenseurl", videoInfoMsg.getDrmLicenseURL());
                vinfoext.put("drmcustomdata", videoInfoMsg.getDrmCustomData());
                vinfoext.put("customstreaminfo", videoInfoMsg.getCustomStreamInfo());
                syncBody.put("vinfoext", vinfoext);
            }
        }

        // Optionally encode error
        if (message instanceof SenderTestGetVideoInfoMessage) {
            SenderTestGetVideoInfoMessage testVideoInfoMsg = (SenderTestGetVideoInfoMessage)message;
            if (testVideoInfoMsg.error != null) {
                syncBody.put("error", testVideoInfoMsg.encodeError());
            }
        }

        // Only id, ss and tx come from the message's own header. nm, ty and st always describe the
        // local device through IDUtils, whichever sender built the message. decodeHeader reads
        // back id, tx, ss and ty, but not nm or st.
        JSONObject header = new JSONObject();
        header.put("id",message.getHeader().senderID);
        header.put("nm", IDUtils.getMyDeviceName());
        header.put("ss",message.getHeader().ss);
        header.put("tx",message.getHeader().tx);
        header.put("ty", IDUtils.getMySenderType());
        header.put("st",IDUtils.getMySenderSubType());

        JSONObject rtn = new JSONObject();
        rtn.put("h", header);
        rtn.put("b", syncBody);

        Logger.d(LOG_TAG, "encode msg: " + rtn.toString());

        return rtn;
    }

    private boolean shouldIncludeExtendedInfo(SyncMessage message) {
        return message instanceof StartMessage ||
                message instanceof SenderTestGetVideoInfoMessage;
    }

    /**
     * Builds the cmd object whose name key decodeBody later uses to choose a decoder.
     */
    private JSONObject encodeCommand(SyncMessage message) throws JSONException {
        JSONObject cmd = new JSONObject();
        cmd.put("type", message.getType());
        cmd.put("ns", message.getNamespace());
        cmd.put("name", message.getName());
        // A param of "NONE" is left out of the output. decodeSyncCommand then never calls
        // setParam, so the decoded message keeps whatever param its constructor gave it.
        if (!"NONE".equals(message.getParam())) {
            cmd.put("param", message.getParam());
        }
        return cmd;
    }

    /**
     * Returns null when there is no "b" key or when the chosen body decoder returns null; in that
     * case the decoded header is dropped. If "h" is missing but the body decodes, the body gets
     * setHeader(null).
     */
    @Override
    public SyncMessage decode(JSONObject jsonObj) throws JSONException {

        SyncMessageHeader header = null;
        if (jsonObj.has("h")) {
            JSONObject header_obj = jsonObj.getJSONObject("h");
            header = decodeHeader(header_obj);
        }

        SyncMessage body = null;
        if (jsonObj.has("b")) {
            JSONObject body_obj = jsonObj.getJSONObject("b");
            body = decodeBody(body_obj);
        }

        if (body != null) {
            body.setHeader(header);
        }

        Logger.d(LOG_TAG, "decode msg: " + (body != null ? body.toString() : "null"));

        return body;
    }

    private SyncMessageHeader decodeHeader(JSONObject obj) throws JSONException {
        SyncMessageHeader rtn = new SyncMessageHeader();

        // Each header key is optional, and a missing one leaves the field as the SyncMessageHeader
        // constructor set it. getInt on tx throws a JSONException if the value cannot be read as a
        // number.
        if (obj.has("id")) {
            rtn.senderID = obj.getString("id");
        }

        if (obj.has("tx")){
            rtn.tx = obj.getInt("tx");
        }

        if (obj.has("ss")){
            rtn.ss = obj.getString("ss");
        }

        if (obj.has("ty")){
            rtn.ty = obj.getString("ty");
        }

        return rtn;
    }

    private SyncMessage decodeBody(JSONObject obj) throws JSONException {

        // A body with no cmd object, or with no name inside cmd, cannot be dispatched; it falls
        // through to the error log and a null result.
        if (obj.has("cmd")) {
            JSONObject cmd_obj = obj.getJSONObject("cmd");
            if (cmd_obj.has("name")) {
                String cmdName = cmd_obj.getString("name");
                switch (cmdName) {
                    case "hello":
                        return decodeHello(obj);
                    case "olleh":
                        return decodeOlleh(obj);
                    case "launch_applet":
                        return decodeAppletLaunch(obj);
                    case "start_video":
                        return decodeVideoStart(obj);
                    case "status":
                        return decodeVideoStatusBody(obj);
                    case "play":
                        return decodeVideoPlay(obj);
                    case "pause":
                        return decodeVideoPause(obj);
                    case "seek":
                        return decodeVideoSeek(obj);
                    case "stop":
                        return decodeVideoStop(obj);
                    case "exit":
                        return decodeVideoExit(obj);
                    case "mute":
                        return decodeVideoMute(obj);
                    case "unmute":
                        return decodeVideoUnMute(obj);
                    case "vol_up":
                        return decodeVideoVolumeUp(obj);
                    case "vol_down":
                        return decodeVideoVolumeDown(obj);
                    case "ccavailable":
                        return decodeVideoCC(obj);
                    case "test_get_video_info":
                        return decodeTestGetVideoInfo(obj);
                    default:
                        // Unknown command names are decoded as hello
                        return decodeHello(obj);
                }
            }
        }

        Logger.e(LOG_TAG, String.format("Cannot decode SYNC command %s", (obj != null ? obj.toString() : "NULL")));

        return null;
    }

    /**
     * vstatus and vinfo are read only when vip is present and true, so a hello with vip false or
     * missing gets no video status even if those keys are sent. vstatus is applied before vinfo,
     * so when both carry islive the vinfo value is the one kept.
     */
    private SyncMessage decodeHello(JSONObject obj) throws JSONException {
        HelloMessage hello = new HelloMessage();

        if (obj.has("cmd")) {
            decodeSyncCommand(hello, obj.getJSONObject("cmd"));
        }

        if (obj.has("hstatus")){
            JSONObject hstatus_obj = obj.getJSONObject("hstatus");

            if (hstatus_obj.has("id")){
                hello.setSenderID(hstatus_obj.getString("id"));
            }

            if (hstatus_obj.has("type")){
                hello.setSenderType(hstatus_obj.getString("type"));
            }

            if (hstatus_obj.has("vip")){
                boolean videoinprogress = hstatus_obj.getBoolean("vip");
                hello.setVideoInProgress(videoinprogress);

                if (videoinprogress && obj.has("vstatus")) {
                    decodeVideoStatus(hello, obj.getJSONObject("vstatus"));
                }

                if (videoinprogress && obj.has("vinfo")) {
                    JSONObject vinfo = obj.getJSONObject("vinfo");
                    if (vinfo.has("islive")) {
                        hello.setIsLive(vinfo.getBoolean("islive"));
                    }
                }
            }
        }

        return hello;
    }

    /**
     * Same as decodeHello except that vinfo is never read, so islive can only come from vstatus.
     */
    private SyncMessage decodeOlleh(JSONObject obj) throws JSONException {
        OllehMessage olleh = new OllehMessage();

        if (obj.has("cmd")) {
            decodeSyncCommand(olleh, obj.getJSONObject("cmd"));
        }

        if (obj.has("hstatus")){
            JSONObject hstatus_obj = obj.getJSONObject("hstatus");

            if (hstatus_obj.has("id")){
                olleh.setSenderID(hstatus_obj.getString("id"));
            }

            if (hstatus_obj.has("type")){
                olleh.setSenderType(hstatus_obj.getString("type"));
            }

            if (hstatus_obj.has("vip")){
                boolean videoinprogress = hstatus_obj.getBoolean("vip");
                olleh.setVideoInProgress(videoinprogress);

                if (videoinprogress && obj.has("vstatus")) {
                    decodeVideoStatus(olleh, obj.getJSONObject("vstatus"));
                }

            }
        }

        return olleh;
    }

    private SyncMessage decodeAppletLaunch(JSONObject obj) {
        return null;
    }

    /**
     * Unlike hello, a status body reads vinfo and vstatus with no vip check. vinfo is applied
     * first, so an islive inside vstatus overrides it. For example, vinfo islive true with vstatus
     * islive false decodes as not live.
     */
    private SyncMessage decodeVideoStatusBody(JSONObject obj) throws JSONException {
        VideoStatusMessage msg = new VideoStatusMessage();

        if (obj.has("cmd")) {
            decodeSyncCommand(msg, obj.getJSONObject("cmd"));
        }

        if (obj.has("vinfo")) {
            JSONObject vinfo = obj.getJSONObject("vinfo");
            if (vinfo.has("islive")) {
                msg.setIsLive(vinfo.getBoolean("islive"));
            }
        }

        if (obj.has("vstatus")){
            decodeVideoStatus(msg, obj.getJSONObject("vstatus"));
        }

        // hasAd depends only on whether the key is present. A present adstatus that is not a JSON
        // object makes getJSONObject throw.
        boolean hasAd = obj.has("adstatus");
        msg.setHasAd(hasAd);

        if (msg.hasAd()) {
            decodeAdStatus(msg, obj.getJSONObject("adstatus"));
        }

        return msg;
    }

    private SyncMessage decodeVideoStart(JSONObject obj) {
        return null;
    }

    private SyncMessage decodeVideoPlay(JSONObject obj) {
        return null;
    }

    private SyncMessage decodeVideoPause(JSONObject obj) {
        return null;
    }

    private SyncMessage decodeVideoSeek(JSONObject obj) {
        return null;
    }

    private SyncMessage decodeVideoStop(JSONObject obj) {
        return null;
    }

    private SyncMessage decodeVideoExit(JSONObject obj) {
        return null;
    }

    private SyncMessage decodeVideoMute(JSONObject obj) {
        return null;
    }

    private SyncMessage decodeVideoUnMute(JSONObject obj) {
        return null;
    }

    private SyncMessage decodeVideoVolumeUp(JSONObject obj) {
        return null;
    }

    private SyncMessage decodeVideoVolumeDown(JSONObject obj) {
        return null;
    }

    /**
     * optJSONObject is used for cmd, so a non-object cmd is skipped here instead of throwing. Only
     * the command fields are decoded; any error or video info in the body is not read back.
     */
    private SyncMessage decodeTestGetVideoInfo(JSONObject obj) throws JSONException {
        SenderTestGetVideoInfoMessage rtn = new SenderTestGetVideoInfoMessage();
        JSONObject cmd_obj = obj.optJSONObject("cmd");
        if (cmd_obj != null) {
            decodeSyncCommand(rtn, cmd_obj);
        }
        return rtn;
    }

    private SyncMessage decodeVideoCC(JSONObject obj) {
        return null;
    }

    /**
     * Fills the command fields shared by every decoded message type. st is read here even though
     * encodeCommand never writes it.
     */
    private void decodeSyncCommand(SyncMessage msg, JSONObject cmd) throws JSONException {
        if (cmd.has("type")){
            msg.setType(cmd.getString("type"));
        }

        if (cmd.has("ns")){
            msg.setNamespace(cmd.getString("ns"));
        }

        if (cmd.has("name")){
            msg.setName(cmd.getString("name"));
        }

        if (cmd.has("param")){
            msg.setParam(cmd.getString("param"));
        }

        if (cmd.has("st")){
            msg.setStatus(cmd.getString("st"));
        }
    }

    /**
     * Shared by hello, olleh and status decoding through ISyncVideoStatus. Each key is optional; a
     * missing key leaves the matching value untouched on the message.
     */
    private void decodeVideoStatus(ISyncVideoStatus status, JSONObject vstatus) throws JSONException {
        if (vstatus.has("id")){
            status.setGUID(vstatus.getString("id"));
        }

        if (vstatus.has("st")){
            status.setVideoStatus(vstatus.getString("st"));
        }

        if (vstatus.has("du")){
            status.setVideoDuration(vstatus.getLong("du"));
        }

        if (vstatus.has("po")){
            status.setVideoPosition(vstatus.getLong("po"));
        }

        // A JSON null for vol is skipped, because getInt would throw on it. Every other key here
        // throws if it is present with a value that cannot be converted.
        if (vstatus.has("vol") && !vstatus.isNull("vol")){
            status.setVolumeLevel(vstatus.getInt("vol"));
        }

        if (vstatus.has("tr")) {
            // optJSONObject returns null when tr is not an object. That null is then passed to the
            // SyncTextTrackStatus constructor rather than raising an error here.
            status.setClosedCaptions(new SyncTextTrackStatus(vstatus.optJSONObject("tr")));
        }

        if (vstatus.has("caps")) {
            status.setCapabilities(vstatus.getInt("caps"));
        }

        if (vstatus.has("islive")) {
            status.setIsLive(vstatus.getBoolean("islive"));
        }

    }

    /**
     * Uses the same has-then-get pattern as decodeVideoStatus, on the adstatus object that
     * decodeVideoStatusBody passes in only when that key exists.
     */
    private void decodeAdStatus(ISyncAdStatus adstatus, JSONObject astatus) throws JSONException {
        if(astatus.has("id")){
            adstatus.setAdID(astatus.getString("id"));
        }

        if (astatus.has("st")) {
            adstatus.setAdStatus(astatus.getString("st"));
        }

        if (astatus.has("du")){
            adstatus.setAdDuration(astatus.getLong("du"));
        }

        if (astatus.has("po")){
            adstatus.setAdPosition(astatus.getLong("po"));
        }

        if (astatus.has("qu")){
            adstatus.setAdQuartile(astatus.getInt("qu"));
        }
    }

}
