/*
 * Phone is the sending end of a sync channel. It publishes typed requests over a channel that
 * SyncChannelFactory creates and records each reply that another sender publishes. The constructor
 * connects the channel and registers the phone on the base channel inside it, and the status
 * callback keeps the connected flag. startVideo and command build messages, and send stamps their
 * headers through withHeader before publishing. signIn stamps an event the same way, but it
 * encodes that event to JSON itself and publishes the result directly. onReceive appends to
 * received, and lastStatus, count and got read that list back, so a caller on another thread can
 * poll them.
 */
package example;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.PubnubChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.channel.extensions.BaseChannelExtension;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.StartMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageHeader;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.sync.message.codec.SyncMessageCodecV1;
import tv.belsario.utils.BelsarioError;

/**
 * The phone: the sender end of the TV's sync channel, on tv.belsario.sync's typed-message stack
 * (a SyncChannelFactory channel over PubnubService, encoded by SyncMessageCodecV1). The codec has
 * no event info, so the sign-in event is the codec's message with "einfo" (and the sender info
 * "ssinfo") added, published through PubnubChannelProvider.
 */
class Phone implements SyncMessageEmitter.SyncMessageReceiver {

    /**
     * onReceive uses this sender id to drop the phone's own messages when they come back on the
     * channel.
     */
    static final String ID = "android-example-phone";

    private final String channelId;
    private final BaseChannel channel;
    /**
     * There is one random session per Phone, and every header carries it as ss.
     */
    private final String session = UUID.randomUUID().toString();
    /**
     * The counter starts at -1 so that the pre-increment in withHeader numbers the first message
     * 0, the next one 1, and so on; signIn uses up a number as well.
     */
    private int tx = -1;
    /**
     * The field is volatile so that a thread polling it sees the value that the status callbacks
     * write.
     */
    volatile boolean connected;
    /**
     * This is a copy-on-write list, so lastStatus and count iterate over a snapshot while
     * onReceive keeps appending; it only grows.
     */
    final List<SyncMessage> received = new CopyOnWriteArrayList<>();

    Phone(String channelId) {
        this.channelId = channelId;
        // The cast in the next statement needs the factory's channel to be a BaseChannelExtension,
        // or it throws ClassCastException.
        channel = SyncChannelFactory.create(channelId);
        // In this one process the stack's sender check takes the phone for a screen (the device
        // identity is the TV's), so the phone listens below it, on the PubNub channel itself.
        ((BaseChannelExtension) channel).getBaseChannel().addReceiver(this);
        // connected stays false until onConnectionSuccess runs; a failure only prints and leaves
        // the flag unchanged.
        channel.connect(new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                connected = true;
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                ScreenExample.print("phone", "connection failed: " + error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                connected = false;
            }
        });
    }

    /**
     * The start position goes as the param in decimal milliseconds, so 30000 becomes "30000"; the
     * video URL is built from the guid.
     */
    void startVideo(String guid, String title, int startMs) {
        StartMessage start = new StartMessage();
        start.setGUID(guid);
        start.setTitle(title);
        start.setVideoURL("http://videos.example/" + guid + ".m3u8");
        start.setParam(String.valueOf(startMs));
        send(start);
    }

    /**
     * Each command is a plain "video" request; for example, name "seek" with param "120000".
     * Callers pass "NONE" when there is no argument, and send leaves that out of its log line.
     */
    void command(String name, String param) {
        SyncMessage message = new SyncMessage();
        message.setNamespace("video");
        message.setName(name);
        message.setType("req");
        message.setParam(param);
        send(message);
    }

    /**
     * This is synchronized so that concurrent senders never share a tx number. The header is
     * changed in place and the same message is returned.
     */
    private synchronized SyncMessage withHeader(SyncMessage message) {
        SyncMessageHeader header = message.getHeader();
        header.senderID = ID;
        header.ss = session;
        header.tx = ++tx;
        return message;
    }

    private void send(SyncMessage message) {
        ScreenExample.print("phone", "sends " + message.getName() + ("NONE".equals(message.getParam()) ? "" : " " + message.getParam()));
        // No completion callback is passed, so a failed send is not reported here.
        channel.send(withHeader(message), null);
    }

    /**
     * The header is stamped first, so the event takes the next tx. The JSON then gets "ssinfo"
     * under "h" and "einfo" under "b", and getJSONObject throws JSONException if the codec leaves
     * out either one. The JSON is published on the same channel id through a new provider, so the
     * added fields go out as written.
     */
    void signIn(String userLogin, String userFullName) throws JSONException {
        SyncMessage event = withHeader(new SyncMessage());
        event.setNamespace("video");
        event.setName("event");
        event.setType("req");
        JSONObject json = SyncMessageCodecV1.getInstance().encode(event);
        json.getJSONObject("h").put("ssinfo", new JSONObject().put("name", "Example phone").put("os", "android"));
        json.getJSONObject("b").put("einfo", new JSONObject().put("type", "tv.belsario.homesign.signin")
                .put("data", new JSONObject().put("authInfo", new JSONObject()
                        .put("userId", "u-1").put("userLogin", userLogin).put("userFullName", userFullName))));
        ScreenExample.print("phone", "sends event tv.belsario.homesign.signin (" + userFullName + ")");
        new PubnubChannelProvider().sendMsg(channelId, json, null);
    }

    @Override
    public void onReceive(SyncMessage message) {
        // The phone's own messages are skipped before they are recorded, so count and lastStatus
        // see only other senders.
        if (ID.equals(message.getHeader().senderID)) {
            return;
        }
        received.add(message);
        if (message instanceof VideoStatusMessage) {
            VideoStatusMessage status = (VideoStatusMessage) message;
            ScreenExample.print("phone", "got status " + status.getVideoStatus() + " po=" + status.getVideoPosition()
                    + " du=" + status.getVideoDuration() + " (" + status.getGUID() + ")");
        } else if (message instanceof HelloMessage) {
            HelloMessage hello = (HelloMessage) message;
            ScreenExample.print("phone", "got " + message.getName() + " " + message.getType() + " tx=" + message.getHeader().tx
                    + " from " + hello.getSenderType() + ", video in progress: " + hello.isVideoInProgress());
        } else {
            ScreenExample.print("phone", "got " + message);
        }
    }

    /** The last status received, or null. */
    VideoStatusMessage lastStatus() {
        // Scanning from the end returns the newest status; for example, statuses PLAYING then
        // PAUSED_BY_USER give PAUSED_BY_USER.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i) instanceof VideoStatusMessage) {
                return (VideoStatusMessage) received.get(i);
            }
        }
        return null;
    }

    int count(String name) {
        int count = 0;
        for (SyncMessage message : received) {
            // Calling name.equals means a null name throws, and messages with no name never match.
            if (name.equals(message.getName())) {
                count++;
            }
        }
        return count;
    }

    boolean got(String name) {
        return count(name) > 0;
    }
}
