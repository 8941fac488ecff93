/*
 * Timer task that follows the playback of one video and turns it into view metrics. The player
 * pushes status through setVideoStatus. Each run adds the wall-clock time spent PLAYING to
 * watchedMs, reports a view start the first time it sees playing, and reports progress each time
 * watchedMs passes a new whole minute. Every event is keyed by a per-instance session id, which
 * MetricsHelper uses as the distinct id.
 */
package tv.belsario.screen.metrics;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimerTask;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class PlaybackMonitor extends TimerTask {

    public static final int MILLIS_PER_MINUTE = 60000;

    private VideoInfo videoInfo;
    /**
     * Written by setVideoStatus and read on the Timer thread, so volatile makes the newest status
     * visible to run.
     */
    private volatile VideoStatus videoStatus;
    private String sessionId;
    private long startTime;
    private long playedMs;
    private long watchedMs;
    private long lastRunTime;
    private boolean startReported;

    /**
     * The highest whole minute already reported, so each minute is logged at most once.
     */
    private long reportedMinutes;
    private long playedMinutes; // playback position in minutes

    public PlaybackMonitor(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        // Builds "timestamp:deviceId:guid". videoInfo must be assigned first because getVideoGuid
        // reads it, and with no GUID the last part is "UNKNOWN".
        sessionId = String.format("%s:%s:%s", String.valueOf(Calendar.getInstance().getTimeInMillis()), IDUtils.getMyDeviceID(), this.getVideoGuid());
    }

    private void reportStart() {
        if (startReported) {
            return;
        }

        startReported = true;
        MetricsHelper.trackScreenTVViewStart(sessionId, getVideoGuid(), getVideoTitle(), getDurationMs(), isLive());
    }

    private void reportMinuteProgress() {
        // With long division, watchedMs of 125000 gives 2. If reportedMinutes is 1, the method
        // logs with minute 2, and later runs skip until watchedMs reaches 180000.
        if ((long) Math.floor(watchedMs / MILLIS_PER_MINUTE) > reportedMinutes) {
            reportedMinutes = (long) Math.floor(watchedMs / MILLIS_PER_MINUTE);
            MetricsHelper.trackScreenTVViewDuration(sessionId, getVideoGuid(), getVideoTitle(), isLive(), playedMs, playedMinutes, videoStatus.mDuration, watchedMs, reportedMinutes);
        }
    }

    public void trackAdView(String adId, long adDuration) {
        if (adId == null || TextUtils.isEmpty(adId)) {
            adId = "UNKNOWN";
        }
        MetricsHelper.trackScreenAdView(sessionId, getVideoGuid(), getVideoTitle(), getPositionMs(), getDurationMs(), isLive(), adId, adDuration);
    }

    private long getPositionMs() {
        return videoStatus != null ? videoStatus.mPosition : 0l;
    }

    private long getDurationMs() {
        return videoStatus != null ? videoStatus.mDuration : 0l;
    }

    private String getVideoGuid() {
        return videoInfo != null && !TextUtils.isEmpty(videoInfo.getGUID()) ? videoInfo.getGUID() : "UNKNOWN";
    }

    private String getVideoTitle() {
        return videoInfo != null && !TextUtils.isEmpty(videoInfo.getTitle()) ? videoInfo.getTitle() : "UNKNOWN";
    }

    private boolean isLive() {
        return videoInfo != null ? videoInfo.isLive() : false;
    }

    @Override
    public void run() {
        Logger.v("c", "Playback monitor running");
        if (videoInfo != null && videoStatus != null) {

            if (startTime == 0) {
                startTime = Calendar.getInstance().getTimeInMillis();
            }

            if (PlaybackStatus.PLAYING == videoStatus.mPlaybackStatus) {
                reportStart();
                // On the first PLAYING run lastRunTime is 0, so nothing is added until a second
                // run gives a real interval.
                watchedMs += lastRunTime > 0 ? Calendar.getInstance().getTimeInMillis() - lastRunTime : 0;
            }
            // Updated even when not playing, so a run that is playing only counts the time since
            // the previous run, not the paused stretch before it.
            lastRunTime = Calendar.getInstance().getTimeInMillis();

            // Live streams use time watched, and other videos use the position the player reports.
            playedMs = videoInfo.isLive() ? watchedMs : videoStatus.mPosition;
            playedMinutes = (long) Math.floor(playedMs / MILLIS_PER_MINUTE);

            reportMinuteProgress();
        }
    }

    public void setVideoStatus(VideoStatus videoStatus) {
        this.videoStatus = videoStatus;
    }
}
