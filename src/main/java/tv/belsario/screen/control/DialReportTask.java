package tv.belsario.screen.control;

import java.util.TimerTask;

import tv.belsario.screen.metrics.MetricsHelper;

/**
 * Reports whether the app was launched with DIAL parameters and the value
 * found in them.
 */
class DialReportTask extends TimerTask {

	final AppStatusMonitor monitor;

	DialReportTask(AppStatusMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		MetricsHelper.trackScreenLaunched(this.monitor.dialParamsFound, this.monitor.dialValue);
	}
}
