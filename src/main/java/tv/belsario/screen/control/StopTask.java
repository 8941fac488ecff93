/*
 * Runnable that stops the controller's player adapter twice: first with the no-argument stop, then
 * with the stored stop code.
 */
package tv.belsario.screen.control;

class StopTask implements Runnable {

	final ScreenController controller;
	final int stopCode;

	StopTask(ScreenController controller, int stopCode) {
		this.controller = controller;
		this.stopCode = stopCode;
	}

	@Override
	public void run() {
		this.controller.belsario.getPlayerAdapter().stop();
		this.controller.belsario.getPlayerAdapter().stop(this.stopCode);
	}
}
