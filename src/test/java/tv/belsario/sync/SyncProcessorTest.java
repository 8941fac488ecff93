/*
 * Runs SyncProcessor, the screen side of sync, against a PubnubRelay at the origin given by a
 * system property. A second Pubnub client acts as the peer, on a channel name unique to each test.
 * Setup fetches an active config before each test, since connecting without one fails. Bodies the
 * screen hands on, messages the peer receives and the screen's status callbacks each land in a
 * blocking queue, so the tests wait on them with timeouts rather than sleeps.
 */
package tv.belsario.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubs.pubnub.PubnubRelay;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.message.StartMessage;
import tv.belsario.utils.BelsarioError;

/**
 * A screen-side sync session over the PubNub relay, with a peer (another device's PubNub client)
 * on the same channel. TLS is the JDK's: with Robolectric's Conscrypt as first provider, the JDK's
 * TLS classes fail to start.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncProcessorTest {

    /**
     * Started once for the class and reused by every test; stopRelay clears it after the last one.
     */
    private static PubnubRelay relay;

    /**
     * New for each test, so messages from an earlier test do not reach this one's queues.
     */
    private final String channel = "sync-" + System.nanoTime();
    private final BlockingQueue<JSONObject> bodies = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> peerReceived = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> status = new LinkedBlockingQueue<>();
    private SyncProcessor screen;
    private Pubnub peer;

    @Before
    public void setUp() throws Exception {
        if (relay == null) {
            // The property holds host:port, which is split on the colon to build the relay's
            // address.
            String origin = System.getProperty(PubnubChannelProvider.ORIGIN_PROPERTY);
            relay = new PubnubRelay(new InetSocketAddress(origin.split(":")[0], Integer.parseInt(origin.split(":")[1])));
            relay.trustInThisJvm();
        }
        // Every test starts from a freshly fetched active config, which also resets ConfigManager.
        ActiveConfig.fetch();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            // Disconnects with the same channel and type that were used to connect.
            screen.disconnect(channel, "video");
        }
        if (peer != null) {
            peer.shutdown();
        }
    }

    @AfterClass
    public static void stopRelay() {
        relay.stop();
        relay = null;
    }

    /** The screen's status callback, as SyncController's: says hello once connected. */
    private final IChannelProvider.IChannelStatusCallback screenStatus = new IChannelProvider.IChannelStatusCallback() {
        @Override
        public void onConnectionSuccess() {
            // The device ID goes into both the hello command body and the hello status, with the
            // type SCREEN.
            String deviceID = ConfigManager.getInstance().getDeviceID();
            JSONObject hello = SyncMessages.createBodyWithCmd("video", "hello", "upd", deviceID);
            SyncMessages.HelloStatus hs = new SyncMessages.HelloStatus();
            hs.id = deviceID;
            hs.type = "SCREEN";
            screen.sendMsgWithBody(false, SyncMessages.addHelloStatus(hello, hs), null);
            // Reported only after the hello has been handed to sendMsgWithBody, so waiting for
            // connected also covers the hello.
            status.add("connected");
        }

        @Override
        public void onConnectionFailure(BelsarioError error) {
            status.add("failure");
        }

        @Override
        public void onDisconnection(BelsarioError error) {
            status.add("disconnected");
        }
    };

    /**
     * Connects the screen and waits up to 20 s for the connected status; bodies the processor
     * hands on go to the bodies queue.
     */
    private void connectScreen() throws Exception {
        screen = new SyncProcessor();
        screen.connect(channel, "video", bodies::add, screenStatus);
        assertEquals("connected", status.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void connectingBeforeTheConfigIsFetchedFails() throws Exception {
        // Reads the static mPubnub client by reflection, then shuts it down and clears it, so the
        // connect below cannot reuse a client made by an earlier test.
        Field client = PubnubChannelProvider.class.getDeclaredField("mPubnub");
        client.setAccessible(true);
        if (client.get(null) != null) {
            ((Pubnub) client.get(null)).shutdown();
            client.set(null, null);
        }
        // Without a ConfigManager instance, connect must report failure within a second.
        ConfigManager.removeInstance();
        new SyncProcessor().connect(channel, "video", bodies::add, screenStatus);
        assertEquals("failure", status.poll(1, TimeUnit.SECONDS));
    }

    private void connectPeer() throws Exception {
        // A separate client with its own UUID, pointed at the relay through setOrigin; waiting for
        // connected makes sure it is subscribed before anything is published.
        peer = new Pubnub("pub-test", "sub-test", "secret-test", true);
        PubnubChannelProvider.setOrigin(peer);
        peer.setUUID("android-peer");
        peer.subscribe(channel, new Callback() {
            @Override
            public void connectCallback(String channel, Object message) {
                peerReceived.add("connected");
            }

            @Override
            public void successCallback(String channel, Object message) {
                peerReceived.add(message);
            }
        });
        assertEquals("connected", peerReceived.poll(20, TimeUnit.SECONDS));
    }

    /**
     * Publishes, as the peer, a req command from senderID with txid tx in session s1.
     */
    private void peerSends(String senderID, int tx, String cmdName) throws Exception {
        JSONObject header = new JSONObject().put("id", senderID).put("tx", tx).put("ss", "s1");
        JSONObject body = SyncMessages.createBodyWithCmd("video", cmdName, "req", "NONE");
        peer.publish(channel, SyncMessages.createMessage(header, body), new Callback() {
        });
    }

    @Test
    public void screenSaysHelloAndHandsOnAPeersMessage() throws Exception {
        connectPeer();
        connectScreen();

        // The peer subscribed before the screen connected, so the screen's hello is the first
        // message the peer receives.
        JSONObject hello = (JSONObject) peerReceived.poll(20, TimeUnit.SECONDS);
        assertNotNull(hello);
        assertEquals("hello", SyncMessages.getCmdName(SyncMessages.getBody(hello)));
        // The hello goes out with txid 0 and the config's session ID.
        assertEquals(0, SyncMessages.getTXID(hello));
        assertEquals(ConfigManager.getInstance().getSessionID(), SyncMessages.getSessionID(hello));

        peerSends("android-peer", 0, "play");
        JSONObject body = bodies.poll(20, TimeUnit.SECONDS);
        assertNotNull(body);
        assertEquals("play", SyncMessages.getCmdName(body));
        // The first message from a new sender id or session is handed on with NEW_ID_SS set to
        // true.
        assertTrue(body.getBoolean("NEW_ID_SS"));
    }

    @Test
    public void staleTxidsAndTheDevicesOwnMessagesAreDropped() throws Exception {
        connectScreen();
        connectPeer();

        // Trace: play at 0 passes and its duplicate at 0 is dropped. Pause at 2 passes, seek
        // repeats txid 2 and stop at 1 is older, so both are dropped. Exit comes from this
        // device's own ID and is dropped without using up txid 3, so mute at 3 passes.
        peerSends("android-peer", 0, "play");
        peerSends("android-peer", 0, "play"); // its duplicate
        peerSends("android-peer", 2, "pause");
        peerSends("android-peer", 2, "seek");
        peerSends("android-peer", 1, "stop");
        peerSends(ConfigManager.getInstance().getDeviceID(), 3, "exit");
        peerSends("android-peer", 3, "mute");

        for (String expected : new String[] {"play", "pause", "mute"}) {
            JSONObject body = bodies.poll(20, TimeUnit.SECONDS);
            assertNotNull(body);
            assertEquals(expected, SyncMessages.getCmdName(body));
        }
        // Nothing else arrives within a second.
        assertNull(bodies.poll(1, TimeUnit.SECONDS));
    }

    private void screenSendsStatus(String playbackStatus) throws Exception {
        JSONObject body = SyncMessages.createBodyWithCmd("video", "status", "upd", "NONE");
        body.put("vstatus", new JSONObject().put("id", "guid-1").put("st", playbackStatus));
        screen.sendMsgWithBody(body, null);
    }

    @Test
    public void routineStatusWaitsForASenderButAnEndingOneGoesOut() throws Exception {
        connectPeer();
        connectScreen();
        // Takes the hello off the queue so that later polls see only later messages.
        assertNotNull(peerReceived.poll(20, TimeUnit.SECONDS)); // the hello

        // No sender has been heard yet, so the PLAYING status does not reach the peer while
        // FINISHED does, and FINISHED is the first message polled.
        screenSendsStatus("PLAYING");
        screenSendsStatus("FINISHED");
        JSONObject sent = (JSONObject) peerReceived.poll(20, TimeUnit.SECONDS);
        assertEquals("FINISHED", SyncMessages.getBody(sent).getJSONObject("vstatus").getString("st"));

        // Once the peer's play has been handed on, a sender is known and the next PLAYING goes
        // out.
        peerSends("android-peer", 0, "play");
        assertNotNull(bodies.poll(20, TimeUnit.SECONDS));
        screenSendsStatus("PLAYING");
        // The peer is subscribed to the channel, so it receives its own publish first.
        assertNotNull(peerReceived.poll(20, TimeUnit.SECONDS)); // the peer's own play
        JSONObject next = (JSONObject) peerReceived.poll(20, TimeUnit.SECONDS);
        assertEquals("PLAYING", SyncMessages.getBody(next).getJSONObject("vstatus").getString("st"));
    }

    @Test
    public void senderChannelStartsAVideoOnTheScreen() throws Exception {
        connectScreen();
        // A sender-side channel that the factory builds for the same channel name.
        BaseChannel sender = SyncChannelFactory.create(channel);
        sender.connect(new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                status.add("sender connected");
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
            }

            @Override
            public void onDisconnection(BelsarioError error) {
            }
        });
        assertEquals("sender connected", status.poll(20, TimeUnit.SECONDS));

        StartMessage start = new StartMessage();
        // The sender ID is set to one that differs from this device's, whose own messages the
        // screen drops.
        start.getHeader().senderID = "android-sender";
        start.setParam("5");
        start.setGUID("guid-1");
        start.setVideoURL("http://127.0.0.1/video.mp4");
        start.setTitle("Title 1");
        sender.send(start, null);

        JSONObject body = bodies.poll(20, TimeUnit.SECONDS);
        // Disconnected before the assertions so that a failing one does not leave the sender
        // connected.
        sender.disconnect();
        assertNotNull(body);
        assertEquals("start_video", SyncMessages.getCmdName(body));
        // The param, GUID, URL and title come out as the body's command param, vinfo.id, vinfo.url
        // and vinfoext.title.
        assertEquals("5", SyncMessages.getCmdParam(body));
        assertEquals("guid-1", body.getJSONObject("vinfo").getString("id"));
        assertEquals("http://127.0.0.1/video.mp4", body.getJSONObject("vinfo").getString("url"));
        assertEquals("Title 1", body.getJSONObject("vinfoext").getString("title"));
    }
}
