package tv.belsario.screen.api.messages;

import android.os.Parcel;
import android.os.Parcelable;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * VideoInfo VZB message class 
 * 
 */
public class VideoInfo implements Parcelable {
 
	public static final Parcelable.Creator<VideoInfo> CREATOR = new VideoInfoCreator();

	private String guid = "";
	private String luid = "";
	private String title = "";
	private String description = "";
	private boolean live = false;
	private String imageURL = "";
	private JSONObject customMetadata = new JSONObject();
	private String videoURL = "";
	private JSONObject customStreamInfo = new JSONObject();
	private String protocolType = "";
	private String drmType = "";
	private String drmLicenseURL = "";
	private String drmCustomData = "";

	public VideoInfo() {
	}
	
	public VideoInfo(String _guid) {
		this();
		guid = _guid;
	}

	public VideoInfo(String _guid, boolean _live) {
		this(_guid);
		live = _live;
	}

	public VideoInfo(String _guid, String _videoURL, boolean _live) {
		this(_guid, _live);
		videoURL = _videoURL;
	}
	
	public VideoInfo(String _guid, String _title, String _videoURL, boolean _live) {
		this(_guid, _live);
		title = _title;
		videoURL = _videoURL;
	}
	
	
	/**
	 * Reads must match writeToParcel field for field in the same order; any change to one needs
	 * the same change to the other or every later field shifts.
	 */
	VideoInfo(Parcel in) {
		guid = in.readString();
		luid = in.readString();
		title = in.readString();
		description = in.readString();
		// The live flag travels as one byte, 1 for true and 0 for false.
		live = in.readByte() != 0;
		imageURL = in.readString();
		try {
			// If the stored text does not parse, the field falls back to an empty object instead
			// of failing the whole unparcel.
			customMetadata = new JSONObject(in.readString());
		} catch (JSONException e) {
			customMetadata = new JSONObject();
		}
		videoURL = in.readString();
		try {
			customStreamInfo = new JSONObject(in.readString());			
		} catch (JSONException e) {
			customStreamInfo = new JSONObject();
		}
		protocolType = in.readString();
		drmType = in.readString();
		drmLicenseURL= in.readString();
		drmCustomData= in.readString();
	}
	
	/**
	 * The two JSONObject fields are shared with the copy, not duplicated, so changes to them show
	 * through both objects.
	 */
	public VideoInfo copy() {
		VideoInfo clone = new VideoInfo();
		clone.setGUID(guid);
		clone.setLUID(luid);
		clone.setTitle(title);
		clone.setDescription(description);
		clone.setLive(live);
		clone.setImageURL(imageURL);
		clone.setCustomMetadata(customMetadata);
		clone.setVideoURL(videoURL);
		clone.setCustomStreamInfo(customStreamInfo);
		clone.setProtocolType(protocolType);
		clone.setDrmType(drmType);
		clone.setDrmLicenseURL(drmLicenseURL);
		clone.setDrmCustomData(drmCustomData);
		return clone;
	}
	
	@Override
	public int describeContents() {
	    return 0;
	}
	
	/**
     * Equality is determined by GUIDs being the same
     * 
	 * @param o - The other object to compare
	 * @return true if o is a VideoInfo with the same guid
	 */
	@Override
	public boolean equals(Object o) {
		// Only guid is compared; two objects with different titles or URLs but the same guid are
		// equal. A null guid throws here.
		if (o instanceof VideoInfo) {
			return guid.equals(((VideoInfo)o).getGUID());
		}
		return false;
	}

