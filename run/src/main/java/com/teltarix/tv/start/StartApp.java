package com.teltarix.tv.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactContext;
import com.teltarix.tv.MainActivity;
import com.teltarix.tv.MainApplication;
import com.teltarix.tv.workers.TvChannelSynchronizer;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.sonic.SonicServer;
import stubs.tvprovider.TvProvider;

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
            // Set before the activity starts, so anything that checks for the feature sees it.
            shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        }
        // The device creates the manifest's providers: androidx.startup's initialises WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class);
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("MainActivity started" + (fireTv ? " on a Fire TV" : ""));
        WorkManager workManager = WorkManager.getInstance(app);
        boolean scheduled = false;
        // Only enqueued work is listed. A periodic request waiting for its first run is in that
        // state, so none listed means nothing was scheduled.
        for (WorkInfo work : workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            scheduled = true;
            // Milliseconds are divided down to whole minutes, so 3600000 prints as 60 min.
            System.out.println("  scheduled " + work.getTags() + " every "
                + work.getPeriodicityInfo().getRepeatIntervalMillis() / 60000 + " min, first in "
                + work.getInitialDelayMillis() / 60000 + " min, network "
                + work.getConstraints().getRequiredNetworkType());
        }
        if (!scheduled) {
            System.out.println("  channel sync not scheduled");
        }

        // ---- Channel sync (app-channel): run it once and print the TV provider's rows here. ----
        // The device's TV provider, and the episodes API stand-in that the sonic.realmUri setting points at.
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        SonicServer sonic = new SonicServer("127.0.0.1", 18470);
        // Set before the worker is enqueued, so its run reads this URL.
        System.setProperty("sonic.realmUri", "http://127.0.0.1:18470/realms");
        if (scheduled) {
            // Its first run is an hour away (WorkManager keeps to the wall clock): the same worker runs once now.
            OneTimeWorkRequest sync = OneTimeWorkRequest.from(TvChannelSynchronizer.class);
            workManager.enqueue(sync);
            WorkInfo.State state = WorkInfo.State.ENQUEUED;
            // At most 600 rounds of 50 ms, about 30 s. If time runs out, the state printed may be
            // unfinished.
            for (int i = 0; i < 600 && !state.isFinished(); i++) {
                Thread.sleep(50);
                // The main looper is idled each round, so work that posts to it can go on.
                shadowOf(Looper.getMainLooper()).idle();
                state = workManager.getWorkInfoById(sync.getId()).get().getState();
            }
            System.out.println("Channel sync run once against the episodes API stand-in: " + state);
            System.out.println("  TV provider, channels:");
            printRows(app, TvContract.Channels.CONTENT_URI, "_id", "type", "display_name", "description", "internal_provider_id");
            try (Cursor channels = app.getContentResolver().query(TvContract.Channels.CONTENT_URI, null, null, null, null)) {
                while (channels.moveToNext()) {
                    // A channel's logo is read through its own URI, built from the row's _id.
                    Uri logoUri = TvContract.buildChannelLogoUri(channels.getLong(channels.getColumnIndex("_id")));
                    try (InputStream logo = app.getContentResolver().openInputStream(logoUri)) {
                        System.out.println("    " + logoUri + ": " + logo.readAllBytes().length + " bytes");
                    }
                }
            }
            System.out.println("  TV provider, preview programs:");
            printRows(app, TvContract.PreviewPrograms.CONTENT_URI, "channel_id", "title", "season_display_number",
                "episode_display_number", "duration_millis", "poster_art_uri", "internal_provider_id");
        }
        sonic.stop();

        // The JavaScript side: calls the registered modules by their JavaScript names.
        ReactContext react = app.getReactNativeHost().getReactContext();
        // Every call into JavaScript is printed, so results of the IAP calls below show up here.
        react.setJavaScript((module, method, args) ->
            System.out.println("  JS <- " + module + "." + method + " " + Arrays.toString(args)));
        // A JavaScript array, because the module's getProductData takes a ReadableArray.
        js(react, "IAPModule", "getProductData", JavaOnlyArray.of("monthly", "yearly"));
        js(react, "IAPModule", "queryPurchases", false);
        // A sku that getProductData was not asked about, to show what that call prints.
        js(react, "IAPModule", "performPurchase", "never_loaded");

        // ---- Play Next (app-channel): JavaScript's GooglePlayNextSync.syncPlayNext calls here. ----
        // React Native calls module methods on its own thread (the database refuses the main one).
        ExecutorService nativeModules = Executors.newSingleThreadExecutor();
        // Positions in milliseconds: 1500000 is 25 min and 2580000 is 43 min.
        for (String[] call : new String[][] {{"1500000", "false"}, {"2580000", "true"}}) {
            Object[] args = {"video-dusttrail-s12e4", call[0], Boolean.parseBoolean(call[1])};
            System.out.println("JS -> GooglePlayNextSync.syncPlayNext " + Arrays.toString(args));
            // get() waits for each call to finish before the table is printed.
            nativeModules.submit(() -> react.callNativeModule("GooglePlayNextSync", "syncPlayNext", args)).get();
            System.out.println("  TV provider, Watch Next:");
            printRows(app, TvContract.WatchNextPrograms.CONTENT_URI, "title", "watch_next_type",
                "last_playback_position_millis", "duration_millis", "internal_provider_id");
        }
    }

    /** The rows of a TV provider table, with the given columns. */
    static void printRows(Context context, Uri uri, String... columns) {
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            // An empty table prints "(none)" and no rows.
            if (cursor.getCount() == 0) {
                System.out.println("    (none)");
            }
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder("   ");
                for (int i = 0; i < columns.length; i++) {
                    // getString(i) follows the projection order, since the query asked for exactly
                    // these columns.
                    row.append(' ').append(columns[i]).append('=').append(cursor.getString(i));
                }
                System.out.println(row);
            }
        }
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
        // Idled after each call, so main-thread work it posted runs before the next call.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
