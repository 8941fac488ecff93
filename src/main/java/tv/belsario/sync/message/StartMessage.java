package tv.belsario.sync.message;

/**
 * The "start_video" request: the video info to play; its param is the start position.
 */
public class StartMessage extends VideoInfoMessage {

	/**
	 * Only the name is set here; everything else comes from VideoInfoMessage.
	 */
	public StartMessage() {
		mName = "start_video";
	}
}
