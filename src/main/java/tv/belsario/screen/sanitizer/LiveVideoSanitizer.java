package tv.belsario.screen.sanitizer;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * Sanitizer for live video. Each call reads and updates the last reported status, so results
 * depend on the order of earlier calls.
 */
public class LiveVideoSanitizer implements VideoSanitizer {

    //---------------------------------------------------
    // Member variables
    //---------------------------------------------------
    private VideoStatus lastStatus = new VideoStatus();
    /**
     * Set on the first reported PLAYING status. Until then, BUFFERING is reported as LOADING.
     */
    private boolean playedOnce;

    //---------------------------------------------------
    // Video Sanitizer Interface Methods
    //---------------------------------------------------
    @Override
    public boolean sanitize(VideoStatus videoStatus, boolean isAdPlaying, boolean isPlayerActive) {

        // Log the video before sanitizing
        Logger.v(TAG, "BEFORE sanitizing video = " + videoStatus.toString());

        boolean zombieCheckFailed = false;

        // An INTERRUPTED or FINISHED status that arrives while the last status is still UNKNOWN is
        // dropped rather than sent.
        if (videoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED ||
                videoStatus.mPlaybackStatus == PlaybackStatus.FINISHED) {
            if (lastStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
                Logger.v(TAG, "AFTER sanitizing video = DROPPED ");
                return false;
            }
        }

        // ZOMBIE check - If last status was (INTERRUPTED or FINISHED or FAILED), then send updates as ZOMBIED
        if (lastStatus != null) {
            // Once a terminal status has been recorded, every later update goes out as ZOMBIED.
            // lastStatus is not updated on that path, so it stays terminal.
            if (lastStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED ||
                    lastStatus.mPlaybackStatus == PlaybackStatus.FINISHED ||
                    lastStatus.mPlaybackStatus == PlaybackStatus.FAILED) {
                zombieCheckFailed = true;
            }
        }

        if (zombieCheckFailed) {
            videoStatus.mPlaybackStatus = PlaybackStatus.ZOMBIED;
            Logger.v(TAG, "AFTER sanitizing video = " + videoStatus.toString());
            return true;
        }

        // Pass INTERRUPTED statuses through unchanged
        if (videoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED) {
            if (lastStatus != null) {
                // Recording INTERRUPTED sends every following call down the ZOMBIED path.
                lastStatus.copyFrom(videoStatus);
            }

            Logger.v(TAG, "AFTER sanitizing video = " + videoStatus.toString());
            return true;
        }

        if (videoStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
            videoStatus.mPlaybackStatus = PlaybackStatus.PLAYING;
        }
        // Report buffering while the player is active and no ad is playing
        if (isPlayerActive && !isAdPlaying
                && PlaybackStatus.PAUSED_BY_AD !=
                videoStatus.mPlaybackStatus) {
            // Only one of this check and the ad check below can apply. A BUFFERING set here may
            // still become LOADING below.
            videoStatus.mPlaybackStatus = PlaybackStatus.BUFFERING;
        }
        if (isAdPlaying && PlaybackStatus.PAUSED_BY_AD != videoStatus.mPlaybackStatus) {
            videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
        }
        // Report loading until playback has started once
        if (!isAdPlaying && PlaybackStatus.BUFFERING == videoStatus.mPlaybackStatus
                && !playedOnce) {
            // Must run after the BUFFERING rewrite above so that a PLAYING update before first
            // playback is reported as LOADING.
            videoStatus.mPlaybackStatus = PlaybackStatus.LOADING;
        }
        // Map an unknown pause to a user pause when no ad is playing
        if (!isAdPlaying && PlaybackStatus.PAUSED_BY_UNKNOWN ==
                videoStatus.mPlaybackStatus) {
            videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
        }
        // Remember that playback has started
        if (videoStatus.mPlaybackStatus == PlaybackStatus.PLAYING) {
            playedOnce = true;
        }
        // Position and duration are not reported for live playback
        videoStatus.mPosition = 0;
        videoStatus.mDuration = 0;

        // Log the video after sanitizing
        Logger.v(TAG, "AFTER sanitizing video = " + videoStatus.toString());

        if (lastStatus != null) {
            // Saved after all rewrites, so the next call compares against what was actually
            // reported.
            lastStatus.copyFrom(videoStatus);
        }

        return true;
    }
}
