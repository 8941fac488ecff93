package tv.belsario.screen.api.messages;

/**
 * Playback state of a video or an ad; the constant names are the status values sent on the sync
 * channel.
 */
public enum PlaybackStatus {
	/**
	 * Renaming a constant changes the status value sent on the sync channel.
	 */
	UNKNOWN,
	LOADING,
	BUFFERING,
	PLAYING,
	PAUSED_BY_USER,
	PAUSED_BY_AD,
	PAUSED_BY_UNKNOWN,
	INTERRUPTED,
	FAILED,
	FINISHED,
	ZOMBIED
}
