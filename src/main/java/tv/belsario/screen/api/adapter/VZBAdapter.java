package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * The interface to all other technology and SDK specific understanding layers VZB (Belsario)
 * could need, across Video Playing, Playing Ads in the video etc.
 *
 *   It is also the actual system an app developer has to extend and implement. Typically, any app
 *   must implement the pause, play, seek methods and also setup a mechanism to push current
 *   playing video position and duration, to the VZB SDK.
 *
 * Implementation: Adapters form a chain; each default implementation logs the call and
 *   forwards it to the next adapter, if there is one.
 */

public class VZBAdapter extends VZBBaseAdapter {

    private static final String LOG_TAG = "VZBSDKPlayerAdapter";

    /**
     * The next adapter in the chain; null marks the last adapter.
     */
    protected VZBAdapter next = null;

    public VZBAdapter() {
        super();
    }

    public VZBAdapter(VZBAdapter adapter) {
        super();
        next = adapter;
    }

    public void ccOff() {
        // The last adapter in the chain has nothing to forward to, so the call ends here.
        if (next == null) {
            return;
        }
        Logger.v(LOG_TAG, "CC_OFF      | " + getClass().getName());
        next.ccOff();
    }

    public void ccOn() {
        if (next == null) {
            return;
        }
        Logger.v(LOG_TAG, "CC_ON       | " + getClass().getName());
        next.ccOn();
    }

    /**
     * AD IMPLEMENTATIONS
     */
    public AdStatus getAdStatus() {
        if (next == null) {
            // Null here means that no adapter in the chain supplies a value.
            return null;
        }
        Logger.v(LOG_TAG, "AD_STATUS    | " + getClass().getName());
        return next.getAdStatus();
    }

    public IAdStatusListener getAdStatusListener() {
        if (next == null) {
            return null;
        }
        return next.getAdStatusListener();
    }

    /**
     * Walks recursively to the end of the chain; a cycle made through setNext would recurse
     * without end.
     */
    public VZBAdapter getLast() {
        if (next == null) {
            return this;
        } else {
            return next.getLast();
        }
    }

    public VZBAdapter getNext() {
        return next;
    }

    /**
     * VIDEO IMPLEMENTATIONS
     */

    public VideoStatus getVideoStatus() {
        if (next == null) {
            return null;
        }
        Logger.v(LOG_TAG, "VIDEO_STATUS | " + getClass().getName());
        return next.getVideoStatus();
    }

    public IVideoStatusListener getVideoStatusListener() {
        if (next == null) {
            return null;
        }
        return next.getVideoStatusListener();
    }

    /**
     * VOLUME IMPLEMENTATIONS
     */
    public float getVolume() {
        if (next == null) {
            // -1 means no volume is known, the same as in the base class.
            return -1;
        }
        Logger.v(LOG_TAG, "GET_VOL      | " + getClass().getName());
        return next.getVolume();
    }

    public IVolumeStatusListener getVolumeStatusListener() {
        if (next == null) {
            return null;
        }
        return next.getVolumeStatusListener();
    }

    public void onEvent(CustomEvent customEvent) {
        if (next == null) {
            return;
        }
        Logger.v(LOG_TAG, "EVENT       | " + getClass().getName());
        next.onEvent(customEvent);
    }

    /**
     * VIDEO IMPLEMENTATION pause/play/seek
     */

    public void pause() {
        if (next == null) {
            return;
        }
        Logger.v(LOG_TAG, "PAUSE        | " + getClass().getName());
        next.pause();
    }

    public void play() {
        if (next == null) {
            return;
        }
        Logger.v(LOG_TAG, "PLAY         | " + getClass().getName());
        next.play();
    }

    public void seek(int seekPosition) {
        if (next == null) {
            return;
        }
        Logger.v(LOG_TAG, "SEEK         | " + getClass().getName());
        next.seek(seekPosition);
    }

    /**
     * LISTENERS for AD and VIDEO events
     */
    public void setAdStatusListener(IAdStatusListener listener) {
        // At the end of the chain the listener is not stored, although the base class would store
        // it.
        if (next == null) {
            return;
        }
        next.setAdStatusListener(listener);
    }

    public void setMute() {
        if (next == null) {
            return;
        }
        Logger.v(LOG_TAG, "SET_MUTE     | " + getClass().getName());
        next.setMute();
    }

    /**
     * Replaces the rest of the chain; passing null makes this adapter the last one.
     */
    public void setNext(VZBAdapter after) {
        next = after;
    }

    public void setVideoStatusListener(IVideoStatusListener listener) {
        if (next == null) {
            return;
        }
        next.setVideoStatusListener(listener);
    }

    public void setVolume(float volume) {
        if (next == null) {
            return;
        }
        Logger.v(LOG_TAG, "SET_VOL      | " + getClass().getName());
        next.setVolume(volume);
    }

    public void setVolumeStatusListener(IVolumeStatusListener listener) {
        if (next == null) {
            return;
        }
        next.setVolumeStatusListener(listener);
    }

    public void skipNext() {
        if (next == null) {
            return;
        }
        Logger.v(LOG_TAG, "SKIP_NEXT    | " + getClass().getName());
        next.skipNext();
    }

    public void skipPrev() {
        if (next == null) {
            return;
        }
        Logger.v(LOG_TAG, "SKIP_PREV    | " + getClass().getName());
        next.skipPrev();
    }

    @Deprecated
    public void stop() {
        if (next == null) {
            return;
        }
        Logger.v(LOG_TAG, "STOP         | " + getClass().getName());
        next.stop();
    }

    /**
     * Forwards the cookie unchanged; each adapter decides whether to use it.
     */
    public void stop(int cookie) {
        if (next == null) {
            return;
        }
        Logger.v(LOG_TAG, "STOP         | " + getClass().getName());
        next.stop(cookie);
    }

}
