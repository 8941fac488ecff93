/*
 * Connects the screen to a sync channel and turns each inbound "video" message into a
 * ScreenController action such as start, stop, seek or volume. It also builds the outbound hello,
 * olleh and status messages and sends them through a SyncProcessor. Setup runs init, then either a
 * cloud-config callback or startChannel, then connect, which creates the processor and registers
 * this object as the body processor. The connecting and connected flags gate init and the send
 * methods, and cleanup resets them. App lifecycle hooks may send an olleh or tear the connection
 * down on background, and run init again on foreground. Every inbound command first passes the
 * session rules, which can turn the TV on or remove the screen saver.
 */
package tv.belsario.screen.sync;

import java.util.Calendar;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.api.BelsarioStatusCodes;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.metrics.MetricsHelper;
import tv.belsario.screen.control.AppStatusMonitor;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.screen.control.TvControl;
import tv.belsario.screen.task.ServiceInstance;
import tv.belsario.screen.task.SsdpIdManager;
import tv.belsario.sync.ISyncBodyProcessor;
import tv.belsario.sync.SyncMessages;
import tv.belsario.sync.SyncProcessor;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * The sync controller acts as the Sync channel interface to the Playback
 * Controller for requests like status updates and custom events.
 * This class serves as the delegate to the Sync channel for inbound messages.
 *
 */


public class SyncController implements ISyncBodyProcessor {

    /************************************************************************
     * Constants
     ***********************************************************************/
    private static final String logTag = "VZBSDK_SyncController";


    /**
     * Feature keys are read through getFeatureBooleanConfig, and each call site supplies its own
     * default: disconnect, olleh-only and reconnect default to true, the background hello filter
     * defaults to true, and the foreground hello filter defaults to false.
     */
    private static final String disconnectOnBackgroundKey = "syncModule.shouldDisconnectOnBackground";
    private static final String disconnectOnBackgroundOllehKey = "syncModule.shouldDisconnectOnBackgroundWithJustOlleh";
    private static final String reconnectOnForegroundKey = "syncModule.shouldReconnectOnForeground";
    private static final String filterHelloUpdateOnBackgroundKey = "syncModule.shouldFilterHelloUpdateOnBackground";
    private static final String filterHelloUpdateOnForegroundKey = "syncModule.shouldFilterHelloUpdateOnForeground";


    /************************************************************************
     * Fields
     ***********************************************************************/

    ScreenController playback;
    /**
     * Stays null until connect runs and is set back to null by cleanup.
     */
    SyncProcessor syncProcessor;
    /**
     * Set by connect and passed back to disconnect in cleanup, so both calls use the same channel.
     */
    private String channelId;
    /**
     * Set true by connect and cleared by cleanup. While either flag is true, init logs a duplicate
     * and does nothing.
     */
    boolean connecting;
    boolean connected;
    /**
     * Set by onAppInBackground and never cleared here. onAppInForeground ignores every call until
     * this has been set once.
     */
    private boolean wasBackgrounded = false;
    // GUID of the video that was started by the Sync controller
    // Used by isLaunchedFromPhone
    public String currentVideoGuid = null;
    public VideoStatus videoStatus;
    // Tracks whether a remote is connected
    public boolean remoteConnected = false;
    // Tracks whether remote info has been received or not (since tv start or since last background)
    private boolean awaitingRemoteInfo = true;
    /**
     * Chooses the path in startChannel: derive the channel id from the device's IP addresses, or
     * wait for the SSDP id manager.
     */
    private boolean useDeviceIpChannel;

    /************************************************************************
     * When set, status messages are not sent until a remote has connected
     ***********************************************************************/
    public static boolean filterStatusWithoutRemote = true;

    /************************************************************************
     *
     * Power and screen saver handling based on sender triggers.
     *
     * rule 0: sender sends a new sender session id -> turn power on, remove screen saver
     * rule 1: no message received for sessionTimeoutMillis -> turn power on, remove screen saver
     * rule 2: sender sends start_video -> turn power on, remove screen saver
     * rule 3: any message other than hello -> remove screen saver; power is also turned on
     *         in active mode when disconnect on background is enabled
     *
     * Note:  - ss variable means remove screen saver
     *        - active mode is when the app is initialized
     *
     ***********************************************************************/
    private static final String powerLogTag = "SyncController-PowerAndScreenSaver";

