/*
 * Runnable that, when run, seeks the Belsario player adapter to the position given at
 * construction, passed through unchanged.
 */
package tv.belsario.screen.control;

import tv.belsario.screen.api.Belsario;

class SeekTask implements Runnable {

	final ScreenController controller;
	final int position;

	SeekTask(ScreenController controller, int position) {
		this.controller = controller;
		this.position = position;
	}

	@Override
	public void run() {
		Belsario.getInstance().getPlayerAdapter().seek(position);
	}
}
