package tv.belsario.sync.message;

/**
 * Video status ("vstatus") carried by hello, olleh and status messages.
 */
public interface ISyncVideoStatus {

	/**
	 * Implemented by HelloMessage, OllehMessage and VideoStatusMessage, so the same code can fill
	 * the status of any of them.
	 */
	public void setGUID(String GUID);

	public void setVideoStatus(String status);

	public void setVideoDuration(long duration);

	public void setVideoPosition(long position);

	public void setVolumeLevel(int volume);

	public void setClosedCaptions(SyncTextTrackStatus closedCaptions);

	public void setCapabilities(int capabilities);

	public void setIsLive(boolean isLive);
}
