/*
 * Declares paired accessors for the details of one video to sync: its GUID, stream and image URLs,
 * title, description, live flag, cuepoints, protocol and DRM settings, and two free-form JSON
 * objects; VideoInfoMessage implements it by keeping each value in a field of its own.
 */
package tv.belsario.sync.message;

import java.util.ArrayList;

import org.json.JSONObject;

public interface ISyncVideoInfo {
	
	public String getGUID();
	public void setGUID(String GUID);

	public String getVideoURL();
	public void setVideoURL(String videoURL);

	public String getTitle();
	public void setTitle(String title);

	public String getVideoDescription();
	public void setVideoDescription(String description);
		
	public String getImageURL();
	public void setImageURL(String imageURL);
	
	/**
	 * The boolean getter is isLive, while its setter is setIsLive.
	 */
	public boolean isLive();
	public void setIsLive(boolean isLive);
	
	public ArrayList<Long> getCuepoints();
	public void setCuepoints(ArrayList<Long> cuepoints);
	
	public JSONObject getCustomMetadata();
	public void setCustomMetadata(JSONObject customMetadata);
	
	public String getProtocolType();
	public void setProtocolType(String protocolType);
	
	public String getDrmType();
	public void setDrmType(String drmType);
	
	public String getDrmLicenseURL();
	public void setDrmLicenseURL(String drmLicenseURL);
	
	public String getDrmCustomData();
	public void setDrmCustomData(String drmCustomData);
	
	public JSONObject getCustomStreamInfo();
	public void setCustomStreamInfo(JSONObject customStreamInfo);

}
