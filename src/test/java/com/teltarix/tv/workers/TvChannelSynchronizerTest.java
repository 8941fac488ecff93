/*
 * Robolectric tests for the channel sync worker, run on a test WorkManager that keeps its own
 * executors, against a local stub server, the stub TV provider and the Room database. Before each
 * test the API client's static fields are reset by reflection. runWorker enqueues the worker as
 * one-time work and polls until it finishes. The tests then check the stored episode ids, the
 * channel and its logo, the preview programs and Watch Next. Between runs the stub server's
 * catalogue and handlers are changed to model a dropped episode and failing token, realm or
 * collection answers.
 */
package com.teltarix.tv.workers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;
import com.teltarix.tv.clients.SonicClient;
import com.teltarix.tv.models.MediaDatabase;
import com.teltarix.tv.models.MediaEpisode;
import com.teltarix.tv.services.PlayNextSyncService;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.sonic.SonicServer;
import stubs.tvprovider.TvProvider;

@RunWith(RobolectricTestRunner.class)
public class TvChannelSynchronizerTest {
    private static final String AXLE_CREW = "video-axlecrew-s3e1";
    /**
     * These are the ids expected after a sync, in sorted order to match the sorted queries. The
     * first one is the episode removed in the second-sync test.
     */
    private static final List<String> SYNCED = Arrays.asList(AXLE_CREW, "video-dusttrail-s12e4", "video-sidebyside-s5e7");

    private Context context;
    private SonicServer sonic;

    @Before
    public void setUp() throws Exception {
        freshSonicClient();
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        // PRESERVE_EXECUTORS keeps WorkManager's background executors, so the worker runs
        // asynchronously and runWorker has to poll for its end.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        sonic = new SonicServer("127.0.0.1", 18470); // where app/pom.xml points sonic.realmUri
    }

    @After
    public void tearDown() throws Exception {
        // The server uses a fixed port, so it is stopped after each test before the next test
        // creates its own.
        sonic.stop();
        // The database instance outlives the test, as it would the app's process.
        offMain(() -> {
            MediaDatabase.Companion.getInstance(context).clearAllTables();
            return null;
        });
    }

    /** SonicClient keeps its realm and token for the process; each test starts as a new process. */
    private static void freshSonicClient() throws Exception {
        // realmFetched is set to false and the other three fields to null. getDeclaredField throws
        // if any of these names stops matching a field.
        for (String name : new String[] {"realm", "token", "sonicBaseUrl", "realmFetched"}) {
            Field field = SonicClient.class.getDeclaredField(name);
            field.setAccessible(true);
            // Passing null as the target works only because these fields are static.
            field.set(null, name.equals("realmFetched") ? false : null);
        }
    }

    /** Room refuses the main thread, which is the test's. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    /**
     * Each call enqueues a fresh request and checks it up to 500 times with a 20 ms sleep between
     * checks, which adds at most about 10 s of waiting before it fails. Any terminal state is
     * returned, including FAILED, rather than thrown.
     */
    private WorkInfo.State runWorker() throws Exception {
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest request = OneTimeWorkRequest.from(TvChannelSynchronizer.class);
        workManager.enqueue(request);
        for (int i = 0; i < 500; i++) {
            // Idling the main looper runs anything the work posted to the main thread before the
            // state is read.
            shadowOf(getMainLooper()).idle();
            WorkInfo info = workManager.getWorkInfoById(request.getId()).get();
            // The info may still be null, so a null is treated the same as an unfinished state.
            if (info != null && info.getState().isFinished()) return info.getState();
            Thread.sleep(20);
        }
        throw new AssertionError("the worker did not finish");
    }

    private TreeSet<String> storedIds() throws Exception {
        TreeSet<String> ids = new TreeSet<>();
        // findAll runs off the main thread. The TreeSet sorts the ids, so the comparison ignores
        // database order.
        for (MediaEpisode episode : offMain(() -> MediaDatabase.Companion.getInstance(context).episodes().findAll())) ids.add(episode.getId());
        return ids;
    }

