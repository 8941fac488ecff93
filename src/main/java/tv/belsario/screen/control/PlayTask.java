/*
 * Runnable that asks the Belsario singleton's player adapter to play when run.
 */
package tv.belsario.screen.control;

import tv.belsario.screen.api.Belsario;

class PlayTask implements Runnable {

	final ScreenController controller;

	PlayTask(ScreenController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		Belsario.getInstance().getPlayerAdapter().play();
	}
}
