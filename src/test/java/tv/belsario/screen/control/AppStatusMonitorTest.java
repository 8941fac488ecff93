/*
 * Checks that the SDK's lifecycle monitor tracks time in the foreground, takes the DIAL parameter
 * from the launching intent, and stops counting a later return to the foreground as a launch by
 * the SDK.
 */
package tv.belsario.screen.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;

@RunWith(RobolectricTestRunner.class)
public class AppStatusMonitorTest {

    @Test
    public void tracksForegroundBackgroundAndTheDialLaunch() throws Exception {
        // Clearing the singleton makes init build a fresh controller, so the monitor starts with
        // nothing recorded.
        ScreenController.instance = null;
        Belsario.getInstance().init(RuntimeEnvironment.getApplication(), "app-id", new BelsarioAppAdapter());
        AppStatusMonitor monitor = ScreenController.getInstance().lifecycleCallbacks;
        // A negative value means the app is not in the foreground.
        assertTrue(monitor.getTimeSinceForegrounded() < 0);

        // The percent-encoded DIAL parameter; the monitor is expected to yield its vzb value,
        // sender-7, as dialValue.
        Intent launch = new Intent().putExtra("com.amazon.extra.DIAL_PARAM", "a%3D1%26vzb%3Dsender-7");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class, launch).setup();
        assertTrue(monitor.getTimeSinceForegrounded() >= 0);
        assertTrue(Belsario.getInstance().wasAppLaunchedByBelsario());
        assertEquals("sender-7", monitor.dialValue);
        assertEquals(activity.get(), monitor.getActiveActivity());

        activity.pause().stop();
        // Going to the background is not seen at once, so the loop polls up to 30 times 100 ms,
        // about 3 s.
        for (int i = 0; i < 30 && monitor.getTimeSinceForegrounded() >= 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(monitor.getTimeSinceForegrounded() < 0);

        activity.start().resume();
        assertTrue(monitor.getTimeSinceForegrounded() >= 0);
        // The second foreground of the same activity no longer counts as a launch by the SDK.
        assertFalse(Belsario.getInstance().wasAppLaunchedByBelsario());
    }
}
