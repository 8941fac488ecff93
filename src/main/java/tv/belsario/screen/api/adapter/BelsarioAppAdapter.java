package tv.belsario.screen.api.adapter;

import android.app.Activity;

import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.utils.Logger;

/**
 * Implementation of a sample app provided adapter that the app can pass to the SDK during
 * initialization..
 *
 *   Given the start request, start() forwards the video and position to onStart(), which
 *   the app can override to play the video.
 *
 *   The default code only logs the messages.
 */
public
class BelsarioAppAdapter implements IAppAdapter {

    private static final String LOG_TAG = "VZBSDK::AppAdapter";

    @Override
    @Deprecated
    public void start(Activity contextActivity, VideoInfo videoInfo, int position) {
        // Logging calls toString on videoInfo, so a null videoInfo throws before onStart is
        // reached.
        Logger.i(LOG_TAG, "Received start message = " + videoInfo.toString());

        // The activity is not passed on; onStart receives only the video and the position.
        onStart(videoInfo, position);
    }

    /**
     * App can implement this method to capture the start event for each video
     *
     * @param videoInfo video info object
     * @param position position to start the video at
     */

    public void onStart(VideoInfo videoInfo, int position) {
        // The default only logs; override this to start playback.
        Logger.i(LOG_TAG, "Invoked onStart with video = " + videoInfo.toString());
    }

    /**
     * App can implement this method to capture custom events
     * @param customEvent Details of the custom event that occurred
     */
    public void onEvent(CustomEvent customEvent) {
        Logger.i(LOG_TAG, "Invoked onEvent with event = " + customEvent.toString());
    }
}
