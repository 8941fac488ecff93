/*
 * Rewrites each on-demand playback status in place before it is reported, using state carried
 * across calls on one instance: a copy of the last kept status, the last positive position and
 * duration, and when a positive position last arrived. Checks run in a fixed order: drop early
 * terminal statuses, turn everything after a stored terminal status into ZOMBIED, pass terminal
 * statuses through, then fill in missing timeline values and derive the status from the ad and
 * player flags. Positions are in milliseconds, with -1 meaning unknown.
 */
package tv.belsario.screen.sanitizer;

import java.util.Calendar;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class VodVideoSanitizer implements VideoSanitizer {

    //---------------------------------------------------
    // Member variables
    //---------------------------------------------------
    private VideoStatus lastStatus = new VideoStatus();
    /**
     * Both start at -1, so until a positive value arrives the timeline counts as unknown, which
     * later reports LOADING or PAUSED_BY_AD.
     */
    private int lastPosition = (-1);
    private int lastDuration = (-1);
    /**
     * Set at construction and refreshed on every call that carries a positive position; the stall
     * check measures from it.
     */
    private long lastPositionTime = Calendar.getInstance().getTimeInMillis();

    //---------------------------------------------------
    // Video Sanitizer Interface Methods
    //---------------------------------------------------

    @Override
    public boolean sanitize(VideoStatus videoStatus, boolean isAdPlaying, boolean isPlayerActive) {

        // Log the video before sanitizing
        Logger.v(TAG, "BEFORE sanitizing video = " + videoStatus.toString());

        boolean zombieCheckFailed = false;

        if (videoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED ||
                videoStatus.mPlaybackStatus == PlaybackStatus.FINISHED) {
            // A terminal status that arrives while the stored status is still UNKNOWN is dropped
            // by returning false.
            if (lastStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
                Logger.v(TAG, "AFTER sanitizing video = DROPPED ");
                return false;
            }
        }

        // ZOMBIE check - If last status was (INTERRUPTED or FINISHED or FAILED), then send updates as ZOMBIED
        if (lastStatus != null) {
            if (lastStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED ||
                    lastStatus.mPlaybackStatus == PlaybackStatus.FINISHED ||
                    lastStatus.mPlaybackStatus == PlaybackStatus.FAILED) {
                zombieCheckFailed = true;
            }
        }

        // lastStatus is not updated on this path, so once a terminal status is stored, every later
        // call on this instance returns ZOMBIED.
        if (zombieCheckFailed) {
            videoStatus.mPlaybackStatus = PlaybackStatus.ZOMBIED;
            Logger.v(TAG, "AFTER sanitizing video = " + videoStatus.toString());
            return true;
        }

        // Terminal statuses are passed through, possibly marked as FINISHED
        if (videoStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED ||
                videoStatus.mPlaybackStatus == PlaybackStatus.FINISHED ||
                videoStatus.mPlaybackStatus == PlaybackStatus.FAILED) {

            // Example: INTERRUPTED at position 590000 with duration 600000 gives 605000 >= 600000,
            // so it is reported as FINISHED; at 500000 it stays INTERRUPTED. Storing the result
            // below makes the next call ZOMBIED.
            if (videoStatus.mPosition != -1 && videoStatus.mDuration != -1) {
                // Within 15 seconds of the end counts as finished
                if ((videoStatus.mPosition + 15000) >= videoStatus.mDuration) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.FINISHED;
                }
            }

            if (lastStatus != null) {
                lastStatus.copyFrom(videoStatus);
            }

            Logger.v(TAG, "AFTER sanitizing video = " + videoStatus.toString());
            return true;
        }

        // Fall back to the last known position and duration when missing
        if (videoStatus.mPosition > 0) {
            lastPosition = videoStatus.mPosition;
            lastPositionTime = Calendar.getInstance().getTimeInMillis();
        }
        else {
            videoStatus.mPosition = lastPosition;
        }
        if (videoStatus.mDuration > 0) {
            lastDuration = videoStatus.mDuration;
        }
        else {
            videoStatus.mDuration = lastDuration;
        }
        // If position is greater than duration, mark both as unknown (-1)
        if (videoStatus.mPosition > videoStatus.mDuration) {
            videoStatus.mDuration = -1;
            videoStatus.mPosition = -1;
        }

        if (videoStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
            videoStatus.mPlaybackStatus = PlaybackStatus.PLAYING;
        }

        // Whenever the player is active, this overrides any status except PAUSED_BY_AD, including
        // PLAYING and PAUSED_BY_USER. The ad check comes after it, so an ad still wins.
        if (isPlayerActive && !isAdPlaying
                && PlaybackStatus.PAUSED_BY_AD != videoStatus.mPlaybackStatus) {
            videoStatus.mPlaybackStatus = PlaybackStatus.BUFFERING;
        }

        if (isAdPlaying && PlaybackStatus.PAUSED_BY_AD != videoStatus.mPlaybackStatus) {
            videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
        }
        if (!isAdPlaying && PlaybackStatus.PAUSED_BY_UNKNOWN == videoStatus.mPlaybackStatus) {
            videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
        }
        // Unknown position or duration: report an ad pause or loading
        if (videoStatus.mDuration == (-1) || videoStatus.mPosition == (-1)) {
            if (isAdPlaying) {
                if (PlaybackStatus.PAUSED_BY_AD != videoStatus.mPlaybackStatus) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
                }
            } else {
                if (PlaybackStatus.LOADING != videoStatus.mPlaybackStatus) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.LOADING;
                }
            }
        }

        // Near the end counts as finished; a stalled position counts as buffering
        if (lastStatus != null) {
            if (videoStatus.mPosition != (-1)) {
                // A position other than -1 reaching this point always comes with a duration at
                // least as large. Example: 598500 + 2000 >= 600000 gives FINISHED, which the copy
                // below stores, so the next call returns ZOMBIED.
                if ((videoStatus.mPosition + 2000) >= videoStatus.mDuration) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.FINISHED;
                } else if (lastStatus.mPosition == videoStatus.mPosition
                        && (Calendar.getInstance().getTimeInMillis()
                        - lastPositionTime) > 3000) {
                    // Example: the stored position is 120000 and this call reports 0, which was
                    // filled in as 120000. If lastPositionTime is 4000 ms old, a PLAYING status
                    // becomes BUFFERING.
                    if (!isAdPlaying
                            && (
                            videoStatus.mPlaybackStatus != PlaybackStatus.PAUSED_BY_USER
                                    && videoStatus.mPlaybackStatus != PlaybackStatus.BUFFERING
                                    && videoStatus.mPlaybackStatus != PlaybackStatus.FINISHED
                                    && videoStatus.mPlaybackStatus != PlaybackStatus.INTERRUPTED)
                            ) {
                        videoStatus.mPlaybackStatus = PlaybackStatus.BUFFERING;
                    }
                }
            }
        }

        // The stored copy drives the next call's drop, zombie and stall checks.
        if (lastStatus != null) {
            lastStatus.copyFrom(videoStatus);
        }

        // Log the video after sanitizing
        Logger.v(TAG, "AFTER sanitizing video = " + videoStatus.toString());

        return true;
    }
}
