package tv.belsario.sync.message;

/**
 * The "olleh" message (a goodbye): a hello under the reversed name.
 */
public class OllehMessage extends HelloMessage {

	/**
	 * The super constructor runs first, so the namespace stays "video" and only the name changes.
	 */
	public OllehMessage() {
		mName = "olleh";
	}
}
