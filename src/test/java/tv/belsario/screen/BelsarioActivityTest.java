/*
 * Robolectric test that an intent with the PLAY action and a guid extra, used to create the
 * activity, reaches the app adapter's onStart as that guid at position 0, and that the activity
 * then finishes. The controller's static instance is cleared and the SDK is initialised with a
 * recording adapter before the activity is created.
 */
package tv.belsario.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.control.ScreenController;

@RunWith(RobolectricTestRunner.class)
public class BelsarioActivityTest {

    @Test
    public void launcherPlayIntentStartsTheGuidThroughTheAppAdapter() {
        List<String> started = new ArrayList<>();
        // Clears the controller instance that earlier tests may have left, before init runs for
        // this test.
        ScreenController.instance = null;
        Belsario.getInstance().init(RuntimeEnvironment.getApplication(), "app-id", new BelsarioAppAdapter() {
            @Override
            public void onStart(VideoInfo videoInfo, int position) {
                started.add(videoInfo.getGUID() + "@" + position);
            }
        });

        Intent play = new Intent("tv.belsario.screen.PLAY").putExtra("guid", "show-42");
        BelsarioActivity activity = Robolectric.buildActivity(BelsarioActivity.class, play).create().get();
        // Runs work the activity posted to the main thread before the checks are made.
        shadowOf(Looper.getMainLooper()).idle();

        // The guid comes from the intent extra, and the start position is 0.
        assertEquals(List.of("show-42@0"), started);
        assertTrue(activity.isFinishing());
    }
}
