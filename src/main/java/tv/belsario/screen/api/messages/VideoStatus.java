package tv.belsario.screen.api.messages;

/**
 * 
 * VideoStatus VZB message class
 *
 */
public class VideoStatus {
	
	/* Playback status of the video */
	public PlaybackStatus mPlaybackStatus = PlaybackStatus.UNKNOWN;
	/* Duration of the video */
	public int mDuration = -1;
	/* Current or ending position of playback */
	public int mPosition = -1;
	/* GUID of the video */
	public String mGUID = "";
	/* A screen app specific identifier for the video */
	public String mLUID = "";
	
	public VideoStatus() {
	}

	/**
	 * Strings and the status value are shared, not copied; other must not be null.
	 */
	public VideoStatus(VideoStatus other) {
		mPlaybackStatus = other.mPlaybackStatus;
		mDuration = other.mDuration;
		mPosition = other.mPosition;
		mGUID = other.mGUID;
		mLUID = other.mLUID;
	}
	
	public void copyFrom(VideoStatus other) {
		// Only this object's lock is held; other is read without locking it, so its fields may
		// change mid-copy.
		synchronized(this) {
			mPlaybackStatus = other.mPlaybackStatus;
			mDuration = other.mDuration;
			mPosition = other.mPosition;
			mGUID = other.mGUID;
			mLUID = other.mLUID;
		}
	}
	
	@Override
	public String toString() {
		return "VideoStatus [ GUID=" + mGUID + " LUID=" + mLUID + " Status=" + mPlaybackStatus.toString() + " du=" + mDuration + " po=" + mPosition + "]";
	}
	
};
