/*
 * Runnable that asks the Belsario singleton's player adapter to pause when it runs.
 */
package tv.belsario.screen.control;

import tv.belsario.screen.api.Belsario;

class PauseTask implements Runnable {

	final ScreenController controller;

	PauseTask(ScreenController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		Belsario.getInstance().getPlayerAdapter().pause();
	}
}
