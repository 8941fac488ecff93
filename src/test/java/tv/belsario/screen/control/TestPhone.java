/*
 * Acts as the phone on the TV's sync channel: it derives from the active config the channel id the
 * TV should use, connects to it, and keeps every message not sent by itself. Outgoing messages get
 * a common header with a rising transaction number. The query methods return fresh lists built
 * from received, filtered or formatted, for tests to poll.
 */
package tv.belsario.screen.control;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.PubnubChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.extensions.BaseChannelExtension;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.message.StartMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.sync.message.codec.SyncMessageCodecV1;
import tv.belsario.utils.BelsarioError;

/**
 * Test helper: the phone on the TV's sync channel, on the SDK's typed-message sender stack. It
 * listens on the PubNub channel under the stack's sender check, which in this one process takes
 * the phone for a screen.
 */
class TestPhone {

    /**
     * The sender id put on every message sent; the receiver drops messages carrying it, so
     * received holds only what others sent.
     */
    static final String ID = "android-test-phone";

    final String channelId;
    final BaseChannel channel;
    /**
     * Starts at -1 so the first message sent carries tx 0.
     */
    private int tx = -1;
    /**
     * Volatile because the channel's callback sets it while test code polls it.
     */
    volatile boolean connected;
    final List<SyncMessage> received = new CopyOnWriteArrayList<>();

    /** Joins the channel that the active config's template gives for the TV at the address given. */
    TestPhone(String appId, String tvAddress) throws Exception {
        ConfigManager config = ConfigManager.getInstance();
        // The values the config's channel template is filled from: the TV's internal address given
        // here, and the app id, device type and external IP.
        HashMap<String, String> data = new HashMap<>();
        data.put(SyncChannelConfigFactory.APP_ID, appId);
        data.put(SyncChannelConfigFactory.DEVICE_TYPE, config.getDeviceType());
        data.put(SyncChannelConfigFactory.EXT_IP, config.getExternalIPV4Address());
        data.put(SyncChannelConfigFactory.INT_IP, tvAddress);
        channelId = new SyncChannelConfigFactory().getEnrichedSyncChannelConfig(SyncChannelConfigFactory.createPubnubChannelConfig(
                (String) config.getSyncChannelConfig().getOptions().get("id")), () -> data).getChannelId();
        channel = SyncChannelFactory.create(channelId);
        ((BaseChannelExtension) channel).getBaseChannel().addReceiver(message -> {
            // Skips the phone's own messages as they come back on the channel.
            if (!ID.equals(message.getHeader().senderID)) {
                received.add(message);
            }
        });
        channel.connect(new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                connected = true;
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
            }

            @Override
            public void onDisconnection(BelsarioError error) {
            }
        });
    }

    /**
     * Synchronized so that concurrent sends still get distinct, increasing tx values.
     */
    private synchronized SyncMessage withHeader(SyncMessage message) {
        message.getHeader().senderID = ID;
        message.getHeader().ss = "test-session";
        message.getHeader().tx = ++tx;
        return message;
    }

    void startVideo(String guid, int startMs) {
        StartMessage start = new StartMessage();
        start.setGUID(guid);
        start.setTitle("Title of " + guid);
        start.setVideoURL("http://127.0.0.1/" + guid + ".mp4");
        // The start position in milliseconds, sent as the param string.
        start.setParam(String.valueOf(startMs));
        channel.send(withHeader(start), null);
    }

    void command(String name, String param) {
        SyncMessage message = new SyncMessage();
        message.setNamespace("video");
        message.setName(name);
        message.setType("req");
        // The command's argument, such as a seek position in milliseconds or "NONE".
        message.setParam(param);
        channel.send(withHeader(message), null);
    }

    /** The sign-in event: the codec's message with the event info, which the codec lacks, added. */
    void signIn(String userFullName) throws Exception {
        SyncMessage event = new SyncMessage();
        event.setNamespace("video");
        event.setName("event");
        event.setType("req");
        // Encoding gives the header and body JSON; einfo is then put under "b" by hand, and the
        // JSON is sent raw through a PubnubChannelProvider rather than through the typed channel.
        JSONObject json = SyncMessageCodecV1.getInstance().encode(withHeader(event));
        json.getJSONObject("b").put("einfo", new JSONObject().put("type", "tv.belsario.homesign.signin")
                .put("data", new JSONObject().put("authInfo", new JSONObject().put("userFullName", userFullName))));
        new PubnubChannelProvider().sendMsg(channelId, json, null);
    }

    List<VideoStatusMessage> statusMessages() {
        // A new list on each call, so the caller keeps a snapshot while messages go on arriving.
        List<VideoStatusMessage> statuses = new CopyOnWriteArrayList<>();
        for (SyncMessage message : received) {
            if (message instanceof VideoStatusMessage) {
                statuses.add((VideoStatusMessage) message);
            }
        }
        return statuses;
    }

    /** The statuses received, as "guid state" */
    List<String> statuses() {
        List<String> statuses = new CopyOnWriteArrayList<>();
        for (VideoStatusMessage status : statusMessages()) {
            statuses.add(status.getGUID() + " " + status.getVideoStatus());
        }
        return statuses;
    }

    List<String> names() {
        List<String> names = new CopyOnWriteArrayList<>();
        for (SyncMessage message : received) {
            // Gives entries such as "hello upd" or "olleh upd".
            names.add(message.getName() + " " + message.getType());
        }
        return names;
    }
}