    /**
     * Starts at zero, so the first message that reaches the timeout check always meets rule 1,
     * because now minus 0 is far above 12000.
     */
    private long lastMessageTime = 0;
    /**
     * 60 * 1000 * 3 = 180000, and 180000 / 15 = 12000 ms.
     */
    private long sessionTimeoutMillis = 60 * 1000 * 3 / 15;  // 12 seconds

    /************************************************************************
     * Accessors
     ***********************************************************************/


    final SyncChannelConfig enrichChannelConfig(SyncChannelConfig config, ServiceInstance serviceInstance) {
        // A new factory is created on each call. The config is enriched through a
        // SyncChannelEnricher bound to this controller and the given service instance.
        SyncChannelConfigFactory channelConfigFactory = new SyncChannelConfigFactory();
        return channelConfigFactory.getEnrichedSyncChannelConfig(config, new SyncChannelEnricher(this, serviceInstance));
    }

    /**
     * Works out two flags from the rules listed above, then acts on them at the end: it turns the
     * TV on first and then removes the screen saver. Each rule can only set a flag, never clear
     * one.
     */
    private void applySessionRules(JSONObject body) {
        boolean turnPowerOn = false, ss = false;
        String cmdName = SyncMessages.getCmdName(body);
        String cmdType = SyncMessages.getCmdType(body);

        // Exit returns before lastMessageTime is updated, so an exit message does not restart the
        // session timeout.
        if ("exit".equalsIgnoreCase(cmdName)) {
            return;
        }

        // A hello of type rsp or int skips every rule and leaves lastMessageTime alone. A hello of
        // any other type, such as req, still goes through rules 0 to 2.
        if ("hello".equalsIgnoreCase(cmdName)) {
            if ("rsp".equalsIgnoreCase(cmdType) || "int".equalsIgnoreCase(cmdType)) {
                return;
            }
        }

        // Rule 0 is driven by a NEW_ID_SS flag in the body. If the field is missing, it counts as
        // false.
        boolean newSSVal = body.optBoolean("NEW_ID_SS", false);
        if (newSSVal) {
            ss = true;
            turnPowerOn = true;
            Logger.d(powerLogTag, "[0] RULE INVOKED: Detected a new sender session");

        }

        //ss = true if last message was received by TV more than x seconds ago
        long now = Calendar.getInstance().getTimeInMillis();
        // Example: the last message came at 1000 and now is 14000, so the gap is 13000, which is
        // more than 12000, and the rule fires. If now is 12900, the gap is 11900 and the rule does
        // not fire.
        if (now - lastMessageTime > sessionTimeoutMillis) {
            ss = true;
            turnPowerOn = true;
            Logger.d(powerLogTag, "[1] RULE INVOKED: Detected a sender after seconds=" + sessionTimeoutMillis);
        }
        // Updated only after the check, so the gap measured is the one between two messages that
        // were not skipped.
        lastMessageTime = now;

        //ss = true , if videoload msg received
        if ("start_video".equalsIgnoreCase(cmdName)) {
            ss = true;
            turnPowerOn = true;
            Logger.d(powerLogTag, "[2] RULE INVOKED: Detected start video.");
        }
        // This covers every command except hello, start_video included, so for start_video this
        // only repeats what rule 2 already set.
        if (!"hello".equalsIgnoreCase(cmdName)) {
            // rule 3: if other than hello is received, remove screen saver always.
            ss = true;
            Logger.d(powerLogTag, "[3] RULE INVOKED: Detected non hello message.");
            // Force turnPowerOn in active mode when disconnect on background is enabled
            if (ConfigManager.getInstance().isActiveMode() && ConfigManager.getInstance().getFeatureBooleanConfig(disconnectOnBackgroundKey, true)) {
                turnPowerOn = true;
            }

        }

        if (turnPowerOn) {
            TvControl.turnOnTv();
           }

        if (ss) {
            // Uses the context of the injected playback controller.
            TvControl.removeScreenSaver(playback.context);
         }
    }

