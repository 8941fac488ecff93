/*
 * Carries a video's details as a sync message in the "video" namespace with type "req", keeping
 * one protected field per ISyncVideoInfo property. Each getter returns its field and each setter
 * overwrites it without checks, so a message is built by constructing it and then calling setters.
 */
package tv.belsario.sync.message;

import java.util.ArrayList;

import org.json.JSONObject;

public class VideoInfoMessage extends SyncMessage implements ISyncVideoInfo{

    /**
     * The GUID defaults to "?" rather than an empty string, like the placeholders in
     * SyncMessageHeader.
     */
    protected String mVideoGUID;
    protected String mVideoTitle;
    protected String mVideoImageURL;
    protected String mVideoDescription;
    protected String mVideoURL;
    protected boolean mIsLive;
    /**
     * Cuepoints are held as boxed Long values in the list's own order.
     */
    protected ArrayList<Long>  mCuepoints;
    protected JSONObject mCustomMetadata;
    protected String mProtocolType;
    protected String mDRMType;
    protected String mDRMLicenseURL;
    protected String mDRMCustomData;
    protected JSONObject mCustomStreamInfo;
	
	/**
	 * mNamespace and mType come from SyncMessage; every field here gets a non-null default, so a
	 * getter returns null only after a setter has stored null.
	 */
	public VideoInfoMessage(){
		mNamespace = "video";
		mType = "req";
		mVideoGUID = "?";
		mVideoTitle = "";
		mVideoImageURL = "";
		mVideoDescription = "";
		mVideoURL = "";
		mIsLive = false;
		// Each instance gets its own list and JSON objects, so two messages never share their
		// defaults.
		mCuepoints = new ArrayList<Long>();
		mCustomMetadata = new JSONObject();
		mProtocolType = "";
		mDRMType = "";
		mDRMLicenseURL = "";
		mDRMCustomData = "";
		mCustomStreamInfo = new JSONObject();
	}

	@Override
	public String getGUID() {
		return mVideoGUID;
	}
	@Override
	public void setGUID(String videoGUID) {
		this.mVideoGUID = videoGUID;
	}
	@Override
	public String getVideoURL() {
    	return mVideoURL;
	}
	@Override
    public void setVideoURL(String videoURL) {
		this.mVideoURL = videoURL;
	}
	@Override
    public String getTitle() {
    	return mVideoTitle;
	}
	@Override
	public void setTitle(String videoTitle) {
		this.mVideoTitle = videoTitle;
	}
	@Override
	public String getVideoDescription() {
    	return mVideoDescription;
	}
	@Override
	public void setVideoDescription(String videoDescription) {
		this.mVideoDescription = videoDescription;
	}
	@Override
	public String getImageURL() {
    	return mVideoImageURL;
	}
	@Override
    public void setImageURL(String videoImageURL) {
		this.mVideoImageURL = videoImageURL;
	}
	@Override
	public boolean isLive() {
		return mIsLive;
	}
	@Override
	public void setIsLive(boolean isLive) {
		mIsLive = isLive;
	}
	@Override
	public ArrayList<Long> getCuepoints() {
		// Returns the stored list itself, so changes made by the caller change this message.
		return mCuepoints;
	}
	@Override
	public void setCuepoints(ArrayList<Long> cuepoints) {
		// Keeps the given reference as it is, null included; the JSON setters do the same.
		this.mCuepoints = cuepoints;
	}
	@Override
	public JSONObject getCustomMetadata() {
		return mCustomMetadata;
	}
	@Override
	public void setCustomMetadata(JSONObject customMetadata) {
		this.mCustomMetadata = customMetadata;
	}
	@Override
	public String getProtocolType() {
		return mProtocolType;
	}
	@Override
	public void setProtocolType(String protocolType) {
		this.mProtocolType = protocolType;
	}
	@Override
	public String getDrmType() {
		return mDRMType;
	}
	@Override
	public void setDrmType(String drmType) {
		this.mDRMType = drmType;
	}
	@Override
	public String getDrmLicenseURL() {
		return mDRMLicenseURL;
	}
	@Override
	public void setDrmLicenseURL(String drmLicenseURL) {
		this.mDRMLicenseURL = drmLicenseURL;
	}
	@Override
	public String getDrmCustomData() {
		return mDRMCustomData;
	}
	@Override
	public void setDrmCustomData(String drmCustomData) {
		this.mDRMCustomData = drmCustomData;
	}
	@Override
	public JSONObject getCustomStreamInfo() {
		// Returns the stored object, so keys put into it by the caller land in this message.
		return mCustomStreamInfo;
	}
	@Override
	public void setCustomStreamInfo(JSONObject customStreamInfo) {
		this.mCustomStreamInfo = customStreamInfo;
	}

}