    private List<String> rows(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // Rows are sorted by the same column they are read from, so the resulting lists have a
        // fixed order for equality checks.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, column)) {
            while (cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }

    private List<String> previewPrograms() {
        return rows(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID);
    }

    @Test
    public void syncStoresNewEpisodesAndPublishesThemOnTheChannel() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker());

        // The clip and Dust Trail's second episode are left out.
        assertEquals(new TreeSet<>(SYNCED), storedIds());
        MediaEpisode dusttrail = offMain(() -> MediaDatabase.Companion.getInstance(context).episodes().findById("video-dusttrail-s12e4"));
        assertEquals("Dust Trail", dusttrail.getTitle());
        assertEquals("https://images.example.com/dusttrail/default.jpg", dusttrail.getImageUrl());

        assertEquals(List.of("New Episodes"), rows(TvContract.Channels.CONTENT_URI, TvContract.Channels.COLUMN_DISPLAY_NAME));
        String channelId = rows(TvContract.Channels.CONTENT_URI, TvContract.Channels._ID).get(0);
        // The logo stored for the channel id read above can be opened, and its first byte is
        // checked.
        try (InputStream logo = context.getContentResolver().openInputStream(TvContract.buildChannelLogoUri(Long.parseLong(channelId)))) {
            assertEquals(0x89, logo.read());
        }
        assertEquals(SYNCED, previewPrograms());
        // Each of the three preview programs belongs to the one channel.
        assertEquals(List.of(channelId, channelId, channelId), rows(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
    }

    @Test
    public void secondSyncRemovesDroppedEpisodeFromDatabaseChannelAndWatchNext() throws Exception {
        runWorker();
        offMain(() -> {
            // AXLE_CREW is put into Watch Next at 60000 before it is dropped from the catalogue,
            // so the second run must also clear it there.
            new PlayNextSyncService().syncPlayNext(context, AXLE_CREW, "60000", false);
            return null;
        });
        JSONArray videos = sonic.catalogue.getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            // Deletes AXLE_CREW from the stub's catalogue so the second run no longer receives it.
            if (videos.getJSONObject(i).getString("id").equals(AXLE_CREW)) videos.remove(i);
        }

        runWorker();

        // subList(1, 3) holds the two remaining ids, the dusttrail and sidebyside episodes.
        assertEquals(new TreeSet<>(SYNCED.subList(1, 3)), storedIds());
        assertEquals(SYNCED.subList(1, 3), previewPrograms());
        assertEquals(List.of(), rows(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID));
        // The channel from the first run is kept rather than created a second time.
        assertEquals(1, rows(TvContract.Channels.CONTENT_URI, TvContract.Channels._ID).size());
    }

    @Test
    public void failedTokenOrRealmAnswerEndsWithoutSync() throws Exception {
        // The stub's /token handler is replaced by one that answers 503. In HttpServer, a length
        // of -1 means no response body is sent.
        sonic.http.removeContext("/token");
        sonic.http.createContext("/token", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        runWorker();
        assertTrue(storedIds().isEmpty());

        // The static client state is cleared again before the second case. The /token handler
        // still answers 503, and the catalogue's realm list becomes an empty array.
        freshSonicClient();
        sonic.catalogue.put("realms", new JSONArray());
        runWorker();
        assertTrue(storedIds().isEmpty());
        // After both failing runs, neither the episodes nor the channel exist.
        assertTrue(rows(TvContract.Channels.CONTENT_URI, TvContract.Channels._ID).isEmpty());
    }

    @Test
    public void episodesAnswering400ToANewTokenEndTheSync() throws Exception {
        // The first run goes against the original collection handler, so the replacement handler
        // only counts requests from the second run.
        runWorker();
        AtomicInteger requests = new AtomicInteger();
        sonic.http.removeContext("/cms/collections/carousel-new-episodes");
        sonic.http.createContext("/cms/collections/carousel-new-episodes", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });

        runWorker();
        assertEquals(2, requests.get()); // with the stored token, then once with a new one
    }
}
