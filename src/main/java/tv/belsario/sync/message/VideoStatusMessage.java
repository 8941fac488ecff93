/*
 * Holds a "status" message of the "video" namespace. It carries the same video status fields as a
 * hello, plus an ad block that the sender marks with mHasAd. Every field is set through
 * ISyncVideoStatus or ISyncAdStatus. Only the GUID, the video status, the duration, the position
 * and the ad flag can be read back through getters.
 */
package tv.belsario.sync.message;

/**
 * The "status" message: the video status and, when an ad plays, the ad status.
 */
public class VideoStatusMessage extends SyncMessage implements ISyncVideoStatus, ISyncAdStatus {

	protected String mGUID;
	protected String mVideoStatus;
	protected long mVideoDuration;
	protected long mVideoPosition;
	protected int mVolumeLevel;
	protected SyncTextTrackStatus mClosedCaptions;
	protected int mCapabilities;
	protected boolean mIsLive;
	/**
	 * Only a marker: the ad setters store their values whether or not it is true.
	 */
	protected boolean mHasAd;
	protected String mAdID;
	protected String mAdStatus;
	protected long mAdDuration;
	protected long mAdPosition;
	/**
	 * An int taken as given, with no range check here.
	 */
	protected int mAdQuartile;

	public VideoStatusMessage() {
		mNamespace = "video";
		mName = "status";
	}

	public String getGUID() {
		return mGUID;
	}

	public String getVideoStatus() {
		return mVideoStatus;
	}

	public long getVideoDuration() {
		return mVideoDuration;
	}

	public long getVideoPosition() {
		return mVideoPosition;
	}

	/**
	 * Reports the flag alone, so ad fields can hold values while this returns false.
	 */
	public boolean hasAd() {
		return mHasAd;
	}

	public void setHasAd(boolean hasAd) {
		mHasAd = hasAd;
	}

	@Override
	public void setGUID(String GUID) {
		mGUID = GUID;
	}

	@Override
	public void setVideoStatus(String status) {
		mVideoStatus = status;
	}

	@Override
	public void setVideoDuration(long duration) {
		mVideoDuration = duration;
	}

	@Override
	public void setVideoPosition(long position) {
		mVideoPosition = position;
	}

	@Override
	public void setVolumeLevel(int volume) {
		mVolumeLevel = volume;
	}

	@Override
	public void setClosedCaptions(SyncTextTrackStatus closedCaptions) {
		mClosedCaptions = closedCaptions;
	}

	@Override
	public void setCapabilities(int capabilities) {
		mCapabilities = capabilities;
	}

	@Override
	public void setIsLive(boolean isLive) {
		mIsLive = isLive;
	}

	/**
	 * This and the other ad setters have no matching getters in this class.
	 */
	@Override
	public void setAdID(String adID) {
		mAdID = adID;
	}

	@Override
	public void setAdStatus(String status) {
		mAdStatus = status;
	}

	@Override
	public void setAdDuration(long duration) {
		mAdDuration = duration;
	}

	@Override
	public void setAdPosition(long position) {
		mAdPosition = position;
	}

	@Override
	public void setAdQuartile(int quartile) {
		mAdQuartile = quartile;
	}
}
