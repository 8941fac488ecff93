/*
 * PretendPlayer works out its playback position from the clock instead of from real decoding.
 * positionMs holds the position at the instant playingSince; while the state is PLAYING, the
 * reported position is that value plus the time elapsed since. pause and stop(int) fold the
 * elapsed time into positionMs before they change the state, and play and seek restart the clock.
 * The position fields are read and written under the instance lock. getVideoStatus prints only
 * when the state differs from the one it last printed, and stop(int) also takes the active adapter
 * out of the SDK.
 */
package example;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.BelsarioPlayerAdapter;
import tv.belsario.screen.api.adapter.IAdStatusListener;
import tv.belsario.screen.api.adapter.IVideoStatusListener;
import tv.belsario.screen.api.adapter.IVolumeStatusListener;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;

/**
 * The embedding app's player adapter: plays a pretend video (its position advances with the
 * clock while playing) and prints every call that the SDK makes on it. Status polls are printed
 * when the state they report changes.
 */
class PretendPlayer extends BelsarioPlayerAdapter {

    /**
     * That is 600000 ms. It is reported as the duration whatever the position, and the position is
     * not capped at it.
     */
    static final int DURATION_MS = 10 * 60 * 1000;

    private final VideoInfo video;
    /**
     * The player starts as PLAYING with the clock set at construction, so the position advances
     * from startMs straight away.
     */
    private PlaybackStatus state = PlaybackStatus.PLAYING;
    private int positionMs;
    private long playingSince = System.currentTimeMillis();
    private float volume = 0.5f;
    private boolean muted;
    /**
     * This starts as null, so the first status poll always prints.
     */
    private PlaybackStatus lastReported;

    PretendPlayer(VideoInfo video, int startMs) {
        this.video = video;
        this.positionMs = startMs;
        ScreenExample.print("player", "plays " + video.getGUID() + " from " + startMs + " ms");
    }

    /**
     * For example, if the position is 5000 and play() runs at time t, then at t+2500 this returns
     * 7500. While paused it returns positionMs unchanged.
     */
    private synchronized int position() {
        return state == PlaybackStatus.PLAYING
                ? positionMs + (int) (System.currentTimeMillis() - playingSince) : positionMs;
    }

    @Override
    public synchronized VideoStatus getVideoStatus() {
        VideoStatus status = new VideoStatus();
        status.mGUID = video.getGUID();
        status.mPlaybackStatus = state;
        status.mDuration = DURATION_MS;
        status.mPosition = position();
        // This compares only the state, so a poll where only the position moved prints nothing.
        if (state != lastReported) {
            lastReported = state;
            ScreenExample.print("player", "getVideoStatus() -> " + state + " po=" + status.mPosition);
        }
        return status;
    }

    @Override
    public synchronized void pause() {
        ScreenExample.print("player", "pause()");
        // The position is folded in before the state changes, because position() reads the state;
        // in the other order the elapsed play time would be lost.
        positionMs = position();
        state = PlaybackStatus.PAUSED_BY_USER;
    }

    @Override
    public synchronized void play() {
        ScreenExample.print("player", "play()");
        playingSince = System.currentTimeMillis();
        state = PlaybackStatus.PLAYING;
    }

    @Override
    public synchronized void seek(int seekPosition) {
        ScreenExample.print("player", "seek(" + seekPosition + ")");
        // The target is taken exactly as given. The clock restarts so that playing continues from
        // the target, and a paused player stays at it.
        positionMs = seekPosition;
        playingSince = System.currentTimeMillis();
    }

    @Override
    public float getVolume() {
        ScreenExample.print("player", "getVolume() -> " + volume);
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        ScreenExample.print("player", "setVolume(" + volume + ")");
        // The value is stored as given and reported back by getVolume.
        this.volume = volume;
    }

    @Override
    public void setMute() {
        // Each call flips the flag, so two calls in a row leave the player unmuted.
        muted = !muted;
        ScreenExample.print("player", "setMute() -> muted=" + muted);
    }

    @Override
    public void onEvent(CustomEvent customEvent) {
        ScreenExample.print("player", "onEvent(" + customEvent.getEventType() + ")");
    }

    @Override
    @Deprecated
    public void stop() {
        ScreenExample.print("player", "stop()");
    }

    /** The player closes, and the app takes its adapter out of the SDK as it leaves. */
    @Override
    public void stop(int cookie) {
        ScreenExample.print("player", "stop(" + cookie + ")");
        synchronized (this) {
            // The position is frozen the same way pause does it, so later polls report INTERRUPTED
            // at the position where the video stopped.
            positionMs = position();
            state = PlaybackStatus.INTERRUPTED;
        }
        Belsario.getInstance().removeActiveAdapter();
    }

    @Override
    public void setVideoStatusListener(IVideoStatusListener listener) {
        ScreenExample.print("player", "setVideoStatusListener(" + (listener != null ? "SDK" : "null") + ")");
        // The listener is passed on to the base class, which keeps it; this override only logs it.
        super.setVideoStatusListener(listener);
    }

    @Override
    public void setAdStatusListener(IAdStatusListener listener) {
        ScreenExample.print("player", "setAdStatusListener(" + (listener != null ? "SDK" : "null") + ")");
        super.setAdStatusListener(listener);
    }

    @Override
    public void setVolumeStatusListener(IVolumeStatusListener listener) {
        ScreenExample.print("player", "setVolumeStatusListener(" + (listener != null ? "SDK" : "null") + ")");
        super.setVolumeStatusListener(listener);
    }
}
