/*
 * Runnable that asks the Belsario singleton's player adapter to mute when it runs.
 */
package tv.belsario.screen.control;

import tv.belsario.screen.api.Belsario;

class MuteTask implements Runnable {

	final ScreenController controller;

	MuteTask(ScreenController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		Belsario.getInstance().getPlayerAdapter().setMute();
	}
}
