/*
 * Drives an Android media session through a MediaControllerCompat and reports its state as a
 * VideoStatus. Each command and each status read looks up the controller again. A controller set
 * through setMediaController wins; otherwise the one attached to the current activity is used, and
 * with neither the call does nothing. getVideoStatus maps the session's playback state, position,
 * duration and media ID onto a new VideoStatus. The overridden methods act on the session directly
 * and never pass the call to a next adapter, which the no-argument constructor leaves unset.
 */
package tv.belsario.screen.api.adapter;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class MediaControllerPlayerAdapter extends BelsarioPlayerAdapter {

    private static final String LOG_TAG = "VZBSDK::" + MediaControllerPlayerAdapter.class.getSimpleName();

    /**
     * Controller given through setMediaController; while it is null, the controller is looked up
     * from the activity on each call.
     */
    private MediaControllerCompat mediaController;

    protected MediaControllerCompat getMediaController() {

        // An explicit controller shadows the activity's controller, even after a different
        // activity is set.
        if (mediaController != null) {
            // if explicitly set through a call to the corresponding setter. Is returned
            return mediaController;
        } else {
            // If the activity is set, return using that.
            // If not, media controller is returned as null..
            if (getActivity() != null) {
                // Asked on every call, so a controller attached later, or a new activity given
                // through setActivity, is picked up with no further setup.
                return MediaControllerCompat.getMediaController(getActivity());
            } else {
                // Every caller checks for null: commands are then dropped and getVideoStatus
                // returns its defaults.
                Logger.w(LOG_TAG, "MediaControllerCompat is null!");
                return null;
            }
        }
    }

    /**
     * One of setMediaController or setActivity must be called before commands take effect.
     */
    public MediaControllerPlayerAdapter() {

    }

    @Override
    public VideoStatus getVideoStatus() {
        Logger.v("VZBSDKPlayerAdapter", "VIDEO_STATUS | " + MediaControllerPlayerAdapter.class.getName());
        VideoStatus videoStatus = new VideoStatus();

        // These defaults are reported when there is no controller, no playback state or no
        // positive duration; mPosition gets no default here and is set only from a playback state.
        videoStatus.mPlaybackStatus = PlaybackStatus.UNKNOWN;
        videoStatus.mDuration = -1;

        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {

            PlaybackStateCompat playbackState = mediaController.getPlaybackState();
            if (playbackState != null) {
                // States other than the six handled here, such as STATE_FAST_FORWARDING or
                // STATE_CONNECTING, match no branch and keep the UNKNOWN set above.
                if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.PLAYING;
                } else if (playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
                } else if (playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.BUFFERING;
                } else if (playbackState.getState() == PlaybackStateCompat.STATE_ERROR) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.FAILED;
                } else if (playbackState.getState() == PlaybackStateCompat.STATE_STOPPED) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.INTERRUPTED;
                } else if (playbackState.getState() == PlaybackStateCompat.STATE_NONE) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.UNKNOWN;
                }
                // The session reports the position as a long in milliseconds, narrowed here to
                // int.
                videoStatus.mPosition = (int) playbackState.getPosition();

                Bundle extras = playbackState.getExtras();
                if (extras != null) {
                    // Bundle.getLong returns 0 when the key is missing, and the check below treats
                    // 0 as no duration.
                    long duration = extras.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                    if (duration > 0) {
                        videoStatus.mDuration = (int) duration;
                        Logger.v(LOG_TAG, "Duration in PlaybackState = " + duration);
                    }
                }

            }

            // Metadata is read even when there is no playback state, so the media ID and a
            // duration can still be reported.
            MediaMetadataCompat metadata = mediaController.getMetadata();
            if (metadata != null) {
                if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) {
                    videoStatus.mGUID = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                    videoStatus.mLUID = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                }
                // PlaybackState: Duration takes precedence.
                if (videoStatus.mDuration <= 0) {
                    // Example: with an extras duration of 0 or none, a metadata duration of 95000
                    // gives mDuration 95000; with an extras duration of 120000, 120000 is kept and
                    // the metadata is not consulted.
                    if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DURATION)) {
                        long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                        if (duration > 0) {
                            videoStatus.mDuration = (int) duration;
                            Logger.v(LOG_TAG, "Duration in MediaMetadata = " + duration);
                        }
                    }
                }
            }
        }

        return videoStatus;
    }

    /**
     * pause, play, seek, the skips and stop each resolve the controller again, so a replaced
     * controller takes effect on the next call.
     */
    @Override
    public void pause() {
        Logger.v("VZBSDKPlayerAdapter", "PAUSE        | " + MediaControllerPlayerAdapter.class.getName());

        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            mediaController.getTransportControls().pause();
        }
    }

    @Override
    public void play() {
        Logger.v("VZBSDKPlayerAdapter", "PLAY         | " + MediaControllerPlayerAdapter.class.getName());

        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            mediaController.getTransportControls().play();
        }
    }

    @Override
    public void seek(int seekPosition) {
        Logger.v("VZBSDKPlayerAdapter", "SEEK         | " + MediaControllerPlayerAdapter.class.getName());

        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            // seekTo takes a long, so the int position is widened unchanged.
            mediaController.getTransportControls().seekTo(seekPosition);
        }
    }

    /**
     * Passing null falls back to the activity's controller on the next lookup.
     */
    public void setMediaController(MediaControllerCompat mediaController) {
        this.mediaController = mediaController;
    }

    @Override
    public void skipNext() {
        Logger.v("VZBSDKPlayerAdapter", "SKIPNEXT     | " + MediaControllerPlayerAdapter.class.getName());

        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            mediaController.getTransportControls().skipToNext();
        }
    }

    @Override
    public void skipPrev() {
        Logger.v("VZBSDKPlayerAdapter", "SKIPPREV     | " + MediaControllerPlayerAdapter.class.getName());

        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            mediaController.getTransportControls().skipToPrevious();
        }
    }

    /**
     * Only this stop, which takes a cookie, is overridden; the deprecated no-argument stop takes
     * VZBAdapter's path, which does nothing without a next adapter.
     */
    @Override
    public void stop(int cookie) {
        Logger.v("VZBSDKPlayerAdapter", "STOP         | " + MediaControllerPlayerAdapter.class.getName());

        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            mediaController.getTransportControls().stop();
        }
    }
}