	/**
	 * Hashes the guid alone, as equals compares it alone.
	 */
	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(guid);
	}

    /**
	 * @return customMetadata
	 */
	public JSONObject getCustomMetadata() {
		return customMetadata;
	}
    
	/**
	 * @return customStreamInfo
	 */
	public JSONObject getCustomStreamInfo() {
		return customStreamInfo;
	}
	
	/**
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

    /**
	 * @return drmCustomData
	 */
	public String getDrmCustomData() {
		return drmCustomData;
	}

    /**
	 * @return drmLicenseURL
	 */
	public String getDrmLicenseURL() {
		return drmLicenseURL;
	}

	public String getDrmType() {
		return drmType;
	}

    /**
	 * @return guid
	 */
	public String getGUID() {
		return guid;
	}

	/**
	 * @return imageURL
	 */
	public String getImageURL() {
		return imageURL;
	}

	/**
	 * @return luid
	 */
	public String getLUID() {
		return luid;
	}

    /**
	 * @return protocolType
	 */
	public String getProtocolType() {
		return protocolType;
	}

    /**
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

    /**
	 * @return videoURL
	 */
	public String getVideoURL() {
		return videoURL;
	}
	
	/**
	 * @return live
	 */
	public boolean isLive() {
		return live;
	}

    /**
	 * Set private member customMetadata
	 * 
	 * @param customMetadataIn - Value to set
	 */
	public void setCustomMetadata(JSONObject customMetadataIn) {
		customMetadata = customMetadataIn;
	}
    
	/**
	 * Set private member customStreamInfo
	 * 
	 * @param customStreamInfoIn - Value to set
	 */
	public void setCustomStreamInfo(JSONObject customStreamInfoIn) {
		customStreamInfo = customStreamInfoIn;
	}

    /**
	 * Set private member description
	 * 
	 * @param descriptionIn - Value to set
	 */
	public void setDescription(String descriptionIn) {
		description = descriptionIn;
	}

    /**
	 * Set private member drmCustomData
	 * 
	 * @param drmCustomDataIn - Value to set
	 */
	public void setDrmCustomData(String drmCustomDataIn) {
		drmCustomData = drmCustomDataIn;
	}

    /**
	 * Set private member drmLicenseURL
	 * 
	 * @param drmLicenseURLIn - Value to set
	 */
	public void setDrmLicenseURL(String drmLicenseURLIn) {
		drmLicenseURL = drmLicenseURLIn;
	}

	public void setDrmType(String drmTypeIn) {
		drmType = drmTypeIn;
	}

    /**
	 * Set private member guid
	 * 
	 * @param guidIn - Value to set
	 */
	public void setGUID(String guidIn) {
		guid = guidIn;
	}

    /**
	 * Set private member imageURL
	 * 
	 * @param imageURLIn - Value to set
	 */
	public void setImageURL(String imageURLIn) {
		imageURL = imageURLIn;
	}

    /**
     * Set private member luid
     * 
     * @param localUIDIn - Value to set
     */
	public void setLUID(String localUIDIn) {
		luid = localUIDIn;
	}

	/**
	 * Set private member live
	 * 
	 * @param liveIn - Value to set
	 */
	public void setLive(boolean liveIn) {
		live = liveIn;
	}

    /**
	 * Set private member protocolType
	 * 
	 * @param protocolTypeIn - Value to set
	 */
	public void setProtocolType(String protocolTypeIn) {
		protocolType = protocolTypeIn;
	}

    /**
	 * Set private member title
	 * 
	 * @param titleIn - Value to set
	 */
	public void setTitle(String titleIn) {
		title = titleIn;
	}

    /**
	 * Set private member videoURL
	 * 
	 * @param videoURLIn - Value to set
	 */
	public void setVideoURL(String videoURLIn) {
		videoURL = videoURLIn;
	}
	
	@Override
	public String toString() {
		// The description is cut to its first 20 characters, so a 50-character description shows
		// only 20; a null description throws.
		return "\n\n\tGUID             = " + guid +
			   "\n\tLUID            = " + luid +
			   "\n\tTitle            = " + title +
			   "\n\tDescription      = " + 
			   description.substring(0, Math.min(20, description.length())) +
			   "\n\tLive             = " + live +
			   "\n\tImage URL        = " + imageURL +
			   "\n\tCustomMetadata   = " + 
			   customMetadata.toString() +
			   "\n\tVideo URL        = " + videoURL +
			   "\n\tCustomStreamInfo = " +
			   customStreamInfo.toString() +
			   "\n\tProtocol type    = " + protocolType +
			   "\n\tDRM type         = " + drmType +
			   "\n\tDRM License URL  = " + drmLicenseURL +
			   "\n\tDRM custom data  = " + drmCustomData;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(guid);
		dest.writeString(luid);
		dest.writeString(title);
		dest.writeString(description);
		// Written as one byte so the Parcel constructor can read it back with readByte.
		dest.writeByte((byte)(live ? 1 : 0));
		dest.writeString(imageURL);
		// JSON fields travel as strings and are parsed again on read.
		dest.writeString(customMetadata.toString());
		dest.writeString(videoURL);
		dest.writeString(customStreamInfo.toString());
		dest.writeString(protocolType);
		dest.writeString(drmType);
		dest.writeString(drmLicenseURL);
		dest.writeString(drmCustomData);
	}
}
