package tv.belsario.sync.message;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.BelsarioError;

/**
 * The "test_get_video_info" message of the sender test channel: the video info, and an error when
 * the test failed.
 */
public class SenderTestGetVideoInfoMessage extends VideoInfoMessage {

	public BelsarioError error;

	public SenderTestGetVideoInfoMessage() {
		mName = "test_get_video_info";
	}

	/**
	 * error must be set before this is called; a null error throws NullPointerException.
	 */
	public JSONObject encodeError() throws JSONException {
		JSONObject rtn = new JSONObject();
		rtn.put("code", error.getError());
		rtn.put("message", error.getMessage());
		return rtn;
	}
}