    /************************************************************************
     * Constructor and Setup
     ***********************************************************************/

    public SyncController(boolean useDeviceIpChannel) {
        // The public constructor binds to the ScreenController singleton.
        this(useDeviceIpChannel, ScreenController.getInstance());
    }

    /**
     * Package-level constructor that takes the playback controller as an argument, so a different
     * instance can be supplied.
     */
    SyncController(boolean useDeviceIpChannel, ScreenController playback) {
        this.playback = playback;
        this.syncProcessor = null;
        this.connecting = false;
        this.connected = false;
        this.useDeviceIpChannel = useDeviceIpChannel;
    }

    /************************************************************************
     * Connect and Handle messages
     ***********************************************************************/

    final void connect(String channelId) {
        // Stored so that cleanup can disconnect from the same channel later.
        this.channelId = channelId;

        // Each connect creates a new processor. init calls cleanup first, so an earlier processor
        // is disconnected before this one replaces it.
        syncProcessor = new SyncProcessor();

        // Marks the connection as pending, so a repeated init is ignored while it is in progress.
        connecting = true;
        // Registers this controller as the body processor for the "video" namespace. Inbound
        // bodies therefore arrive in processMessageBody, and connection status goes to
        // ConnectionStatusCallback.
        syncProcessor.connect(this.channelId, "video", this, new ConnectionStatusCallback(this));
    }

    final void startChannel() {

        String appId = ConfigManager.getInstance().getAppID();
        String deviceType = ConfigManager.getInstance().getDeviceType().toString();

        if (useDeviceIpChannel) {

            String externalRemoteAddr;
            try {
                // If the external address cannot be fetched, the controller marks itself
                // disconnected, notifies playback and returns. Nothing is retried here.
                externalRemoteAddr = ConfigManager.getInstance().getExternalIPV4Address();
            } catch (Exception e) {
                Logger.e(logTag, "External IP address fetch failed!");
                connected = false;
                playback.onSyncDisconnected();
                return;
            }
            // The rendezvous code is the external IPv4 address, a colon, then the internal IPv4
            // address.
            String rendezvousCode = externalRemoteAddr + ":" + ConfigManager.getInstance().getInternalIPV4Address();

            // The rendezvous code is combined with the app id and device type to produce the
            // channel id that connect uses.
            String channelId = ConfigManager.getInstance().getChannelIDWithMD5Hash(
                    appId, deviceType, rendezvousCode);

            Logger.i(logTag, String.format("Using SDK CONFIG with Device IP\n" +
                    "appId      = %s\n" +
                    "deviceType = %s\n" +
                    "rendezvous = %s\n" +
                    "channel    = %s\n", appId, deviceType, rendezvousCode, channelId));
            connect(channelId);

        } else {
            // On the SSDP path nothing connects here. SdkConfigCallback is handed the app id and
            // device type and is run by the id manager once it is available.
            SsdpIdManager.getInstance().whenAvailable(
                    new SdkConfigCallback(this, appId, deviceType));
        }
    }

    // cleanup
    public void cleanup() {
        // Sends the olleh before disconnecting, because sendOlleh needs connected to be true and a
        // live processor. The flags are reset even when no processor exists.
        Logger.d(logTag, "In Sync cleanup");
        if (syncProcessor != null) {
            // If we were connected, then send the olleh.
            if (connected) {
                sendOlleh();
            }

            // Disconnects with the same namespace, "video", that connect registered.
            syncProcessor.disconnect(channelId, "video");
            syncProcessor = null;
            channelId = null;
        }
        connected = false;
        connecting = false;


    }


