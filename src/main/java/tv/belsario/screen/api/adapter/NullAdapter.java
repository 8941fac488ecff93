/*
 * Playback, caption, volume, seek, skip, stop and custom-event calls all do nothing here. Status
 * queries return fixed values: null for ad and video status, and -1.0f for volume. Only the three
 * listener setters have an effect: each stores its listener in a field inherited from the parent
 * class, and the matching getter returns it unchanged.
 */
package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoStatus;

/**
 *
 * A Control API adapter that does nothing 
 *
 */
public class NullAdapter extends VZBAdapter {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = NullAdapter.class.getSimpleName();
	
	@Override
	public void ccOff() { 
	}

	@Override
	public void ccOn() { 
	}

	@Override
	public AdStatus getAdStatus() { 
		// Callers receive null rather than a status object, so they must check for null before
		// reading any field.
		return null; 
	}
	
	@Override
	public IAdStatusListener getAdStatusListener() { 
		return mAdStatusListener;
	}
	@Override
	public VideoStatus getVideoStatus() { 
		return null;
	}
	
	@Override
	public IVideoStatusListener getVideoStatusListener() { 
		return mVideoStatusListener; 
	}

	@Override
	public float getVolume() { 
		// The same -1.0f comes back whatever was passed to setVolume, because setVolume keeps
		// nothing.
		return -1.0f;
	}

	@Override
	public IVolumeStatusListener getVolumeStatusListener() { 
		return mVolumeStatusListener; 
	}

	@Override
	public void onEvent(CustomEvent customEvent) {
	}

	@Override
	public void pause() { 
	}

	@Override
	public void play() {
	}

	@Override
	public void seek(int position) { 
	}

	@Override
	public void setAdStatusListener(IAdStatusListener adStatusListener) { 
		// The listener is only kept for getAdStatusListener; nothing in this class ever calls it.
		mAdStatusListener = adStatusListener;
	}

	@Override
	public void setMute() {
	}

	@Override
	public void setVideoStatusListener(IVideoStatusListener videoStatusListener) { 
		mVideoStatusListener = videoStatusListener;
	}

	@Override
	public void setVolume(float value) { 
	}

	@Override
	public void setVolumeStatusListener(IVolumeStatusListener volumeStatusListener) { 
		mVolumeStatusListener = volumeStatusListener;
	}

	@Override
	public void skipNext() { 
	}

	@Override
	public void skipPrev() { 
	}

	/**
	 * Stop the current video
	 * 
     * @deprecated Does not carry the reason for stop
     * @see #stop(int)
	 */
	@Override
	@Deprecated
	public void stop() { 
	}

	
	/**
	 * The status code is ignored here, just as in the deprecated stop().
	 */
	@Override
	public void stop(int status) {
	}
}
