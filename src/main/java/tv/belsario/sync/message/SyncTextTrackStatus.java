package tv.belsario.sync.message;

import org.json.JSONObject;

/**
 * Text track state ("tr" in "vstatus"); a null object leaves every field unset.
 */
public class SyncTextTrackStatus {

	public String languageCode;
	public String screenTrackId;
	public Object availableTextTracks;
	public Object currentTextTrack;

	public SyncTextTrackStatus(JSONObject track) {
		if (track != null) {
			// A missing key gives null rather than "".
			languageCode = track.optString("languageCode", null);
			screenTrackId = track.optString("screenTrackId", null);
			// opt keeps the raw JSON value, a JSONArray, JSONObject or plain value, without
			// converting it.
			availableTextTracks = track.opt("availableTextTracks");
			currentTextTrack = track.opt("currentTextTrack");
		}
	}
}
