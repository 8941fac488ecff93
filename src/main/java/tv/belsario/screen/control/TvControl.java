/*
 * Wakes the TV and the device screen, but only shortly after the app comes to the foreground.
 * turnOnTv sends an HDMI-CEC one-touch play command through a system service reached by
 * reflection, and tries a second service when the first fails. removeScreenSaver briefly takes a
 * screen-on wake lock. Both return early once more than four seconds have passed since
 * foregrounding.
 */
package tv.belsario.screen.control;

import android.content.Context;
import android.os.IBinder;
import android.os.PowerManager;

import java.lang.reflect.Method;

import tv.belsario.utils.Logger;

public class TvControl {

	private static final String		LOG_TAG						= TvControl.class.getSimpleName();

	private static final String		SERVICE_MANAGER_CLASS		= "android.os.ServiceManager";

	private static final String		AMAZON_AV_SERVICE			= "amazon_audio_video";
	private static final String		SYSTEM_SETTINGS_INTERFACE	= "com.amazon.device.settings.IAmazonSystemSettingsManager";

	private static final String		HDMI_SERVICE_NAME			= "AmazonHdmiService";
	private static final String		HDMI_SERVICE_INTERFACE		= "com.amazon.android.service.hdmi.IAmazonHdmiServiceManager";

	/**
	 * Example: foregrounded 5,000 ms ago gives 5,000 > 4,000, so the command is ignored; while
	 * backgrounded the time is -1, which passes.
	 */
	private static final long		FOREGROUND_LIMIT_MS			= 4000;

	public static final void turnOnTv() {

		// When lifecycleCallbacks is null the time check is skipped and the command proceeds.
		if (ScreenController.getInstance().lifecycleCallbacks != null && ScreenController.getInstance().lifecycleCallbacks.getTimeSinceForegrounded() > FOREGROUND_LIMIT_MS) {
			Logger.v(LOG_TAG, "IGNORING TurnOnTV command as timeSinceAppForegrounded ="
					+ ScreenController.getInstance().lifecycleCallbacks.getTimeSinceForegrounded());
			return;
		}

		// The second service is tried only if the first returns false.
		if (!sendCecOneTouch(AMAZON_AV_SERVICE, SYSTEM_SETTINGS_INTERFACE)) {
			// if the first method did not work lets try the second
			if (!sendCecOneTouch(HDMI_SERVICE_NAME, HDMI_SERVICE_INTERFACE)) {
				Logger.v(LOG_TAG, "Could not turn on TV using CEC");
			}
		}

	}

	/**
	 * Briefly acquires a wake lock that turns the screen on, which wakes the
	 * device and dismisses the screen saver.
	 */

	public static void removeScreenSaver(final Context context) {

		if (ScreenController.getInstance().lifecycleCallbacks != null && ScreenController.getInstance().lifecycleCallbacks.getTimeSinceForegrounded() > FOREGROUND_LIMIT_MS) {
			Logger.v(LOG_TAG, "IGNORING RemoveScreenSaver command as timeSinceAppForegrounded ="
					+ ScreenController.getInstance().lifecycleCallbacks.getTimeSinceForegrounded());
			return;
		}

		if (context != null && context.getApplicationContext() != null) {
			PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			// workaround to prevent NPEs
			if (powerManager != null) {
				PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "tv::wakelock");
				// The 500 ms timeout bounds the hold, but the lock is released immediately anyway;
				// acquiring it with ACQUIRE_CAUSES_WAKEUP is what turns the screen on.
				wakeLock.acquire(500);
				wakeLock.release();
			}
		}

	}

	/**
	 * Returns true only after the command was invoked without throwing; any failure gives false.
	 */
	private static boolean sendCecOneTouch(String serviceName, String serviceInterface) {

		boolean ret = false;

		try {

			// loadClass throws when a class is absent, so a missing service interface ends in the
			// catch and returns false.
			Class<?> smClass = ClassLoader.getSystemClassLoader().loadClass(SERVICE_MANAGER_CLASS);
			Class<?> iClass = ClassLoader.getSystemClassLoader().loadClass(serviceInterface);
			Class<?> stubClass = ClassLoader.getSystemClassLoader().loadClass(serviceInterface + "$Stub");

			// if any of the class was not found abort
			if (smClass == null || iClass == null || stubClass == null) {
				return ret;
			}

			Method getService = smClass.getMethod("getService", new Class[] { String.class });
			Method sendAsynchronousCECOneTouchCmd = iClass.getMethod("sendAsynchronousCECOneTouchCmd");
			Method asInterface = stubClass.getMethod("asInterface", new Class[] { IBinder.class });

			if (getService != null && asInterface != null && sendAsynchronousCECOneTouchCmd != null) {
				// getService looks up the binder by name, and the Stub's asInterface wraps it into
				// a callable proxy.
				Object service = asInterface.invoke(null, new Object[] { getService.invoke(null, new Object[] { serviceName }) });
				if (service != null) {
					Logger.d(LOG_TAG, "Sending One Touch Playback command to the TV");
					sendAsynchronousCECOneTouchCmd.invoke(service, new Object[] {});
					ret = true;
				}

			}
		} catch (Exception e) {
			// Every reflection or remote-call failure lands here and leaves ret false.
			Logger.d(LOG_TAG, "Exception when trying to turn on TV using CEC " + e.toString());
		}

		return ret;

	}

}