    /**
     * Runs the remote-info tracking and the session rules, then dispatches on the command name,
     * ignoring case. A command that matches no branch is dropped with no reply.
     */
    void handleMessage(JSONObject message) {
        // Parse the command
        String cmdName = SyncMessages.getCmdName(message);

        // A body with no command name is dropped before it can mark a remote as connected or
        // trigger any rule.
        if (cmdName == null) {
            return;
        }

        // Remote info is read only while it is awaited. The flag clears only when the metrics call
        // returns true, so a failed attempt is tried again on the next message that carries
        // remoteinfo. onAppInBackground sets the flag back to awaiting.
        if (awaitingRemoteInfo) {
            JSONObject remoteInfo = message.optJSONObject("remoteinfo");
            if (remoteInfo != null) {
                Logger.d(logTag, "Received REMOTE INFO " + remoteInfo);
                if (MetricsHelper.trackScreenRemoteConnected(remoteInfo)) {
                    awaitingRemoteInfo = false;
                }
            }
        }

        // Any named command marks a remote as connected, which lifts the status filter in
        // sendStatus. Nothing in this class sets it back to false.
        remoteConnected = true;
        // The rules run before dispatch, so the power and screen saver changes happen before the
        // playback action.
        applySessionRules(message);

        if (cmdName.equalsIgnoreCase("hello")) {
            Logger.d(logTag, "Received HELLO command");

            // Auto respond the connect request
            String cmdType = SyncMessages.getCmdType(message);
            // This is the handshake: int is answered with req, and req with rsp. An rsp or upd
            // gets no reply, which ends the exchange.
            if (cmdType != null) {
                if (cmdType.equalsIgnoreCase("int")) {
                    sendHello("req");
                } else if (cmdType.equalsIgnoreCase("req")) {
                    sendHello("rsp");
                }
            }
        } else if (cmdName.equalsIgnoreCase("start_video")) {

            Logger.d(logTag, "Received START VIDEO command: " +
                    message.toString());
            // Reads the video description from the message. Its GUID is recorded below before
            // playback starts.
            VideoInfo videoInfo = MessageJson.parseVideoInfo(message);
            String posString = SyncMessages.getCmdParam(message);
            int startPosition = 0;
            // A missing or "NONE" parameter leaves the start at 0. So does a value that fails to
            // parse, which only logs a warning. For example, "30" gives 30.
            if (posString != null && !posString.equalsIgnoreCase("NONE")) {
                try {
                    startPosition = Integer.valueOf(posString);
                } catch (Exception e) {
                    Logger.w(logTag, "Error reading start_video position. " + e.getMessage());
                }
            }
            Logger.d(logTag, "Start position = " + startPosition);
            // Recorded before playback starts so isLaunchedFromPhone can match status for this video.
            // Comparison is case-insensitive.
            currentVideoGuid = videoInfo.getGUID();
            playback.startPlayback(videoInfo, startPosition);

        } else if (cmdName.equalsIgnoreCase("stop")) {
            Logger.d(logTag, "Received STOP command");
            String reasonStr = SyncMessages.getCmdParam(message);
            // The reason parameter is turned into a status code before it is passed to
            // stopPlayback.
            int reason = BelsarioStatusCodes.fromString(reasonStr);
            playback.stopPlayback(reason);

        } else if (cmdName.equalsIgnoreCase("play")) {

            Logger.d(logTag, "Received PLAY command");
            playback.resumePlayback();

        } else if (cmdName.equalsIgnoreCase("pause")) {

            Logger.d(logTag, "Received PAUSE command");
            playback.pausePlayback();

        } else if (cmdName.equalsIgnoreCase("seek")) {

            Logger.d(logTag, "Received SEEK command");

            String posString = SyncMessages.getCmdParam(message);
            // A missing or "NONE" position means no seek. A position that fails to parse is logged
            // and no seek happens.
            if (posString != null && !posString.equalsIgnoreCase("NONE")) {

                try {
                    int seekPosition = Integer.valueOf(posString);
                    Logger.d(logTag, "Seek position = " + seekPosition);
                    playback.seekTo(seekPosition);
                } catch (NumberFormatException e) {
                    Logger.w(logTag, "Error reading seek position. " + e.getMessage());
                }
            }

        } else if (cmdName.equalsIgnoreCase("status")) {

            Logger.d(logTag, "Received STATUS command");

            // The request is passed on to playback. No reply is built here.
            playback.requestStatusUpdate();

        } else if (cmdName.equalsIgnoreCase("vol_up")) {

            Logger.d(logTag, "Received VOL_UP command");
            playback.volumeUp();

        } else if (cmdName.equalsIgnoreCase("vol_down")) {

            Logger.d(logTag, "Received VOL_DOWN command");
            playback.volumeDown();

        } else if (cmdName.equalsIgnoreCase("mute")) {

            Logger.d(logTag, "Received MUTE command");

            playback.mute();

        } else if (cmdName.equalsIgnoreCase("event")) {

            Logger.d(logTag, "Received EVENT command: " +
                        message.toString());
            // If the event cannot be parsed into a CustomEvent, it is ignored.
            CustomEvent customEvent = MessageJson.parseCustomEvent(message);
            if (customEvent != null) {
                playback.handleCustomEvent(customEvent);
            }

        }

    }

