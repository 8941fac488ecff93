/*
 * Runnable that raises player volume by 0.1, never above 1.0.
 */
package tv.belsario.screen.control;

import tv.belsario.screen.api.Belsario;

class VolumeUpTask implements Runnable {

	final ScreenController controller;

	VolumeUpTask(ScreenController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		float volume = Belsario.getInstance().getPlayerAdapter().getVolume();
		volume += 0.1f;
		// Example: 0.5 becomes 0.6, while 0.95 becomes 1.05 and is clamped to 1.0.
		volume = Math.min(volume, 1.0f);
		Belsario.getInstance().getPlayerAdapter().setVolume(volume);
	}
}
