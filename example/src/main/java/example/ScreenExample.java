package example;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.config.ConfigServer;
import stubs.dial.DialServer;
import stubs.metrics.MetricsCollector;
import stubs.pubnub.PubnubRelay;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.screen.task.SsdpIdManager;
import tv.belsario.sync.PubnubChannelProvider;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.NetworkUtils;

/**
 * The screen SDK example: a TV app (an app adapter and a pretend player) that a phone controls
 * over the sync channel, end to end, with every outside service a stand-in on this machine. A
 * program, run on Robolectric (the Android host here) by its main method; bin/example starts it
 * in a network namespace of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // TLS to the PubNub relay is the JDK's, which does not start with Conscrypt first
public class ScreenExample {

    /** An app id that the config server stand-in knows (stubs/config/example-tv.json) */
    static final String APP_ID = "example-tv";
    static final int CONFIG_PORT = 18090;
    static final int COLLECTOR_PORT = 18091;

    /**
     * Time at class load. Printed times are seconds since then, so 1234 ms prints as 1.2s.
     */
    private static final long START = System.currentTimeMillis();
    /** The calls that reached the app adapter and the player, in order */
    static final List<String> adapterCalls = new CopyOnWriteArrayList<>();
    /** The metrics properties printed (when an event has them) */
    private static final String[] METRICS_KEYS = {"VIDEO_ID", "IS_VIDEO_LAUNCHED_FROM_PHONE", "USER_FULLNAME", "CONNECTED_REMOTE"};

    public static void main(String[] args) {
        // Runs this class as a JUnit test, so that Robolectric's runner sets up the Android
        // environment. The exit code is 0 only if the test passed.
        Result result = JUnitCore.runClasses(ScreenExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Synchronized so that lines from different threads do not interleave. Only "app" and "player"
     * lines go into adapterCalls, which the waits search.
     */
    static synchronized void print(String who, String what) {
        System.out.printf("%6.1fs  %-7s %s%n", (System.currentTimeMillis() - START) / 1000.0, who, what);
        if (who.equals("app") || who.equals("player")) {
            adapterCalls.add(what);
        }
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Work posted to the main looper runs only when this thread idles it, so a wait that
            // only slept would never see the SDK act.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until an adapter call starting with the given text comes after the first calls given. */
    static void waitForCall(int after, String call) throws InterruptedException {
        waitFor(call, () -> called(after, call));
    }

    static boolean called(int after, String call) {
        // Only calls made after the first "after" entries are searched, so a matching call from
        // earlier in the run does not count.
        for (String made : adapterCalls.subList(after, adapterCalls.size())) {
            if (made.startsWith(call)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the phone has got a status with the given state and at least the given position. */
    static void waitForStatus(Phone phone, String state, long position) throws InterruptedException {
        // The position is a lower bound: 120000 matches any status at or past it, since a playing
        // video keeps advancing.
        waitFor("status " + state, () -> phone.lastStatus() != null && state.equals(phone.lastStatus().getVideoStatus())
                && phone.lastStatus().getVideoPosition() >= position);
    }

    /**
     * The channel id as the phone makes it: the config's channel id template filled with the app
     * id, the TV's device type, the phone's external address (the TV's too, on one network) and the
     * TV's address, which the phone found by DIAL.
     */
    static String phoneChannelId(String tvAddress) throws Exception {
        ConfigManager configManager = ConfigManager.getInstance();
        SyncChannelConfig template = configManager.getSyncChannelConfig();
        SyncChannelConfig config = SyncChannelConfigFactory.createPubnubChannelConfig((String) template.getOptions().get("id"));
        HashMap<String, String> data = new HashMap<>();
        data.put(SyncChannelConfigFactory.APP_ID, APP_ID);
        data.put(SyncChannelConfigFactory.DEVICE_TYPE, "firetv");
        data.put(SyncChannelConfigFactory.EXT_IP, configManager.getExternalIPV4Address());
        data.put(SyncChannelConfigFactory.INT_IP, tvAddress);
        // The TV's SDK must derive this same id from the same four values, or the two ends would
        // sit on different channels.
        return new SyncChannelConfigFactory().getEnrichedSyncChannelConfig(config, () -> data).getChannelId();
    }

    /** Runs the main looper for the given time. */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void run() throws Exception {
        // Stand-ins on this machine: the DIAL server at the device's own address (10.77.0.1 in
        // bin/netns-run), the PubNub relay beside it, the config server and metrics collector on
        // the loopback addresses that the config data names.
        String tvAddress = new NetworkUtils().getIPV4Address();
        ConfigServer config = new ConfigServer(new InetSocketAddress("127.0.0.1", CONFIG_PORT));
        // Set before initialize, so that the SDK fetches its config from the local server.
        System.setProperty("belsario.config.url.production", "http://127.0.0.1:" + CONFIG_PORT);
        MetricsCollector collector = new MetricsCollector(new InetSocketAddress("127.0.0.1", COLLECTOR_PORT));
        // Port 0 lets the system pick a free port, and origin() reports it.
        PubnubRelay relay = new PubnubRelay(new InetSocketAddress(tvAddress, 0));
        relay.trustInThisJvm();
        // Set before anything connects, so that both the SDK and the phone reach the local relay.
        System.setProperty(PubnubChannelProvider.ORIGIN_PROPERTY, relay.origin());
        DialServer dial = new DialServer(tvAddress);
        print("setup", "config server at 127.0.0.1:" + CONFIG_PORT + ", metrics collector at 127.0.0.1:" + COLLECTOR_PORT
                + ", PubNub relay at " + relay.origin());

        // The TV (on Ethernet, as the device is) starts the app, which initialises the SDK with its
        // app adapter and comes to the foreground
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // An active, connected Ethernet network, so the SDK's network checks find the device
        // online.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // (Robolectric's first activity takes many seconds to set up: done once before, so that the
        // SDK's timers are not held up behind it.)
        Robolectric.buildActivity(Activity.class).setup().destroy();
        print("tv", "initialize(" + APP_ID + ")");
        Belsario.getInstance().initialize(RuntimeEnvironment.getApplication(), APP_ID, new ExampleAppAdapter());
        // The activity comes to the foreground only after initialize, so the SDK is set up to see
        // it start.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        waitFor("the config", () -> ConfigManager.getInstance().isActiveMode());
        print("tv", "config fetched");

        // The phone joins the TV's channel (its id from the config's template, the phone's own
        // external address and the TV's address), then the TV's DIAL server is found
        Phone phone = new Phone(phoneChannelId(tvAddress));
        waitFor("the phone to connect", () -> phone.connected);
        print("phone", "connected to the TV's channel");
        // The phone is already listening when the DIAL server starts and the SDK can go active, so
        // it does not miss the hello.
        dial.start();
        print("setup", "DIAL server up at http://" + tvAddress + ":" + dial.port() + "/dd.xml");
        waitFor("the SDK to become active", () -> ScreenController.getInstance().isSdkActive());
        SsdpIdManager.getInstance().whenAvailable(device -> print("tv", "SDK active: device " + device.getUuid()
                + " (" + device.friendlyName + ") found, channel connected"));
        waitFor("the hello", () -> phone.got("hello"));

        phone.startVideo("video-1", "Pretend video one", 0);
        waitForStatus(phone, "PLAYING", 0);
        phone.command("pause", "NONE");
        waitForStatus(phone, "PAUSED_BY_USER", 0);
        phone.command("play", "NONE");
        waitForStatus(phone, "PLAYING", 0);
        phone.command("seek", "120000");
        waitForStatus(phone, "PLAYING", 120000);
        // Remembered so that the check below looks only at calls made after this seek was sent.
        int calls = adapterCalls.size();
        // 600000 + 60000 = 660000 ms, a minute past the end of the video.
        int pastTheEnd = PretendPlayer.DURATION_MS + 60000;
        phone.command("seek", String.valueOf(pastTheEnd));
        // A fixed wait rather than waitFor, because one possible outcome is that no call ever
        // comes.
        idle(1500);
        print("tv", "seek to " + pastTheEnd + " (the video is " + PretendPlayer.DURATION_MS + " ms long): "
                + (called(calls, "seek(") ? "reached the player" : "dropped, no adapter call"));
        // Each command is paired with the adapter call it should cause. The count is taken before
        // sending, so only a new call matches.
        for (String[] command : new String[][] {{"vol_up", "setVolume("}, {"vol_down", "setVolume("}, {"mute", "setMute("}}) {
            calls = adapterCalls.size();
            phone.command(command[0], "NONE");
            waitForCall(calls, command[1]);
        }
        calls = adapterCalls.size();
        phone.signIn("jdoe", "Jane Doe");
        waitForCall(calls, "onEvent(");
        waitFor("the welcome toast", () -> ShadowToast.getTextOfLatestToast() != null);
        print("tv", "toast shown: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        phone.startVideo("video-2", "Pretend video two", 30000);
        waitFor("the second video", () -> phone.lastStatus() != null && "video-2".equals(phone.lastStatus().getGUID())
                && "PLAYING".equals(phone.lastStatus().getVideoStatus()));
        phone.command("stop", "stop_by_user");
        waitForStatus(phone, "INTERRUPTED", 0);

        // The app goes to the background and comes back
        print("tv", "app to the background");
        screen.pause().stop();
        waitFor("the olleh", () -> phone.got("olleh"));
        // Counted before coming back, so that only a hello sent afterwards satisfies the wait
        // below.
        int hellos = phone.count("hello");
        print("tv", "app to the foreground");
        screen.start().resume();
        waitFor("the hello after coming back", () -> phone.count("hello") > hellos);
        // Gives the last steps' metrics time to reach the collector before it is read.
        idle(3000);

        print("metrics", "the collector recorded:");
        // Reads events until next(0) gives null.
        for (MetricsCollector.Event event = collector.next(0); event != null; event = collector.next(0)) {
            JSONObject json = new JSONObject(event.json);
            JSONObject properties = json.getJSONObject("properties");
            StringBuilder shown = new StringBuilder();
            for (String key : METRICS_KEYS) {
                if (properties.has(key)) {
                    shown.append(' ').append(key).append('=').append(properties.get(key));
                }
            }
            print("metrics", event.path + " " + json.getString("event") + shown);
        }

        dial.stop();
        relay.stop();
        collector.stop();
        config.stop();
    }
}