    /**
     * Send a status message to remote.
     *
     * @param videoInfo
     * @param videoStatus
     * @param adStatus
     */
    public void sendStatus(VideoInfo videoInfo,
                           VideoStatus videoStatus,
                           AdStatus adStatus,
                           ICommandCallback<Boolean> callback) {
        
        // The checks run in order: remote filter, connection, then a null status. Only the
        // null-status case calls the callback; the first two return without calling it.
        if (filterStatusWithoutRemote && !remoteConnected) {
            Logger.w(logTag, "Filtering status message: no remote device connected");
            return;
        }

        if (!connected) {
            Logger.w(logTag, "Calling send status when isSyncConnected is false!");
            return;
        }

        if (videoStatus == null) {
            callback.onFailure(BelsarioError.newError("Null Status"));
            return;
        }
        // Builds from the inside out. The body starts as namespace video, command status, type upd
        // and parameter NONE, then gets the video info, then the status, then the extended video
        // info.
        JSONObject body = MessageJson.putVideoInfoExt(
                MessageJson.putVideoStatus(
                        MessageJson.putVideoInfo(
                                SyncMessages.createBodyWithCmd("video", "status", "upd", "NONE"),
                                videoInfo),
                        videoStatus),
                videoInfo);
        // Ad status is added only when the caller supplies it.
        if (adStatus != null) {
            MessageJson.putAdStatus(body, adStatus);
        }

        Logger.v(logTag, "Sending status: " +
                (body != null ? body.toString() : "null"));
        // Sent directly with the two-argument overload, so the hello filtering in sendMessage does
        // not apply.
        syncProcessor.sendMsgWithBody(body, callback);
    }

    /**
     * Sends any message, but filters a hello of type upd in active mode, using the feature key
     * that matches the app's state. The background filter defaults to on and the foreground filter
     * defaults to off. The method returns quietly when playback, its lifecycle monitor or the
     * command name is null.
     */
    protected void sendMessage(boolean isUpdate, JSONObject message, ICommandCallback<Boolean> callback) {
        if (playback == null) return;

        AppStatusMonitor appStatusMonitor = playback.getLifecycleCallbacks();
        if (appStatusMonitor == null) return;

        // A time since foregrounded of zero or less counts as backgrounded, so a value of 0 takes
        // the background branch.
        boolean backgrounded = appStatusMonitor.getTimeSinceForegrounded() <= 0;
        String cmdName = SyncMessages.getCmdName(message);
        if (cmdName == null) return;

        if (!backgrounded) {
            if (cmdName.equalsIgnoreCase("hello")) {
                String cmdType = SyncMessages.getCmdType(message);
                if (cmdType != null && cmdType.equalsIgnoreCase("upd")) {
                    Logger.d(logTag, "Trying to send HELLO UPD while in foreground");
                    if (ConfigManager.getInstance().isActiveMode() && ConfigManager.getInstance().getFeatureBooleanConfig(filterHelloUpdateOnForegroundKey, false)) {
                        Logger.w(logTag, "Filtering HELLO UPD while in foreground");
                        return;
                    }
                }
            }
            // Foreground send. It is reached unless the foreground filter returned above.
            syncProcessor.sendMsgWithBody(isUpdate, message, callback);
        } else {
            if (cmdName.equalsIgnoreCase("hello")) {
                String cmdType = SyncMessages.getCmdType(message);
                if (cmdType != null && cmdType.equalsIgnoreCase("upd")) {
                    Logger.d(logTag, "Trying to send HELLO UPD while in background");
                    if (ConfigManager.getInstance().isActiveMode() && ConfigManager.getInstance().getFeatureBooleanConfig(filterHelloUpdateOnBackgroundKey, true)) {
                        Logger.w(logTag, "Filtering HELLO UPD while in background");
                        return;
                    }
                }
            }
            // Background send. It is reached unless the background filter returned above.
            syncProcessor.sendMsgWithBody(isUpdate, message, callback);
        }

    }

