package tv.belsario.screen.api.adapter;

import android.app.Activity;

import tv.belsario.screen.api.messages.VideoInfo;

/**
 * A adapter which is called for the start event
 */
public
interface IAppAdapter {

    /**
     * Position is the point in the video at which playback should begin.
     */
    void start(Activity contextActivity, VideoInfo videoInfo, int position);
}
