/*
 * Holds a hello of the "video" namespace: the sender's id and type, a flag for a video in
 * progress, and the video status set through ISyncVideoStatus. The constructor fixes the namespace
 * and name. Subclasses such as OllehMessage keep every field and only replace mName after this
 * constructor has run.
 */
package tv.belsario.sync.message;

/**
 * The "hello" message: who the sender is ("hstatus") and, while a video is in progress, its status.
 */
public class HelloMessage extends SyncMessage implements ISyncVideoStatus {

	protected String mSenderID;
	protected String mSenderType;
	/**
	 * The setters do not check this flag, so the video status fields can be set while it is false.
	 */
	protected boolean mVideoInProgress;
	protected String mGUID;
	protected String mVideoStatus;
	protected long mVideoDuration;
	protected long mVideoPosition;
	protected int mVolumeLevel;
	protected SyncTextTrackStatus mClosedCaptions;
	/**
	 * A bare int passed through unchanged; no value is checked here.
	 */
	protected int mCapabilities;
	protected boolean mIsLive;

	/**
	 * The superclass constructor runs first, so a subclass that sets mName in its own constructor
	 * overrides the "hello" set here.
	 */
	public HelloMessage() {
		mNamespace = "video";
		mName = "hello";
	}

	public String getSenderID() {
		return mSenderID;
	}

	public void setSenderID(String senderID) {
		mSenderID = senderID;
	}

	public String getSenderType() {
		return mSenderType;
	}

	public void setSenderType(String senderType) {
		mSenderType = senderType;
	}

	public boolean isVideoInProgress() {
		return mVideoInProgress;
	}

	public void setVideoInProgress(boolean videoInProgress) {
		mVideoInProgress = videoInProgress;
	}

	/**
	 * Like the other status setters, this one only stores the value; the video status fields have
	 * no getters in this class.
	 */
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
}
