/*
 * Tracks whether the app is in the foreground from activity lifecycle callbacks and tells
 * registered listeners when that changes. Resumes and pauses move a counter. The first resume that
 * brings it to 1 marks the app as foreground, records the time and reads the DIAL launch extra. A
 * stop while the counter is zero sets it to -1 and schedules a StoppedCheckTask, which moves the
 * app to background one second later only if no resume came in between. The shared timer also runs
 * the DialReportTask, which reads the dialParamsFound and dialValue fields.
 */
package tv.belsario.screen.control;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.utils.Logger;

public class AppStatusMonitor implements Application.ActivityLifecycleCallbacks {

	private final static String LOG_TAG = "VZBSDK::AppStatusMonitor";

	/**
	 * Counts resumes minus pauses. onActivityStopped sets it to -1 when it finds zero, to mark a
	 * pending background check, and onActivityResumed clamps any negative value back to 0.
	 */
	int activityCounter = 0;

	/**
	 * Whether the app was launched with DIAL parameters, and the belsario value
	 * found in them.
	 */
	public boolean dialParamsFound = false;
	public String dialValue = "NOT_FOUND";
	/**
	 * True while a StoppedCheckTask waits on the timer, so only one check is queued at a time; the
	 * task clears it when it runs.
	 */
	boolean stopScheduled = false;
	// One timer thread for the DIAL report and the stop check, not a new one on each move.
	private final Timer timer = new Timer();

	private boolean inForeground = false;

	/**
	 * The locals shadow the public fields, so the fields change only at the end, after parsing.
	 * Every call overwrites both, so a launch without the extra resets them to false and
	 * NOT_FOUND.
	 */
	private void checkDialParams(Activity loadedActivity) {
		String dialParams = "NOT_FOUND";
		String dialValue = "NOT_FOUND";
		boolean dialParamsFound = false;

		if (loadedActivity != null && loadedActivity.getIntent() != null && loadedActivity.getIntent().getExtras() != null) {
			dialParamsFound = loadedActivity.getIntent().getExtras().containsKey("com.amazon.extra.DIAL_PARAM");
			dialParams = loadedActivity.getIntent().getStringExtra("com.amazon.extra.DIAL_PARAM");
			// Removing the extra means a later foreground on the same intent finds no parameters.
			loadedActivity.getIntent().removeExtra("com.amazon.extra.DIAL_PARAM");
		}

		if (dialParamsFound) {
			Logger.i(LOG_TAG, "Found activity with DIAL parameters = " + dialParams);
			try {
				/**
				 * Parameters are key=value pairs joined by '&'. Tease out the
				 * belsario value
				 */
				String dialStringDecoded = URLDecoder.decode(dialParams, "UTF-8");
				Map<String, String> dialValuesDecoded = new HashMap<String, String>();
				String[] kvPairs = dialStringDecoded.split("&");
				for (int i = 0; i < kvPairs.length; i++) {
					// Example: decoded "vzb=abc&x=1" maps vzb to abc and x to 1, so dialValue
					// becomes "abc", and a repeated key keeps its last value. A pair without '='
					// throws here, and the catch leaves dialValue as NOT_FOUND.
					String[] keyValue = kvPairs[i].split("=");
					dialValuesDecoded.put(keyValue[0], keyValue[1]);
				}
				if (dialValuesDecoded.containsKey("vzb")) {
					dialValue = dialValuesDecoded.get("vzb");
				}
			} catch (Exception e) {
				Logger.e(LOG_TAG, "Could not decode DIAL params!");
			}
			// The TV is woken and the screen saver dismissed whenever the extra was present, even
			// if decoding failed.
			TvControl.turnOnTv();
			TvControl.removeScreenSaver(loadedActivity);
		}

		this.dialParamsFound = dialParamsFound;
		this.dialValue = dialValue;

		DialReportTask dialTask = new DialReportTask(this);
		// Reports two seconds later on the timer thread, on every foreground, with or without
		// parameters.
		timer.schedule(dialTask, 2000L);
	}

