package com.teltarix.tv.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactContext;
import com.teltarix.tv.MainActivity;
import com.teltarix.tv.MainApplication;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start command (bin/start): starts the app on Robolectric the way Android does, shows what
 * it did, then plays the JavaScript side, printing each call and each event it gets back.
 * With --fire-tv the device has the amazon.hardware.fire_tv feature.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = MainApplication.class)
public class StartApp {
    public static void main(String[] args) {
        // A property, as Robolectric loads this class again in its sandbox.
        System.setProperty("start.fireTv", String.valueOf(Arrays.asList(args).contains("--fire-tv")));
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Robolectric has created MainApplication from the manifest and called its onCreate.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        boolean fireTv = Boolean.getBoolean("start.fireTv");
        if (fireTv) {
            shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        }
        // The device creates the manifest's providers: androidx.startup's initialises WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class);
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("MainActivity started" + (fireTv ? " on a Fire TV" : ""));
        WorkManager workManager = WorkManager.getInstance(app);
        boolean scheduled = false;
        for (WorkInfo work : workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            scheduled = true;
            System.out.println("  scheduled " + work.getTags() + " every "
                + work.getPeriodicityInfo().getRepeatIntervalMillis() / 60000 + " min, first in "
                + work.getInitialDelayMillis() / 60000 + " min, network "
                + work.getConstraints().getRequiredNetworkType());
        }
        if (!scheduled) {
            System.out.println("  channel sync not scheduled");
        }

        // ---- Channel sync (app-channel): run it once and print the TV provider's rows here. ----

        // The JavaScript side: calls the registered modules by their JavaScript names.
        ReactContext react = app.getReactNativeHost().getReactContext();
        react.setJavaScript((module, method, args) ->
            System.out.println("  JS <- " + module + "." + method + " " + Arrays.toString(args)));
        js(react, "IAPModule", "getProductData", JavaOnlyArray.of("monthly", "yearly"));
        js(react, "IAPModule", "queryPurchases", false);
        js(react, "IAPModule", "performPurchase", "never_loaded");

        // ---- Play Next (app-channel): JavaScript's GooglePlayNextSync.syncPlayNext calls here. ----
    }

    /** One JavaScript call of a native module; prints it and what it returned or threw. */
    static void js(ReactContext react, String module, String method, Object... args) {
        System.out.println("JS -> " + module + "." + method + " " + Arrays.toString(args));
        try {
            Object value = react.callNativeModule(module, method, args);
            if (value != null) {
                System.out.println("  returned " + value);
            }
        } catch (Exception e) {
            System.out.println("  error " + e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
