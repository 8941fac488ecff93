/*
 * Timer task that moves the monitor to background only if its counter is still negative, then
 * clears stopScheduled.
 */
package tv.belsario.screen.control;

import java.util.TimerTask;

class StoppedCheckTask extends TimerTask {

	final AppStatusMonitor monitor;

	StoppedCheckTask(AppStatusMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		if (this.monitor.activityCounter < 0) {
			this.monitor.onBackground();
		}
		this.monitor.stopScheduled = false;
	}
}
