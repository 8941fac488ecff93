package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoStatus;

/**
 * The base of all technology and SDK specific understanding layers a belsario SDK
 * could need, across Video Playing, Playing Ads in the video etc.
 *
 *   It is also the actual system an app developer has to extend and implement. Typically, any app
 *   must implement the pause, play, seek methods and also setup a mechanism to push current
 *   playing video position and duration, to the belsario SDK.
 *
 *   All operations do nothing by default; the listeners are only stored.
 */

public class VZBBaseAdapter {

    /**
     * These members are inherited by every adapter, and VZBAdapter overrides them to forward down
     * the chain.
     */
    private static final String LOG_TAG = VZBBaseAdapter.class.getSimpleName();

    /**
     * Public fields, so they can also be set directly without going through the setters.
     */
    public IAdStatusListener mAdStatusListener = null;
    public IVideoStatusListener mVideoStatusListener = null;
    public IVolumeStatusListener mVolumeStatusListener = null;

    public void ccOff() {
        return;
    }

    public void ccOn() {
        return;
    }

    /**
     * AD IMPLEMENTATIONS
     */
    public AdStatus getAdStatus() {
        return null;
    }

    public IAdStatusListener getAdStatusListener() {
        return mAdStatusListener;
    }

    /**
     * VOLUME IMPLEMENTATIONS
     */
    public float getVolume() {
        // -1 signals that no volume is known.
        return -1;
    }

    public IVolumeStatusListener getVolumeStatusListener() {
        return mVolumeStatusListener;
    }

    /**
     * VIDEO IMPLEMENTATIONS
     */
    public VideoStatus getVideoStatus() {
        // Null signals that this adapter reports no status.
        return null;
    }

    public IVideoStatusListener getVideoStatusListener() {
        return mVideoStatusListener;
    }

    /**
     * CUSTOM EVENT IMPLEMENTATION
     */
    public void onEvent(CustomEvent customEvent) {
        return;
    }

    public void pause() {
        return;
    }

    public void play() {
        return;
    }

    public void seek(int seekPosition) {
        return;
    }

    public void setAdStatusListener(IAdStatusListener listener) {
        mAdStatusListener = listener;
    }

    public void setMute() {
        return;
    }

    public void setVideoStatusListener(IVideoStatusListener listener) {
        mVideoStatusListener = listener;
    }

    public void setVolume(float volume) {
        return;
    }

    public void setVolumeStatusListener(IVolumeStatusListener listener) {
        mVolumeStatusListener = listener;
    }

    public void skipNext() {
        return;
    }

    public void skipPrev() {
        return;
    }

    @Deprecated
    public void stop() {
        return;
    }

    public void stop(int cookie) {
        return;
    }

}