    /**
     * Compares against the GUID recorded by start_video, ignoring case. It returns false when no
     * video has been started from the sync channel.
     */
    public boolean isLaunchedFromPhone(String guid) {
        if (currentVideoGuid != null) {
            return guid.equalsIgnoreCase(currentVideoGuid);
        }
        return false;
    }

    public SyncProcessor getSyncProcessor() {
        return syncProcessor;
    }

    /**
     * Builds a hello with the device id as its parameter and a SCREEN status. When a video is
     * active it sets vip to true and adds the session's video status, info and extended info. It
     * is sent through sendMessage with isUpdate true only for type "upd", so it is subject to the
     * hello filters.
     */
    public void sendHello(String type) {
        if (!connected) {
            Logger.w(logTag, "Calling send hello when isSyncConnected is false!");
            return;
        }

        JSONObject body = SyncMessages.createBodyWithCmd("video",
                "hello", type, ConfigManager.getInstance().getDeviceID());
        SyncMessages.HelloStatus hs = new SyncMessages.HelloStatus();
        hs.id = ConfigManager.getInstance().getDeviceID();
        hs.type = "SCREEN";
        hs.vip = "false";

        // Reads the video session from the ScreenController singleton, not from the injected
        // playback field.
        if (ScreenController.getInstance().videoSession.hasActiveVideo()) {
            hs.vip = "true";
            MessageJson.putVideoStatus(body, ScreenController.getInstance().videoSession.getVideoStatus());
            MessageJson.putVideoInfo(body, ScreenController.getInstance().videoSession.getVideoInfo());
            MessageJson.putVideoInfoExt(body, ScreenController.getInstance().videoSession.getVideoInfo());
        }

        SyncMessages.addHelloStatus(body, hs);

        Logger.d(logTag, "Sending HELLO with type = " + type);
        // Send the message to remote
        sendMessage(type.equalsIgnoreCase("upd"), body, new HelloCallback(this));
    }

    /**
     * Requires active mode and ignores repeat calls while connecting or connected. It clears
     * leftover state, then picks the cloud sync config path when one exists, and otherwise
     * startChannel.
     */
    public void init() {
        Logger.d(logTag, "In Sync init");
        if (!ConfigManager.getInstance().isActiveMode()) {
            Logger.w(logTag, "CONFIG not initialized");
            return;
        }

        // if connect or connecting then ignore
        if (connecting || connected) {
            Logger.w(logTag, "IGNORING duplicate init");
            return;
        }

        // Both flags are false at this point, so cleanup sends no olleh. It only disconnects and
        // drops a processor that is still present.
        cleanup();

        // Get the sync channel info for this Screen
        SyncChannelConfig syncChannelConfig = ConfigManager.getInstance().getSyncChannelConfig();

        // The cloud config path waits for the SSDP id manager, then hands the config to
        // CloudConfigCallback.
        if (syncChannelConfig != null) {
            SsdpIdManager.getInstance().whenAvailable(
                    new CloudConfigCallback(this, syncChannelConfig));
        } else {
            startChannel();
        }
    }

