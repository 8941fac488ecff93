/*
 * Runnable that lowers player volume by 0.1, never below 0.0.
 */
package tv.belsario.screen.control;

import tv.belsario.screen.api.Belsario;

class VolumeDownTask implements Runnable {

	final ScreenController controller;

	VolumeDownTask(ScreenController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		float volume = Belsario.getInstance().getPlayerAdapter().getVolume();
		volume -= 0.1f;
		// Example: 0.5 becomes 0.4, while 0.05 becomes -0.05 and is clamped to 0.0.
		volume = Math.max(volume, 0.0f);
		Belsario.getInstance().getPlayerAdapter().setVolume(volume);
	}
}