	private ArrayList<Activity> activities = new ArrayList<>();
	/**
	 * The copy-on-write list lets listeners be added or removed while a notification loop runs,
	 * without ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<AppStatusListener> listeners = new CopyOnWriteArrayList<>();
	public long foregroundSinceMs = -1;

	public AppStatusMonitor() {

	}

	/**
	 * Returns the earliest created activity that has not been destroyed yet,
	 * or null if there is none.
	 */
	public Activity getActiveActivity() {
		Activity activity = null;
		if (this.activities.size() == 0) {
			Logger.v(LOG_TAG, "No created activity!");
		} else {
			activity = activities.get(0);
			Logger.v(LOG_TAG, "Returning active activity = " + activity.getLocalClassName());
		}
		return activity;
	}

	public void onForeground(Activity loadedActivity) {

		if (!inForeground) {
			inForeground = true;
			foregroundSinceMs = Calendar.getInstance().getTimeInMillis();
			checkDialParams(loadedActivity);
			Logger.v(LOG_TAG, "Notifying app is in foreground!");
			for (AppStatusListener l : listeners) {
				l.onForeground();
			}
		}
	}

	public void addListener(AppStatusListener listener) {
		listeners.add(listener);
	}

	public void onBackground() {
		if (inForeground) {
			inForeground = false;
			foregroundSinceMs = -1;
			Logger.v(LOG_TAG, "Notifying app is in background!");
			for (AppStatusListener l : listeners) {
				l.onBackground();
			}
		}
	}

	public void removeListener(AppStatusListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Time from when the app was foregrounded. Negative number means that the
	 * app is already backgrounded
	 */
	public long getTimeSinceForegrounded() {
		// Example: foregrounded at 10,000 ms with the clock now at 12,500 ms gives 2,500; while
		// backgrounded the stored -1 is returned as is.
		if (this.foregroundSinceMs <= 0)
			return this.foregroundSinceMs;
		else
			return (Calendar.getInstance().getTimeInMillis() - this.foregroundSinceMs);
	}

	public interface AppStatusListener {
		void onForeground();

		void onBackground();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Logger.v(LOG_TAG, "Activity created : " + activity.getLocalClassName());
		// Adding on creation and removing on destruction keeps only live activities, in creation
		// order, so getActiveActivity returns the oldest.
		activities.add(activity);

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		Logger.v(LOG_TAG, "Activity destroyed : " + activity.getLocalClassName());
		activities.remove(activity);

	}

	@Override
	public void onActivityPaused(Activity activity) {
		Logger.v(LOG_TAG, "ActivityPaused : " + activity.getLocalClassName());
		activityCounter--;
		Logger.v(LOG_TAG, "OnPaused ActivityCounter= " + activityCounter);

	}

	@Override
	public void onActivityResumed(Activity activity) {
		Logger.v(LOG_TAG, "Activity resumed : " + activity.getLocalClassName());
		// Clamping undoes the -1 set by a stop. For example, -1 becomes 0 and then 1, which calls
		// onForeground (a no-op if still in foreground), and the pending check then sees 1 and
		// does nothing.
		if (activityCounter < 0)
			activityCounter = 0;
		activityCounter++;
		if (1 == activityCounter) {
			onForeground(activity);
		}
		Logger.v(LOG_TAG, "OnResume ActivityCounter= " + activityCounter);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		Logger.v(LOG_TAG, "Activity started : " + activity.getLocalClassName());
	}

	@Override
	public void onActivityStopped(Activity activity) {
		Logger.v(LOG_TAG, "ActivityStopped : " + activity.getLocalClassName());
		Logger.d(LOG_TAG, "ActivityStopped counter = " + activityCounter);
		// Only a stop with no resumed activity starts the check. For example, a pause takes 1 to
		// 0, the stop sets -1, and one second later the check calls onBackground.
		if (activityCounter == 0) {
			activityCounter = -1;

			if (stopScheduled == false) {
				stopScheduled = true;
				StoppedCheckTask stopTask = new StoppedCheckTask(this);
				timer.schedule(stopTask, 1000);
			} else {
				Logger.d(LOG_TAG, "mStoppedRunnable is already true!");
			}
		}
	}
}
