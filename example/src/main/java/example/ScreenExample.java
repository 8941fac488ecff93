package example;

import android.app.Activity;
import android.app.Application;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.config.ConfigServer;
import stubs.dial.DialServer;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.utils.NetworkUtils;

/**
 * The screen SDK example: a TV app (an app adapter and a pretend player) that a phone controls
 * over the sync channel, end to end, with every outside service a stand-in on this machine. A
 * program, run on Robolectric (the Android host here) by its main method; bin/example starts it
 * in a network namespace of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScreenExample {

    /** An app id that the config server stand-in knows (stubs/config/demo-screen.json) */
    static final String APP_ID = "demo-screen";
    static final int CONFIG_PORT = 18090;

    private static final long START = System.currentTimeMillis();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ScreenExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static synchronized void print(String who, String what) {
        System.out.printf("%6.1fs  %-6s %s%n", (System.currentTimeMillis() - START) / 1000.0, who, what);
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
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
        // Stand-ins, on this machine's own address (the network namespace's, 10.77.0.1 in bin/netns-run)
        String tvAddress = new NetworkUtils().getIPV4Address();
        DialServer dial = new DialServer(tvAddress);
        dial.start();
        ConfigServer config = new ConfigServer(new InetSocketAddress(tvAddress, CONFIG_PORT));
        System.setProperty("belsario.config.url.production", "http://" + tvAddress + ":" + CONFIG_PORT);
        print("setup", "DIAL server, config server" + " on " + tvAddress);

        // TV: the app hands the SDK its app adapter and comes to the foreground
        Application app = RuntimeEnvironment.getApplication();
        Belsario.getInstance().initialize(app, APP_ID, new ExampleAppAdapter());
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        waitFor("the SDK to become active", () -> ScreenController.getInstance().isSdkActive());
        print("tv", "SDK active: config fetched, device found, channel connected");

        config.stop();
        dial.stop();
    }
}
