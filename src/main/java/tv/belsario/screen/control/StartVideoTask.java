/*
 * Runnable that starts a video through the Belsario app adapter, passing the monitor's active
 * activity, the video and the start position.
 */
package tv.belsario.screen.control;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.utils.Logger;

class StartVideoTask implements Runnable {

	final ScreenController controller;
	final VideoInfo video;
	final int startPosition;

	StartVideoTask(ScreenController controller, VideoInfo videoInfo, int videoStartPosition) {
		this.controller = controller;
		this.video = videoInfo;
		this.startPosition = videoStartPosition;
	}

	@Override
	public void run() {
		// A null video only skips this log line; start is still called with it.
		if (video != null)
			Logger.d("VZBSDK_ScreenController", "Calling start() on app adapter for video = " + video.getGUID());

		// getActiveActivity returns null when no activity is alive, and that null is passed on.
		Belsario.getInstance().getAppAdapter().start(controller.lifecycleCallbacks.getActiveActivity(), video, startPosition);
	}
}
