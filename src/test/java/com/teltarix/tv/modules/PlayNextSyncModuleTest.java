/*
 * Robolectric tests that call the React Native module registered as "GooglePlayNextSync" through
 * the bridge and read back the Watch Next rows left in a stub TV provider. Setup registers the
 * stub provider under the TvContract authority, builds a React context holding the module and
 * stores one episode in the Room database. Teardown empties the tables. Each test calls
 * syncPlayNext with an id, a position string and a completed flag, then compares the rows,
 * rendered as strings, with the expected list.
 */
package com.teltarix.tv.modules;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvContract.WatchNextPrograms;
import com.facebook.react.bridge.ReactApplicationContext;
import com.teltarix.tv.models.MediaDatabase;
import com.teltarix.tv.models.MediaEpisode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.tvprovider.TvProvider;

@RunWith(RobolectricTestRunner.class)
public class PlayNextSyncModuleTest {
    /**
     * This is the only episode stored in setUp, so syncs for any other id find no episode.
     */
    private static final String ID = "video-dusttrail-s12e4";

    private Context context;
    private ReactApplicationContext reactContext;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Content resolver calls for TvContract's authority go to the stub provider, which is
        // where the module's Watch Next writes end up.
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        reactContext = new ReactApplicationContext(context);
        reactContext.registerNativeModules(List.of(new PlayNextSyncModule(reactContext)));
        MediaEpisode episode = new MediaEpisode(ID, "new-episodes", "Dust Trail", "Old cars.", 4, 12, "https://images.example.com/dusttrail.jpg", 2580000L);
        offMain(() -> {
            MediaDatabase.Companion.getInstance(context).episodes().insert(episode);
            return null;
        });
    }

    @After
    public void tearDown() throws Exception {
        // The database instance outlives the test, as it would the app's process.
        offMain(() -> {
            MediaDatabase.Companion.getInstance(context).clearAllTables();
            return null;
        });
    }

    /** React Native calls module methods off the main thread, and Room refuses the main thread. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        // Each call submits to a new single-thread executor and blocks until it is done. An
        // exception thrown by the callable surfaces here as an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private void syncPlayNext(String id, String currentTime, boolean completed) throws Exception {
        // The module is reached by its registered name and method name, so the name and the
        // argument order (id, position string, completed flag) are part of what is tested.
        offMain(() -> reactContext.callNativeModule("GooglePlayNextSync", "syncPlayNext", id, currentTime, completed));
    }

    /** Each Watch Next row as "internal id, position, type". */
    private List<String> watchNext() {
        List<String> rows = new ArrayList<>();
        String[] columns = {WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE};
        // There is no selection or sort order, so rows come back in the stub provider's order. The
        // assertions never expect more than one row.
        try (Cursor cursor = context.getContentResolver().query(WatchNextPrograms.CONTENT_URI, columns, null, null, null)) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0) + ", " + cursor.getLong(1) + ", " + cursor.getInt(2));
        }
        return rows;
    }

    @Test
    public void inProgressPutsEntryWithPositionAndALaterCallUpdatesIt() throws Exception {
        syncPlayNext(ID, "60000", false);
        // The first in-progress call inserts a row of the continue type, with the position string
        // "60000" stored as the number 60000.
        assertEquals(List.of(ID + ", 60000, " + WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE), watchNext());

        syncPlayNext(ID, "120000", false);
        // A second call for the same id updates the existing row instead of adding one, so the
        // list still holds one entry, now at 120000.
        assertEquals(List.of(ID + ", 120000, " + WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE), watchNext());
    }

    @Test
    public void completedRemovesEntry() throws Exception {
        syncPlayNext(ID, "60000", false);
        syncPlayNext(ID, "2580000", true);
        assertEquals(List.of(), watchNext());
    }

    @Test
    public void unknownIdOrPositionNotANumberChangesNothing() throws Exception {
        // An id absent from the database adds no row.
        syncPlayNext("video-unknown", "60000", false);
        assertEquals(List.of(), watchNext());

        syncPlayNext(ID, "60000", false);
        // A position that is not a number leaves the existing row unchanged whether completed is
        // false or true. Even the completed call does not remove the row, so the entry at 60000
        // remains.
        syncPlayNext(ID, "soon", false);
        syncPlayNext(ID, "soon", true);
        assertEquals(List.of(ID + ", 60000, " + WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE), watchNext());
    }
}