    /**
     * Always re-arms the remote-info tracking. When disconnect-on-background is on (default true),
     * it either sends only an olleh and keeps the connection (the default), or runs cleanup.
     * remoteConnected is left unchanged.
     */
    public void onAppInBackground() {
        Logger.d(logTag, "In onAppInBackground");

        wasBackgrounded = true;
        awaitingRemoteInfo = true; // set it back to true. Remote info needs to be received

        if (ConfigManager.getInstance().isActiveMode() && ConfigManager.getInstance().getFeatureBooleanConfig(disconnectOnBackgroundKey, true)) {
            // Only disconnect when in active mode and if feature enabled. Else, just send olleh

            if (ConfigManager.getInstance().getFeatureBooleanConfig(disconnectOnBackgroundOllehKey, true)) {
                // Check if just olleh feature is enabled. If yes, just send olleh and dont destroy connection.
                if (syncProcessor != null && connected) {
                    sendOlleh();
                    Logger.i(logTag, "JUST SENDING OLLEH onAppInBackground");
                }
            } else {
                Logger.i(logTag, "DISCONNECTING onAppInBackground");
                // Else just destroy the connection
                cleanup();
            }
        }
    }

    public void onAppInForeground() {
        Logger.d(logTag, "In onAppInForeground");

        // Returns early when the singleton has no lifecycle callbacks yet.
        if (ScreenController.getInstance().lifecycleCallbacks == null) return;

        boolean neverBackgrounded = !wasBackgrounded;

        if (neverBackgrounded) {
            // Was not actually in background
            Logger.v(logTag, "IGNORING onAppInForeground because not backgrounded once yet");
            return;
        }

        // init ignores the call if connected is still true. So after the olleh-only background
        // path, nothing reconnects; init reconnects only after cleanup has cleared the flags.
        if (ConfigManager.getInstance().isActiveMode()  && ConfigManager.getInstance().getFeatureBooleanConfig(reconnectOnForegroundKey, true)) {
            // Only reinitialising when in active mode and if feature enabled
            Logger.i(logTag, "REINITING onAppInForeground");
            init();
        }
    }

    /**
     * Builds a message like hello, but with command olleh, type upd and only the extended video
     * info. It is sent directly with isUpdate false, so the hello filters in sendMessage do not
     * apply.
     */
    public void sendOlleh() {
        if (!connected) {
            Logger.w(logTag, "Calling send olleh when isSyncConnected is false!");
            return;
        }

        JSONObject body = SyncMessages.createBodyWithCmd("video", "olleh", "upd", ConfigManager.getInstance().getDeviceID());
        SyncMessages.HelloStatus hs = new SyncMessages.HelloStatus();
        hs.id = ConfigManager.getInstance().getDeviceID();
        hs.type = "SCREEN";
        hs.vip = "false";

        if (ScreenController.getInstance().videoSession.hasActiveVideo()) {
            hs.vip = "true";
            MessageJson.putVideoStatus(body, ScreenController.getInstance().videoSession.getVideoStatus());
            MessageJson.putVideoInfoExt(body, ScreenController.getInstance().videoSession.getVideoInfo());
        }

        SyncMessages.addHelloStatus(body, hs);

        Logger.d(logTag, "Sending OLLEH with vip=" + hs.vip);

        // Send the message to remote
        syncProcessor.sendMsgWithBody(false, body, new OllehCallback(this));

    }

    /************************************************************************
     * ISyncBodyProcessor Implementation
     ***********************************************************************/

    @Override
    public void processMessageBody(JSONObject body) {
        // Parse the command NS
        String cmdNS = SyncMessages.getCmdNS(body);
        // Bodies with no namespace are dropped. Only the "video" namespace reaches handleMessage;
        // any other namespace is logged and ignored.
        if (cmdNS == null) {
            Logger.w(logTag, "NS should not be null!");
            return;
        }

        if (cmdNS.equalsIgnoreCase("video")) {
            // Handle the message
            handleMessage(body);
        } else {
            Logger.w(logTag, "Shouldn't be here - unknown NS type " + cmdNS);
        }
    }

}
