/*
 * Robolectric tests that start the main activity on a test WorkManager and then list the work left
 * in the ENQUEUED state. With a plain device there is one periodic channel sync: it is tagged with
 * the synchronizer, repeats hourly and needs a connected network. When the package manager reports
 * the feature set in the second test, nothing is enqueued. Recreating the activity still leaves a
 * single request.
 */
package com.teltarix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.WorkManagerTestInitHelper;
import com.teltarix.tv.workers.TvChannelSynchronizer;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The test WorkManager is set up before the activity starts, so anything scheduled during
     * setup() lands in it. Only ENQUEUED work is listed, and the call blocks on the returned
     * future.
     */
    private List<WorkInfo> startAndListScheduled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        Robolectric.buildActivity(MainActivity.class).setup();
        return WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get();
    }

    @Test
    public void schedulesTheHourlyChannelSyncWhenConnected() throws Exception {
        List<WorkInfo> scheduled = startAndListScheduled();

        assertEquals(1, scheduled.size());
        WorkInfo sync = scheduled.get(0);
        // WorkManager tags each request with its worker's class name, so this tag identifies the
        // synchronizer's request.
        assertTrue(sync.getTags().contains(TvChannelSynchronizer.class.getName()));
        assertEquals(TimeUnit.HOURS.toMillis(1), sync.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, sync.getConstraints().getRequiredNetworkType());
    }

    @Test
    public void schedulesNothingOnFireTv() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature("amazon.hardware.fire_tv", true);

        assertTrue(startAndListScheduled().isEmpty());
    }

    @Test
    public void schedulesTheSyncOnceWhenTheActivityIsCreatedAgain() throws Exception {
        startAndListScheduled();
        // A second activity is built and recreated on the same WorkManager, and the count must
        // stay at one.
        Robolectric.buildActivity(MainActivity.class).setup().recreate();

        assertEquals(1, WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().size());
    }
}
