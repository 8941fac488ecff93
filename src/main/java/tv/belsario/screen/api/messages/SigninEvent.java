package tv.belsario.screen.api.messages;

import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * 
 * SigninEvent VZB message class
 *
 */
public class SigninEvent {

	private static final String LOG_TAG = "VZBSDK::" + SigninEvent.class.getSimpleName();
	
	private String userId = null;
	private String userLogin = null;
	private String userFullName = null;
	private String accessToken = null;
	private String refreshToken = null;
	
	
	public SigninEvent() {

	}
	
	/**
	 * Populate this object from the "authInfo" object of a JSONObject
	 * 
	 * @param jsonObject - JSONObject to populate this object from
	 */
	public void fromJSON(JSONObject jsonObject) {
		if (jsonObject == null)
			return;
		
		// Everything is read from the nested "authInfo" object; top-level keys are ignored.
		JSONObject jsonObjUserAuthInfo = jsonObject.optJSONObject("authInfo");
		
		// With no "authInfo" object the fields are left as they were, null for a new object.
		if (jsonObjUserAuthInfo == null) {
			return;
		}
		
		try {
			// optString yields the empty string, not null, for a missing key, so after a
			// successful parse the getters never return null.
			userId = jsonObjUserAuthInfo.optString("userId");
			userLogin = jsonObjUserAuthInfo.optString("userLogin");
			userFullName = jsonObjUserAuthInfo.optString("userFullName");
			accessToken = jsonObjUserAuthInfo.optString("accessToken");
			refreshToken = jsonObjUserAuthInfo.optString("refreshToken");
		} catch (Exception e) {
			// The auth info holds tokens, so it is not written to the log
			Logger.w(LOG_TAG, "Failed to parse userAuthInfo json");
		}
	}

	/**
	 * @return accessToken
	 */
	public String getAccessToken() {
		return accessToken;
	}
		

	/**
	 * @return refreshToken
	 */
	public String getRefreshToken() {
		return refreshToken;
	}

	/**
	 * @return userFullName
	 */
	public String getUserFullName() {
		return userFullName;
	}

	/**
	 * @return userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @return userLogin
	 */
	public String getUserLogin() {
		return userLogin;
	}

	/**
	 * Dump this object as string
	 * 
	 * @return Dump this object as string 
	 */
	@Override
	public String toString() {
		// The access and refresh tokens are left out of this dump so they do not reach logs.
		return "SigninEvent [ id=" + userId + " login=" + userLogin + " fullname=" + userFullName + "]";		
	}
}
