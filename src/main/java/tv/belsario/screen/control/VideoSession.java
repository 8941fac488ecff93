/*
 * Holds the state of the one selected video: its info, the last accepted status, a queued video to
 * switch to, and ad flags. setVideoInfo starts a fresh status tagged with the video's GUID and
 * creates a sanitizer for that video. updateVideoStatus accepts a new status only if its IDs fit
 * the selected video and the sanitizer allows it, and then stores a copy. resetVideo and
 * resetPending clear the current and queued video separately, and reset clears both.
 */
package tv.belsario.screen.control;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.sanitizer.SanitizerFactory;
import tv.belsario.screen.sanitizer.VideoSanitizer;
import tv.belsario.utils.Logger;

public class VideoSession {

    private static final String TAG = VideoSession.class.getSimpleName();

    private VideoInfo videoInfo = null;
    private VideoStatus videoStatus = null;
    /**
     * The queued video and its seek time, set by setPendingVideo during a switch and cleared by
     * resetPending.
     */
    public VideoInfo pendingVideoInfo = null;
    public int pendingSeekMs = 0;
    public AdStatus adStatus = null;
    /**
     * When true, the status task polls the player for status. It is set on video selection and
     * cleared on reset.
     */
    public boolean statusFromPlayer = false;
    public boolean adPodActive = false;
    public boolean adPlaying = false;

    private VideoSanitizer sanitizer = null;

    private boolean isNonEmpty(String s) {
        return (s != null && !s.equalsIgnoreCase(""));
    }

    /**
     * Returns false when either ID is missing or empty, so two empty IDs never count as a match.
     * Otherwise the comparison is exact and case-sensitive.
     */
    private boolean idsMatch(String id1, String id2) {
        if (id1 == null || id2 == null
                || id1.equalsIgnoreCase("")
                || id2.equalsIgnoreCase("")) {
            return false;
        }
        return (id1.equals(id2));
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setVideoInfo(VideoInfo info) {
        // A null argument keeps the current selection unchanged.
        if (info == null) return;
        Logger.v(TAG, String.format("Setting video info to %s", info.getTitle()));
        videoInfo = info;
        videoStatus = new VideoStatus();
        videoStatus.mGUID = videoInfo.getGUID();
        adStatus = new AdStatus();
        statusFromPlayer = true;
        adPodActive = false;
        adPlaying = false;
        sanitizer = SanitizerFactory.create(videoInfo);
    }

    public void clearPendingSwitch(VideoInfo videoInfo, int seekTimeInMsec) {
        pendingVideoInfo = null;
        pendingSeekMs = 0;
    }

    public void updateVideoStatus(VideoStatus modifiedVideoStatus) {
        if (modifiedVideoStatus == null) return;

        if (videoInfo == null) {
            Logger.w(TAG, "Setting video status when video info is null!");
            return;
        }

        // A status that carries a GUID or LUID must match the video on at least one of them.
        // Example: a status with GUID b and the video's own LUID passes, while a status whose IDs
        // are both empty skips this check and goes straight to the sanitizer.
        if ((isNonEmpty(modifiedVideoStatus.mGUID) || isNonEmpty(modifiedVideoStatus.mLUID))
                && !(idsMatch(videoInfo.getGUID(), modifiedVideoStatus.mGUID)
                || idsMatch(videoInfo.getLUID(), modifiedVideoStatus.mLUID))) {
            Logger.w(TAG, "Neither GUIDs nor LUIDs match");
            Logger.w(TAG, "VideoInfo = " + videoInfo.toString());
            Logger.w(TAG, "VideoStatus = " + modifiedVideoStatus.toString());
            return;
        }

        // sanitizer is non-null here: a non-null videoInfo means setVideoInfo created it, and
        // resetVideo clears both together. The sanitizer may also change the status it is given.
        boolean hasAcceptedStatus = sanitizer.sanitize(
                modifiedVideoStatus, adPlaying, adPodActive);

        if (!hasAcceptedStatus) {
            Logger.w(TAG, "Dropped per sanitizer");
            return;
        }

        // Stores a copy with the video's own GUID, so a status matched only by LUID is still
        // tagged with the GUID.
        videoStatus = new VideoStatus(modifiedVideoStatus);
        videoStatus.mGUID = videoInfo.getGUID();
    }

    public VideoStatus getVideoStatus() {
        if (videoInfo == null) {
            return null;
        }
        return videoStatus;
    }

    public void setPendingVideo(VideoInfo videoInfo, int seekTimeInMsec) {
        Logger.v(TAG, String.format("Switching video info to %s @ %d",
                videoInfo.getTitle(), seekTimeInMsec));
        pendingVideoInfo = videoInfo;
        pendingSeekMs = seekTimeInMsec;
    }

    /**
     * Counts any state except INTERRUPTED and FINISHED, so paused and buffering videos count as
     * playing.
     */
    public boolean isPlaying() {
        if (videoInfo != null && videoStatus != null &&
                videoStatus.mPlaybackStatus != PlaybackStatus.INTERRUPTED
                && videoStatus.mPlaybackStatus != PlaybackStatus.FINISHED) {
            return true;
        }
        return false;
    }

    /**
     * True while a video is selected and has a status, which hello and olleh then carry.
     */
    public boolean hasActiveVideo() {
        return videoInfo != null && videoStatus != null;
    }

    public void reset() {
        resetVideo();
        resetPending();
    }

    /**
     * Clears everything about the current video but keeps a queued switch, which
     * clearSelectedVideo relies on.
     */
    public void resetVideo() {
        Logger.v(TAG, String.format("Resetting current video info"));
        videoInfo = null;
        videoStatus = null;
        adStatus = null;
        statusFromPlayer = false;
        adPodActive = false;
        adPlaying = false;
        sanitizer = null;
    }

    public void resetPending() {
        Logger.v(TAG, String.format("Resetting switch video info"));
        pendingVideoInfo = null;
        pendingSeekMs = 0;
    }
}
