package tv.belsario.screen.api.messages;

/**
 * 
 * AdStatus VZB message class
 *
 */
public class AdStatus extends VideoStatus {

	/**
	 * In-video ad's quartile
	 * 
	 */
	public int mQuartile = -1;
	
	public AdStatus() {
		super();
	}

	@Override
	public String toString() {
		// GUID and LUID are left out of this dump, unlike VideoStatus.toString, and mQuartile is
		// not shown either.
		return "[Status="+mPlaybackStatus.toString() +" du=" + mDuration + " po=" + mPosition + "]";
	}	
};
