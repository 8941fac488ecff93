/*
 * Runs the SDK end to end in Robolectric against local servers for config, DIAL, PubNub and
 * metrics, with a TestPhone sending commands over the sync channel. The servers and the phone are
 * static, built during the first test, while before each test the SDK's singletons are cleared and
 * the SDK is initialised with App and an activity brought to the foreground. App and Player append
 * every adapter call to calls, so a test can wait for one entry and then assert the whole order;
 * the phone's received list shows what the SDK sent. waitFor polls while idling the main looper so
 * work posted there can run.
 */
package tv.belsario.screen.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.config.ConfigServer;
import stubs.dial.DialServer;
import stubs.metrics.MetricsCollector;
import stubs.pubnub.PubnubRelay;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.URLMode;
import tv.belsario.config.controller.ConfigConstants;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioPlayerAdapter;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.task.DeviceXmlParser;
import tv.belsario.screen.task.ServiceInstance;
import tv.belsario.screen.task.SsdpIdManager;
import tv.belsario.screen.task.SsdpSocket;
import tv.belsario.sync.PubnubChannelProvider;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.OllehMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.NetworkUtils;

/**
 * The SDK in an app, as the example runs it: a phone on the sync channel controls it, with the
 * config server, DIAL server, PubNub relay and metrics collector stand-ins on this machine, and
 * the config of stubs/config/example-tv.json.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemoteSessionTest {

    /**
     * Also the app ID the phone fills into the channel template.
     */
    private static final String APP_ID = "example-tv";
    /**
     * Ten minutes; every Player status reports this duration, and a seek to 601000 lies past it.
     */
    private static final int DURATION_MS = 600000;

    private static String tvAddress;
    private static ConfigServer config;
    private static MetricsCollector collector;
    private static PubnubRelay relay;
    private static DialServer dial;
    private static TestPhone phone;

    /**
     * A new list for each test, since JUnit builds a new instance per test; copy-on-write so that
     * polling reads can run while SDK callbacks append.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private ActivityController<Activity> screen;

    class App extends BelsarioAppAdapter {
        @Override
        public void onStart(VideoInfo video, int position) {
            calls.add("start " + video.getGUID() + " " + position);
            // Each start installs a new Player at the requested position, so no state carries over
            // from the previous video.
            Belsario.getInstance().setPlayerAdapter(video, new Player(video.getGUID(), position));
        }

        @Override
        public void onEvent(CustomEvent event) {
            calls.add("app event " + event.getEventType());
        }
    }

    /** Plays a pretend video: its position advances with the clock while playing. */
    class Player extends BelsarioPlayerAdapter {
        final String guid;
        /**
         * The position at the moment since was last set, not the live position; position() adds
         * the time played since.
         */
        int position;
        /**
         * Wall-clock start of the current stretch of playing or of the last seek.
         */
        long since = System.currentTimeMillis();
        PlaybackStatus state = PlaybackStatus.PLAYING;
        float volume = 0.5f;

        Player(String guid, int position) {
            this.guid = guid;
            this.position = position;
        }

        synchronized int position() {
            // Adds elapsed time only while playing: position 5000 with since 1200 ms ago gives
            // 6200 while PLAYING, 5000 when paused.
            return position + (state == PlaybackStatus.PLAYING ? (int) (System.currentTimeMillis() - since) : 0);
        }

        @Override
        public synchronized VideoStatus getVideoStatus() {
            VideoStatus status = new VideoStatus();
            status.mGUID = guid;
            status.mPlaybackStatus = state;
            status.mDuration = DURATION_MS;
            status.mPosition = position();
            return status;
        }

        @Override
        public synchronized void pause() {
            calls.add("pause");
            // Folds the time played into position before the state changes; without it the time
            // since the last play or seek would be lost on pause.
            position = position();
            state = PlaybackStatus.PAUSED_BY_USER;
        }

        @Override
        public synchronized void play() {
            calls.add("play");
            // Only since restarts, so time spent paused is not counted; position keeps the value
            // pause froze.
            since = System.currentTimeMillis();
            state = PlaybackStatus.PLAYING;
        }

        @Override
        public synchronized void seek(int seekPosition) {
            calls.add("seek " + seekPosition);
            position = seekPosition;
            // Restarting since makes playback count from the new position rather than adding the
            // time played before the seek.
            since = System.currentTimeMillis();
        }

        @Override
        public float getVolume() {
            return volume;
        }

        @Override
        public void setVolume(float volume) {
            calls.add("volume " + volume);
            this.volume = volume;
        }

        @Override
        public void setMute() {
            calls.add("mute");
        }

        @Override
        public void onEvent(CustomEvent event) {
            calls.add("player event " + event.getEventType());
        }

        @Override
        public void stop() {
            calls.add("stop");
        }

        /** The player closes, and the app takes its adapter out of the SDK. */
        @Override
        public void stop(int cookie) {
            // The tests expect 101 here after a user stop and 102 when a second start replaces the
            // video.
            calls.add("stop " + cookie);
            synchronized (this) {
                position = position();
                // INTERRUPTED becomes this video's last status, which the phone sees just before
                // the next video's first.
                state = PlaybackStatus.INTERRUPTED;
            }
            // Called outside the synchronized block, so the player's lock is no longer held when
            // the SDK runs.
            Belsario.getInstance().removeActiveAdapter();
        }
    }

    /**
     * Up to 600 checks 50 ms apart, about 30 s, idling the main looper before each sleep; the
     * assertion fails the test naming what it waited for.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out waiting for " + what, i < 600);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static void waitForStatus(String status) throws InterruptedException {
        waitFor(status, () -> phone.statuses().contains(status));
    }

    /** The app starts (on Ethernet, as the TV is), initialises the SDK and comes to the foreground. */
    @Before
    public void startApp() throws Exception {
        // The servers are built once, while relay is null; stopStandIns sets it back to null.
        if (relay == null) {
            // The TV's own IPv4 address, used for the DIAL server and as the internal IP in the
            // phone's channel.
            tvAddress = new NetworkUtils().getIPV4Address();
            URI base = URI.create(ConfigConstants.getBaseURLForConfig(URLMode.PRODUCTION));
            // Listens on the host and port of the production config URL, so the SDK's config
            // request reaches this server.
            config = new ConfigServer(new InetSocketAddress(base.getHost(), base.getPort()));
            collector = new MetricsCollector(new InetSocketAddress("127.0.0.1", 18091));
            // The PubNub origin property is expected as "host:port".
            String[] origin = System.getProperty(PubnubChannelProvider.ORIGIN_PROPERTY).split(":");
            relay = new PubnubRelay(new InetSocketAddress(origin[0], Integer.parseInt(origin[1])));
            relay.trustInThisJvm();
            dial = new DialServer(tvAddress);
            // Clears PubNub clients left in this process by earlier test classes.
            dropPubnubClients();
        }
        // Clearing the Belsario, ScreenController and ConfigManager singletons makes every test
        // initialise the SDK from scratch.
        Field instance = Belsario.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ScreenController.instance = null;
        ConfigManager.removeInstance();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Reports a connected Ethernet network to the SDK.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));

        Belsario.getInstance().initialize(RuntimeEnvironment.getApplication(), APP_ID, new App());
        screen = Robolectric.buildActivity(Activity.class).setup();
        // TestPhone reads the active config, so it can only be built after this wait.
        waitFor("the config", () -> ConfigManager.getInstance().isActiveMode());
        // phone is static: it is created and connected once, in the first test to run.
        if (phone == null) {
            // The phone joins before the TV's device is found, so it hears the TV's first hello
            phone = new TestPhone(APP_ID, tvAddress);
            waitFor("the phone", () -> phone.connected);
            dial.start();
        }
        waitFor("the SDK to become active", () -> ScreenController.getInstance().isSdkActive());
    }

    @After
    public void stopApp() throws Exception {
        // Shutting down makes the SDK send an olleh; waiting for it keeps it out of the next
        // test's received list, which is cleared just after.
        ScreenController.getInstance().shutdown();
        waitFor("the olleh", () -> phone.names().contains("olleh upd"));
        phone.received.clear();
        // Drains every queued metric with a zero wait until next returns null, so each test sees
        // only its own events.
        while (collector.next(0) != null) {
        }
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        // The phone disconnects and the PubNub clients are dropped before the servers they talk to
        // stop.
        phone.channel.disconnect();
        phone = null;
        dropPubnubClients();
        dial.stop();
        relay.stop();
        collector.stop();
        config.stop();
        // Lets startApp build the servers again on any later run.
        relay = null;
    }

    /**
     * The SDK keeps one PubNub client a process on each side, with the keys of the config that it
     * read first: dropped, so that each test class gets the keys of its own config.
     */
    private static void dropPubnubClients() throws Exception {
        for (String field : new String[] {"tv.belsario.sync.PubnubChannelProvider mPubnub",
                "tv.belsario.sync.channel.implementations.pubnub.PubnubService instance"}) {
            // Each entry is "class field", split at the space into the class to load and its
            // static field.
            Field client = Class.forName(field.split(" ")[0]).getDeclaredField(field.split(" ")[1]);
            client.setAccessible(true);
            client.set(null, null);
        }
    }

    @Test
    public void becomesActiveWithTheConfigAndDeviceAndSaysHello() throws Exception {
        waitFor("the hello", () -> phone.names().contains("hello upd"));
        // names() lists received in the same order, so the index found there picks the same
        // message.
        HelloMessage hello = (HelloMessage) phone.received.get(phone.names().indexOf("hello upd"));
        assertEquals(ConfigManager.getInstance().getDeviceID(), hello.getSenderID());
        assertEquals("SCREEN", hello.getSenderType());

        ServiceInstance[] device = new ServiceInstance[1];
        // The test expects the callback to run at once, the device having been found before the
        // SDK became active.
        SsdpIdManager.getInstance().whenAvailable(found -> device[0] = found);
        assertEquals(tvAddress, device[0].ipAddress);
        assertEquals(DialServer.FRIENDLY_NAME, device[0].friendlyName);
        // The phone built its channel id from the same config template, so the TV's id must match
        // it.
        assertEquals(phone.channelId, ConfigManager.getInstance().getSyncChannelConfig().getChannelId());
    }

    /** The parser hands the text of a friendly name with an escaped ampersand over in chunks. */
    @Test
    public void deviceDescriptionKeepsAFriendlyNameWithAnAmpersand() throws Exception {
        ServiceInstance device = new ServiceInstance();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        String xml = "<root><device><friendlyName>Den &amp; Kitchen TV</friendlyName></device></root>";
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new DeviceXmlParser(device));
        assertEquals("Den & Kitchen TV", device.friendlyName);
    }

    /** A reply with a line without a colon ("EXT") is read, that line skipped. */
    @Test
    public void ssdpReplyWithALineWithoutAColonIsRead() throws Exception {
        SsdpSocket socket = new SsdpSocket();
        socket.open();
        // The DIAL server's description URL; the socket is expected to return it unchanged as
        // location.
        String location = "http://" + tvAddress + ":" + dial.port() + "/dd.xml";
        byte[] reply = ("HTTP/1.1 200 OK\r\nEXT\r\nLOCATION: " + location + "\r\nST: " + SsdpSocket.DIAL_SERVICE + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket sender = new DatagramSocket()) {
            // Sent to the SSDP multicast group and port, where the open socket receives it
            // together with any other SSDP traffic.
            sender.send(new DatagramPacket(reply, reply.length, InetAddress.getByName(SsdpSocket.MULTICAST_ADDRESS), SsdpSocket.PORT));
        }
        ServiceInstance found;
        do {
            found = socket.receiveMulticast(); // null for the M-SEARCHes of the SDK's own scan
        } while (found == null);
        socket.close();
        assertEquals(location, found.location);
    }

    @Test
    public void eachRemoteCommandReachesItsAdapterCall() throws Exception {
        phone.startVideo("guid-1", 0);
        waitForStatus("guid-1 PLAYING");
        phone.command("pause", "NONE");
        waitForStatus("guid-1 PAUSED_BY_USER");
        phone.command("play", "NONE");
        waitFor("play", () -> calls.contains("play"));
        phone.command("seek", "120000");
        waitFor("seek", () -> calls.contains("seek 120000"));
        phone.command("seek", String.valueOf(DURATION_MS + 1000)); // past the end: dropped
        // Gives a dropped seek time to arrive; had it been passed on, it would appear in the final
        // list.
        Thread.sleep(1000);
        phone.command("vol_up", "NONE");
        // Each volume step moves the Player's 0.5 by 0.1.
        waitFor("vol_up", () -> calls.contains("volume 0.6"));
        phone.command("vol_down", "NONE");
        waitFor("vol_down", () -> calls.contains("volume 0.5"));
        phone.command("mute", "NONE");
        waitFor("mute", () -> calls.contains("mute"));
        // The sign-in event reaches the app adapter, then the player, and shows a welcome toast
        // with the user's name.
        phone.signIn("Jane Doe");
        waitFor("the event", () -> calls.contains("player event tv.belsario.homesign.signin"));
        phone.command("stop", "stop_by_user");
        // A user stop gives both a plain stop and stop(101), in that order.
        waitFor("stop", () -> calls.contains("stop 101"));

        assertEquals(List.of("start guid-1 0", "pause", "play", "seek 120000", "volume 0.6", "volume 0.5", "mute",
                "app event tv.belsario.homesign.signin", "player event tv.belsario.homesign.signin", "stop", "stop 101"), calls);
        assertEquals("Welcome Jane Doe", ShadowToast.getTextOfLatestToast());
    }

    /** One step up on the 20-step scale from platform volume 7 of 15 (Robolectric's music stream). */
    @Test
    public void volumeStepUpRaisesThePlatformVolume() {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        new VolumeController(RuntimeEnvironment.getApplication()).adjustVolume(1);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playerStatusReachesThePhone() throws Exception {
        phone.startVideo("guid-2", 5000);
        // Two PLAYING statuses for the same video let the position be compared across them.
        waitFor("two statuses", () -> phone.statuses().stream().filter("guid-2 PLAYING"::equals).count() >= 2);

        VideoStatusMessage first = phone.statusMessages().get(0);
        VideoStatusMessage second = phone.statusMessages().get(1);
        assertEquals("guid-2 PLAYING", first.getGUID() + " " + first.getVideoStatus());
        assertEquals(DURATION_MS, first.getVideoDuration());
        assertTrue(first.getVideoPosition() >= 5000);
        // The Player's position grows with the clock while playing, so the later status must carry
        // a larger one.
        assertTrue(second.getVideoPosition() > first.getVideoPosition());
    }

    @Test
    public void secondStartVideoQueuesAndSwitches() throws Exception {
        phone.startVideo("guid-a", 0);
        waitForStatus("guid-a PLAYING");
        phone.startVideo("guid-b", 30000);
        waitForStatus("guid-b PLAYING");

        // The second start stops the first player, whose stop(102) marks it INTERRUPTED, before
        // guid-b starts at 30000 ms.
        assertEquals(List.of("start guid-a 0", "stop", "stop 102", "start guid-b 30000"), calls);
        List<String> statuses = phone.statuses();
        // The status just before the new video's first is the old video's final one.
        assertEquals("guid-a INTERRUPTED", statuses.get(statuses.indexOf("guid-b PLAYING") - 1));
    }

    /**
     * The config's features: disconnect on background, not with just the olleh, which carries the
     * playing video's status; reconnect on foreground.
     */
    @Test
    public void backgroundSendsOllehAndDisconnectsForegroundReconnects() throws Exception {
        waitFor("the hello", () -> phone.names().contains("hello upd"));
        phone.startVideo("guid-o", 0);
        waitForStatus("guid-o PLAYING");
        screen.pause().stop();
        waitFor("the olleh", () -> phone.names().contains("olleh upd"));
        // A null sync processor means the sync session is disconnected.
        assertNull(ScreenController.getInstance().syncSession.getSyncProcessor());
        OllehMessage olleh = (OllehMessage) phone.received.get(phone.names().indexOf("olleh upd"));
        assertEquals("guid-o", decoded(olleh, "mGUID"));
        assertEquals("PLAYING", decoded(olleh, "mVideoStatus"));
        // The field holds a long, so the expected value is cast to compare as Long.
        assertEquals((long) DURATION_MS, decoded(olleh, "mVideoDuration"));

        screen.start().resume();
        // The new hello must come after the olleh in received order, so only a hello sent after
        // the return to the foreground passes.
        waitFor("a new hello", () -> phone.names().lastIndexOf("hello upd") > phone.names().indexOf("olleh upd"));
        assertTrue(ScreenController.getInstance().isSdkActive());
    }

    /** A field that the codec set on a hello or olleh, which has no getters. */
    private static Object decoded(HelloMessage message, String field) throws Exception {
        // getDeclaredField finds only fields declared on HelloMessage itself, which is why an
        // OllehMessage is read through that class.
        Field value = HelloMessage.class.getDeclaredField(field);
        value.setAccessible(true);
        return value.get(message);
    }

    @Test
    public void viewingMetricsReachTheCollector() throws Exception {
        phone.startVideo("guid-m", 0);
        JSONObject viewStart = null;
        // Polls up to 100 times, 100 ms each, for SCREEN_TV_VIEW_START on the /belsario path,
        // idling the main looper between waits; every other event is skipped.
        for (int i = 0; i < 100 && viewStart == null; i++) {
            MetricsCollector.Event event = collector.next(100);
            ShadowLooper.idleMainLooper();
            if (event != null && event.path.equals("/belsario")) {
                JSONObject json = new JSONObject(event.json);
                if (json.getString("event").equals("SCREEN_TV_VIEW_START")) {
                    viewStart = json.getJSONObject("properties");
                }
            }
        }
        assertEquals("guid-m", viewStart.getString("VIDEO_ID"));
        // The title comes from TestPhone's start message, "Title of " plus the GUID.
        assertEquals("Title of guid-m", viewStart.getString("VIDEO_TITLE"));
        assertTrue(viewStart.getBoolean("IS_VIDEO_LAUNCHED_FROM_PHONE"));
    }
}
