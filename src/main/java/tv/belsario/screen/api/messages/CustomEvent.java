package tv.belsario.screen.api.messages;


import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * 
 * CustomEvent VZB message class
 *
 */
public class CustomEvent {

	private static final String LOG_TAG = CustomEvent.class.getSimpleName();
	
	private String mEventType = null;
	private JSONObject mEventData = null;

	/**
	 * Zero-argument constructor
	 */
	public CustomEvent() {
	}

	/**
	 * Populate this object with values from JSONObject 
	 *  
	 * @param jsonObject - JSONObject to populate this object from
	 */
	public void fromJSON(JSONObject jsonObject) {
		if (jsonObject == null) {
			return;
		}
		
		try {
			// A null fallback, not the empty string, so a missing "type" stays distinguishable
			// from an empty one.
			mEventType = jsonObject.optString("type", null);
			// Null when "data" is absent or is not a JSON object.
			mEventData = jsonObject.optJSONObject("data");
		} catch (Exception e) {
			// Fields set before a failure keep their new values; earlier values are not restored.
			Logger.w(LOG_TAG, "Failed to parse JSONObject=" + jsonObject.toString());
		}
	}
	
	/**
	 * @return The event data that was sent with this event
	 */
	public JSONObject getEventData() {
		return mEventData;
	}

	/**
     * @return The type of this event
	 */
	public String getEventType() {
		return mEventType;
	}

	/**
	 * Dump this object as string
	 * 
	 * @return Dump this object as string 
	 */
	@Override
	public String toString() {
		// The null check matters because mEventData is null until fromJSON finds a "data" object.
		return "CustomEvent [ type=" + mEventType + " " +
			   "data=" + (mEventData == null ? "null" : mEventData.toString()) + "]";
	}
}
