package tv.belsario.screen.api.adapter;

import android.widget.MediaController;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;

/**
 * Default Adapter that provides a basic implementation of the general use-case of an Android
 * video playing app that works with the Android MediaController.
 *
 *   MediaController simply needs an object of the MediaPlayerControl interface to attach to
 *   and work on to control the playing of the video in the Android device..
 *
 *   The status is pulled from the MediaPlayerControl on every call; the last known position
 *   and duration are reported while the player is not playing.
 *
 *   The only thing needed is to supply an object of the MediaPlayerControl interface.
 */
public class MediaPlayerControlAdapter extends VZBAdapter {

    protected MediaController.MediaPlayerControl playerControl;
    /**
     * The last positive values seen, reported in place of missing values; -1 until one has been
     * seen.
     */
    protected int lastPosition = -1;
    protected int lastDuration = -1;

    public MediaPlayerControlAdapter(MediaController.MediaPlayerControl playerControl) {
        this.playerControl = playerControl;
    }

    @Override
    public VideoStatus getVideoStatus() {

        VideoStatus videoStatus = new VideoStatus();

        videoStatus.mDuration = -1;
        videoStatus.mPosition = -1;

        // Duration and position are read only while playing; when paused, both fall back to the
        // cached values below.
        if (playerControl.isPlaying()) {
            videoStatus.mPlaybackStatus = PlaybackStatus.PLAYING;
            videoStatus.mDuration = playerControl.getDuration();
            videoStatus.mPosition = playerControl.getCurrentPosition();
        } else {
            videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_UNKNOWN;
        }

        // Example: playing at 5000 of 60000 caches both values; a later pause reports 5000 and
        // 60000 again.
        if (videoStatus.mDuration > 0) {
            lastDuration = videoStatus.mDuration;
        } else {
            videoStatus.mDuration = lastDuration;
        }

        // A position of exactly 0 counts as missing, so a restart at 0 reports the previous
        // position.
        if (videoStatus.mPosition > 0) {
            lastPosition = videoStatus.mPosition;
        } else {
            videoStatus.mPosition = lastPosition;
        }

        return videoStatus;
    }

    @Override
    public void pause() {
        playerControl.pause();
    }

    @Override
    public void play() {
        playerControl.start();
    }

    @Override
    public void seek(int seekPosition) {
        playerControl.seekTo(seekPosition);
    }
}
