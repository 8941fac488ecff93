/*
 * Runs the Screen SDK's connection state machine and reports the status of the one selected video
 * over sync. init() resets all state, sets up config, metrics, lifecycle callbacks and a
 * connectivity receiver, then feeds the LAN state into handleConnectionState(). That method
 * fetches config, then connects sync, and finally activates the SDK by registering this object as
 * the player adapter's volume, ad and video listener; disableSdk() undoes that and may retry sync.
 * Selecting a video starts a Timer that runs a PlaybackMonitor and a StatusTimerTask, which reads
 * the player's status, passes it through the VideoSession and sends it over sync. Player commands
 * such as start, stop, pause, seek and volume are posted to the UI thread as task objects.
 */
package tv.belsario.screen.control;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.URLMode;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.config.environment.Environment;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.BelsarioStatusCodes;
import tv.belsario.screen.api.adapter.IAdStatusListener;
import tv.belsario.screen.api.adapter.IVideoStatusListener;
import tv.belsario.screen.api.adapter.IVolumeStatusListener;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.SigninEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.metrics.MetricsHelper;
import tv.belsario.screen.metrics.PlaybackMonitor;
import tv.belsario.screen.welcome.WelcomePopover;
import tv.belsario.screen.sync.SyncController;
import tv.belsario.screen.task.SsdpIdManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * One shared instance is kept in the static instance field and reached through getInstance(). It
 * receives app foreground and background changes, and, while the SDK is active, ad, video and
 * volume events from the player adapter.
 */
public class ScreenController implements AppStatusMonitor.AppStatusListener, IAdStatusListener,
		IVideoStatusListener, IVolumeStatusListener {

	private final static String TAG = "VZBSDK_ScreenController";

	public SyncController syncSession = null;
	public VideoSession videoSession = null;

	Belsario belsario;

	private PlaybackMonitor progressTask;
	private Timer timer = null;

	/**
	 * Period of the status task in setSelectedVideo, so a status is sent about every 0.75 s.
	 */
	private final static int STATUS_INTERVAL_MS = 750;
	/**
	 * 1000 * 60 * 1 = 60000 ms. seekTo uses it as both the size limit and the jump for short
	 * forward seeks below API 19.
	 */
	private final static int SEEK_THRESHOLD_MS = 1000 * 60 * 1;

	/**
	 * Held only around the write of adPlaying in onAdCompleted.
	 */
	private final Object lock = new Object();
	private int pendingCount = 0;

	/**
	 * Makes the status task call trackAdView once per ad. onAdStart and setSelectedVideo clear it.
	 */
	private boolean adReported = false;

	/**
	 * Set to true only in handleConnectionState, once LAN, config and sync are all up. disableSdk
	 * clears it.
	 */
	private boolean sdkActive = false;
	/**
	 * The LAN and sync flags are changed only on real transitions, because the on/off handlers
	 * return early when the state already matches.
	 */
	private boolean lanConnected = false;
	private boolean syncConnected = false;
	/**
	 * Cleared on init and on LAN loss. While it is false, handleConnectionState fetches config
	 * instead of connecting sync.
	 */
	boolean configReady = false;
	public Context context = null;
	/**
	 * Lets onForeground and onBackground ignore repeated calls for the same state.
	 */
	private boolean appInForeground = false;
	public AppStatusMonitor lifecycleCallbacks;

	private BroadcastReceiver connectivityReceiver;

	/**
	 * Counts sync re-inits made by disableSdk. handleConnectionState resets it to 0 on every call.
	 */
	private int syncRetries = 0;
	private int maxSyncRetries = 10;

	public static ScreenController instance = null;

	/**
	 * On each connectivity broadcast, re-reads the LAN state. The guards in onLanConnected and
	 * onLanDisconnected turn repeated broadcasts into a single transition.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean connected = IDUtils.isConnectedToLAN();
			if (connected) {
				onLanConnected();
			} else {
				onLanDisconnected();
			}
		}
	}

	/**
	 * Lazily builds the instance on the first call, using the private constructor and its default
	 * collaborators.
	 */
	public static ScreenController getInstance() {
		if (instance == null) {
			instance = new ScreenController();
			Logger.d(TAG, "New instance of Screen Controller created");
		}
		return instance;
	}

	/*
	 * Cleans up the sync connection and drops the singleton.
	 */
	public static void releaseInstance() {
		if (instance != null && instance.syncSession != null) {
			instance.syncSession.cleanup();
		}
		instance = null;
	}

	private ScreenController() {
		// Default collaborators are a fresh VideoSession and the shared Belsario object.
		this(new VideoSession(), Belsario.getInstance());
	}

	// Constructor taking the collaborators explicitly
	ScreenController(VideoSession videoSession, Belsario belsario) {
		this.videoSession = videoSession;
		this.belsario = belsario;
	}

	/**
	 * Acts only on a false-to-true change, then advances the state machine from wherever it
	 * stands.
	 */
	private void onLanConnected() {
		if (lanConnected)
			return;
		Logger.v(TAG, "LAN connected");
		lanConnected = true;
		handleConnectionState();
	}

	/**
	 * Because lanConnected is now false, disableSdk also clears configReady and syncConnected.
	 * Reconnecting therefore starts again from the config fetch.
	 */
	private void onLanDisconnected() {
		if (!lanConnected)
			return;
		Logger.v(TAG, "LAN disconnected");
		lanConnected = false;
		disableSdk();
	}

	private void registerConnectivityReceiver() {
		// A second init() replaces the receiver of the first.
		if (connectivityReceiver != null) {
			context.unregisterReceiver(connectivityReceiver);
		}
		connectivityReceiver = new ConnectivityReceiver();
		context.registerReceiver(connectivityReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Replacing the previous callbacks keeps a second init() from registering this controller
	 * twice.
	 */
	private void registerLifecycleCallbacks(Application application) {
		if (lifecycleCallbacks != null) {
			application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		}
		lifecycleCallbacks = new AppStatusMonitor();
		lifecycleCallbacks.addListener(this);
		application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
	}

	/**
	 * Must run before any other use: it creates syncSession and context, which later methods
	 * dereference.
	 */
	public void init(Application application, String appKey,
			BelsarioOptions belsarioOptions) {
		Logger.v(TAG, "In Screen Controller init");
		videoSession.reset();
		sdkActive = false;
		// lanConnected is cleared here so that the LAN check below always gets past the guard in
		// onLanConnected. If no LAN is found, onLanDisconnected returns at once because the flag
		// is already false.
		lanConnected = false;
		configReady = false;
		syncConnected = false;
		appInForeground = false;
		context = application.getApplicationContext();
		// A new SyncController is built on each init, and the options choose the device-IP sync
		// channel.
		syncSession = new SyncController(belsarioOptions.useDeviceIPSyncChannel());

		Environment.init(application);

		// Staging is the default; only isProduction() switches to production.
		URLMode urlMode = URLMode.STAGING;
		if (belsarioOptions.isProduction()) {
			urlMode = URLMode.PRODUCTION;
		}
		Logger.v(TAG, "Initializing config manager without fetch with URLMode="
				+ urlMode);
		// Only initialises the manager here. The actual fetch happens in handleConnectionState
		// once the LAN is up.
		ConfigManager.getInstance().initWithoutFetch(context, appKey, false,
				false, urlMode);

		MetricsHelper.init(application,
				belsarioOptions.getCustomMetricsAttributes());

		registerLifecycleCallbacks(application);

		registerConnectivityReceiver();
		// Reads the current LAN state right away, without waiting for a connectivity broadcast.
		boolean connected = IDUtils.isConnectedToLAN();
		if (connected) {
			onLanConnected();
		} else {
			onLanDisconnected();
		}

		SsdpIdManager.getInstance().start();
	}

	/*
	 * app moved to foreground
	 */
	@Override
	public void onForeground() {
		// Ignores a repeat foreground call; otherwise the change is passed on to the sync session
		// if one exists.
		if (appInForeground)
			return;
		Logger.d(TAG, "App in foreground");
		appInForeground = true;
		if (syncSession != null) {
			syncSession.onAppInForeground();
		}
	}

	/*
	 * app moved to background
	 */
	@Override
	public void onBackground() {
		if (!appInForeground) {
			return;
		}
		Logger.d(TAG, "App in background");
		appInForeground = false;
		if (syncSession != null) {
			syncSession.onAppInBackground();
		}
	}

	/*
	 * Sync session teardown hook.
	 */
	public void onSessionEnd() {

	}

	/*
	 * Controls subsequent sync connection retry
	 */
	public void setSyncRetryLimit(int limit) {
		// Read by disableSdk. Since handleConnectionState resets the counter, the limit counts
		// consecutive retries made without any state advance in between.
		maxSyncRetries = limit;
	}

	/*
	 * Get the video status from the player while a video is selected.
	 */
	public VideoStatus getCurrentVideoStatus() {
		// Returns null when no video is selected. Otherwise the fresh status comes from the player
		// adapter, not from the copy stored in the session.
		VideoInfo videoInfo = videoSession.getVideoInfo();
		VideoStatus videoStatus = videoSession.getVideoStatus();
		if (videoInfo == null || videoStatus == null)
			return null;
		return Belsario.getInstance().getPlayerAdapter().getVideoStatus();
	}

	/*
	 * Seeks the current video.
	 */
	public void seekTo(int position) {
		// Safety check. Make sure the incoming video being seeked is the one
		// playing
		if (!videoSession.isPlaying())
			return;
		// The target must lie within 0 to the duration, both ends included, in the same units as
		// mPosition.
		if (position < 0 || position > videoSession.getVideoStatus().mDuration)
			return;
		if (Belsario.getInstance().getPlayerAdapter() == null)
			return;
		// Seeks are accepted only while the video is paused by the user, buffering or playing.
		if (videoSession.getVideoStatus().mPlaybackStatus != PlaybackStatus.PAUSED_BY_USER
				&& videoSession.getVideoStatus().mPlaybackStatus != PlaybackStatus.BUFFERING
				&& videoSession.getVideoStatus().mPlaybackStatus != PlaybackStatus.PLAYING) {
			Logger.v(TAG, "Ignoring seek due to wrong state!");
			return;
		}

		// Below API 19, a short forward seek is moved to one minute ahead
		int seekPosition = position;
		// Example on API 18: at position 30000, a seek to 50000 is 20000 ahead, which is at most
		// 60000, so it becomes 30000 + 60000 = 90000. A seek to 100000 is 70000 ahead and stays as
		// asked, and backward seeks are never changed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
				&& videoSession.getVideoStatus().mPosition > 0
				&& position > videoSession.getVideoStatus().mPosition
				&& position - videoSession.getVideoStatus().mPosition <= SEEK_THRESHOLD_MS) {
			seekPosition = videoSession.getVideoStatus().mPosition + SEEK_THRESHOLD_MS;
		}
		// The seek itself runs on the UI thread through SeekTask.
		AsyncManager.runOnUI(new SeekTask(this, seekPosition));

	}

	/*
	 * Whether the SDK is active, i.e. LAN, config and sync are all available.
	 */
	public boolean isSdkActive() {
		return sdkActive;
	}

	/*
	 * State management. SDK is turned back on if it was previously disabled. If
	 * sync connection is missing from the above state, sync is tried again upto
	 * max number of retries before giving up. SDK is to be turned ON if there
	 * is LAN / Config / Sync connections.
	 */
	public void onSyncConnected() {
		// Only a false-to-true change advances the state machine.
		if (syncConnected) {
			return;
		}
		Logger.v(TAG, "SYNC connected");
		syncConnected = true;
		handleConnectionState();
	}

	public void onSyncDisconnected() {
		if (!syncConnected) {
			return;
		}
		Logger.v(TAG, "SYNC disconnected");
		syncConnected = false;
		// A lost sync connection deactivates the SDK, and disableSdk may start a new sync attempt.
		disableSdk();
	}

	/*
	 * Detaches the listeners and deactivates the SDK; while config is
	 * available, sync is retried up to the retry limit.
	 */
	public void disableSdk() {
		// Detaches the listeners first, so player events stop reaching this controller while it is
		// inactive.
		Belsario.getInstance().getPlayerAdapter().setVolumeStatusListener(null);
		Belsario.getInstance().getPlayerAdapter().setAdStatusListener(null);
		Belsario.getInstance().getPlayerAdapter().setVideoStatusListener(null);
		sdkActive = false;

		// Losing the LAN invalidates both config and sync.
		if (!lanConnected) {
			Logger.v(TAG,
					"Disabling Belsario Screen SDK (not connected to LAN)!");
			configReady = false;
			syncConnected = false;
		}

		// With no config, no sync attempt is made; handleConnectionState fetches config when the
		// LAN is back.
		if (!configReady) {
			Logger.v(TAG,
					"Disabling Belsario Screen SDK (config not fetched)!");
			syncConnected = false;
			return;
		}

		// Example with the default limit of 10: ten disconnects in a row with no
		// handleConnectionState call in between give ten re-inits, and after that sync is no
		// longer retried. A successful onSyncConnected resets the counter through
		// handleConnectionState.
		if (!syncConnected && syncRetries < maxSyncRetries) {
			Logger.v(TAG, "OnProcessOFF Connecting to sync again");
			syncSession.init();
			syncRetries++;
		}
	}

	/**
	 * Takes one step per call, in the order config fetch, sync connect, activate. onSyncConnected
	 * and onLanConnected call it again, so repeated calls walk the state up to activation.
	 */
	public void handleConnectionState() {
		Logger.v(TAG, "In ProcessOnEvent LAN=" + lanConnected + " Config="
				+ configReady + " Sync=" + syncConnected);
		// Any state advance resets the sync retry budget used by disableSdk.
		syncRetries = 0;

		if (!lanConnected) {
			Logger.w(TAG,
					"SHOULD NOT HAPPEN - got ON message when not connected");
			return;
		}

		if (lanConnected && !configReady) {
			Logger.d(TAG, "Fetching config ...");
			// The result comes back through ConfigFetchCallback, so this returns here without
			// moving on to sync.
			ConfigManager.getInstance().fetchConfigInfo(
					new ConfigFetchCallback(this));
			return;
		}

		if (lanConnected && configReady && !syncConnected) {
			Logger.v(TAG, "Connecting to sync ...");
			syncSession.init();
			return;
		}

		if (lanConnected && configReady && syncConnected) {
			Logger.v(TAG, "Activating SDK ...");
			// Every condition holds, so the SDK is marked active and this controller starts
			// receiving player events.
			sdkActive = true;
			Belsario.getInstance().getPlayerAdapter().setVolumeStatusListener(this);
			Belsario.getInstance().getPlayerAdapter().setAdStatusListener(this);
			Belsario.getInstance().getPlayerAdapter().setVideoStatusListener(this);
			return;
		}

	}

	/*
	 * Status reporting task is regularly called to sync the state of the
	 * player.
	 */
	final class StatusTimerTask extends TimerTask {
		/**
		 * Runs on the Timer thread every STATUS_INTERVAL_MS, and on the UI thread for a status
		 * request.
		 */
		public void run() {

			// The same task also serves requestStatusUpdate, where run() is called directly on the
			// UI thread.
			VideoInfo videoInfo = videoSession.getVideoInfo();
			VideoStatus videoStatus = videoSession.getVideoStatus();

			if (videoInfo == null || videoStatus == null)
				return;

			AdStatus adStatus = null;
			VideoStatus modifiedVideoStatus = null;

			// During an ad, the player is not polled. Instead, a copy of the stored status marked
			// PAUSED_BY_AD is sent together with the adapter's ad status.
			if (videoSession.adPlaying) {
				modifiedVideoStatus = new VideoStatus(videoStatus);
				modifiedVideoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
				adStatus = Belsario.getInstance().getPlayerAdapter().getAdStatus();
				if (adStatus != null)
					Logger.v(TAG, "[AD STATUS] " + adStatus.toString());
			} else if (videoSession.statusFromPlayer) {
				// statusFromPlayer is set when a video is selected, so the player is polled
				// outside ads.
				modifiedVideoStatus = getCurrentVideoStatus();
			}

			// Nothing is sent when neither branch applied or when the player returned no status.
			if (modifiedVideoStatus == null) {
				Logger.w(TAG, "UPDATED video status is null");
				return;
			}

			Logger.v(TAG,
					"[VIDEO STATUS - BEFORE] "
							+ modifiedVideoStatus.toString());

			// The session may reject this status because of an ID mismatch or the sanitizer, in
			// which case the previously stored status is what gets sent.
			videoSession.updateVideoStatus(modifiedVideoStatus);

			// Note that the video status can be modified in the setVideoStatus
			// method, so this must be re-picked
			modifiedVideoStatus = videoSession.getVideoStatus();

			if (modifiedVideoStatus == null) {
				Logger.v(TAG, "[VIDEO STATUS - AFTER] NULL");
				return;
			}

			// Create a fresh video status to avoid any mutation conditions
			VideoStatus videoStatusCopy = new VideoStatus(modifiedVideoStatus);

			Logger.v(TAG, "[VIDEO STATUS - AFTER] "
					+ videoStatusCopy.toString());

			// UNKNOWN and ZOMBIED are never sent; ZOMBIED also notifies Belsario.
			if (videoStatusCopy.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
				Logger.d(TAG,
						"[VIDEO STATUS - VOID] Not sending video status unknown");
				return;
			}

			// A zombied video is not reported over sync; Belsario is told instead.
			if (videoStatusCopy.mPlaybackStatus == PlaybackStatus.ZOMBIED) {
				Belsario.getInstance().onVideoZombied();
				Logger.d(TAG,
						"[VIDEO STATUS - VOID] Not sending video status zombied");
				return;
			}

			// Once shutdown() has set syncSession to null, the task still updates the session but
			// sends nothing.
			if (syncSession != null) {
				syncSession.sendStatus(videoInfo, videoStatusCopy, adStatus,
						new VideoStatusCallback(this));
				if (progressTask != null) {
					progressTask.setVideoStatus(videoStatusCopy);
					// Only the first ad status seen after each onAdStart is tracked, using that
					// ad's GUID and duration.
					if (adStatus != null && !adReported) {
						adReported = true;
						long totalTime = adStatus.mDuration;
						String adGuid = adStatus.mGUID;
						progressTask.trackAdView(adGuid, totalTime);
					}
				}
			}
		}
	}

	/*
	 * Selects a video and starts the progress and status timers.
	 */
	public void setSelectedVideo(VideoInfo videoInfo) {
		// Clears the ad flag and switches the session to the new video before the timers start, so
		// the first status run already sees the new video.
		Logger.v(TAG, "\nIn setSelectedVideo " + videoInfo);
		adReported = false;
		pendingCount = 0;
		videoSession.setVideoInfo(videoInfo);
		// A cancelled Timer cannot be reused, so the old one is stopped and a new Timer thread is
		// made for each selection.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		progressTask = new PlaybackMonitor(videoInfo);
		// The progress monitor runs with a fixed delay, every 500 ms after 1 ms. The status task
		// runs at a fixed rate every STATUS_INTERVAL_MS, starting at once.
		timer.schedule(progressTask, 1, 500);
		timer.scheduleAtFixedRate(new StatusTimerTask(), 0,
				STATUS_INTERVAL_MS);
	}

	/*
	 * Marks the current video as interrupted, reports it, stops the timers and
	 * switches to the pending video if there is one.
	 */
	public void clearSelectedVideo() {
		Logger.v(TAG, "\nIn clearSelectedVideo ");

		// Sends a sign-off: a copy marked INTERRUPTED goes through the session, which may adjust
		// or drop it, and is then re-read. It is not sent if the stored status ended up ZOMBIED.
		if (videoSession.getVideoStatus() != null) {
			VideoStatus videoStatus = new VideoStatus(videoSession.getVideoStatus());
			videoStatus.mPlaybackStatus = PlaybackStatus.INTERRUPTED;
			videoSession.updateVideoStatus(videoStatus);
			videoStatus = videoSession.getVideoStatus();
			VideoInfo videoInfo = videoSession.getVideoInfo();
			Logger.d(TAG,
					"Sending sign off message " + videoStatus.toString());
			if (syncSession != null
					&& videoStatus.mPlaybackStatus != PlaybackStatus.ZOMBIED)
				syncSession
						.sendStatus(videoInfo, videoStatus, null,
								new NoOpBooleanCallback(
										this));
		}

		// Stop sending updates

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// Clearing the video makes isPlaying() false, so the startPlayback call below goes past
		// its switching branch and starts the video directly.
		videoSession.resetVideo();

		// startPlayback stores a pending video when asked to switch while playing. It is started
		// here from a copy, and only then is the pending slot cleared.
		if (videoSession.pendingVideoInfo != null) {
			Logger.i(TAG, "Switching to next video");
			startPlayback(videoSession.pendingVideoInfo.copy(),
					videoSession.pendingSeekMs);
			videoSession.resetPending();
		}
	}

	/*
	 * Handles a custom event; a sign-in event shows the welcome popover.
	 */

	public void handleCustomEvent(final CustomEvent event) {
		Logger.i(TAG, "Received custom event = " + event);
		String eventType;

		// A null event skips the sign-in check but is still handed to EventDispatchTask.
		if (event == null) {
			AsyncManager.runOnUI(new EventDispatchTask(this, event));
			return;
		}
		eventType = event.getEventType();

		// The event type is compared to the sign-in type ignoring case, and the event data is
		// parsed into a SigninEvent.
		if (eventType != null
				&& eventType.equalsIgnoreCase("tv.belsario.homesign.signin")) {
			SigninEvent signin = new SigninEvent();
			signin.fromJSON(event.getEventData());
			// Invoke welcome popover!
			showWelcome(signin);
		}

		// Notify the app if anyone has registered for callbacks!
		AsyncManager.runOnUI(new EventDispatchTask(this, event));
	}

	/**
	 * Shows the welcome popover for the sign-in and records it in metrics.
	 */
	private void showWelcome(SigninEvent signin) {
		Logger.i(TAG, "Invoking welcome popover!");
		WelcomePopover.getInstance().onSignIn(signin);
		MetricsHelper.trackScreenTVSignin(signin);
	}

	/*
	 * Stops the current video if one is playing.
	 */
	public void stopPlayback(int sessionTeardownCode) {
		// The teardown code is passed through to StopTask, which runs on the UI thread.
		if (videoSession.isPlaying()) {
			Logger.v(TAG, "Calling stop");
			AsyncManager.runOnUI(new StopTask(this, sessionTeardownCode));
		} else
			Logger.w(TAG, "Got stop command when video is not playing!");
	}

	/*
	 * Called when the user clicks on play / pause from remote / UI
	 */
	public void pausePlayback() {
		if (videoSession.getVideoStatus() == null)
			return;
		// Pausing is accepted only from PLAYING or BUFFERING.
		if (videoSession.getVideoStatus().mPlaybackStatus == PlaybackStatus.PLAYING
				|| videoSession.getVideoStatus().mPlaybackStatus == PlaybackStatus.BUFFERING)
			AsyncManager.runOnUI(new PauseTask(this));
	}

	public void resumePlayback() {
		if (videoSession.getVideoStatus() == null)
			return;
		// Resuming is accepted only from PAUSED_BY_USER; other paused states, such as
		// PAUSED_BY_AD, are left alone.
		if (videoSession.getVideoStatus().mPlaybackStatus == PlaybackStatus.PAUSED_BY_USER)
			AsyncManager.runOnUI(new PlayTask(this));
	}

	// --------------------------------------------------------

	/*
	 * Sends the current video status now, as the status timer does.
	 */
	public void requestStatusUpdate() {
		// Runs one status pass at once on the UI thread, apart from the timer's schedule.
		AsyncManager.runOnUI(new StatusTimerTask());
	}

	public void mute() {
		AsyncManager.runOnUI(new MuteTask(this));
	}

	/*
	 * Starts playback of a video, stopping the current one first if needed.
	 */

	public void startPlayback(VideoInfo videoInfo, int seekTimeInMsec) {
		Logger.v(TAG, "In start " + videoInfo);

		// Without an app adapter, no start request is accepted, not even a queued switch.
		if (Belsario.getInstance().getAppAdapter() == null) {
			Logger.w(TAG,
					"Ignoring start, app adapter is not set!");
			return;
		}
		// Switching videos: the new one is queued in the session and the current one is stopped
		// with SWITCHING_VIDEO. clearSelectedVideo then starts the queued video.
		if (videoSession.isPlaying()) {
			// Uses VideoInfo.equals, so a repeat start for the same video is dropped.
			if (videoSession.getVideoInfo().equals(videoInfo)) {
				Logger.w(TAG,
						"Ignoring start, same video is already playing");
				return;
			}
			Logger.d(TAG,
					"Stopping current video before switching to a new one");
			videoSession.setPendingVideo(videoInfo, seekTimeInMsec);
			stopPlayback(BelsarioStatusCodes.SWITCHING_VIDEO);
			return;
		}

		AsyncManager.runOnUI(new StartVideoTask(this, videoInfo, seekTimeInMsec));
	}

	@Override
	public void onAdStart(String adId) {
		Logger.v(TAG, "In onStart");
		videoSession.adPlaying = true;
		adReported = false;
	}

	@Override
	public void onAdPodStart() {
		Logger.v(TAG, "In onAdPodStart");
		// The pod flag and adPlaying are both passed to the sanitizer in
		// VideoSession.updateVideoStatus.
		videoSession.adPodActive = true;
	}

	@Override
	public void onAdPodEnd() {
		Logger.v(TAG, "In onAdPodEnd");
		videoSession.adPodActive = false;
	}

	@Override
	public void onAdCompleted() {
		Logger.v(TAG, "In onComplete");
		synchronized (lock) {
			videoSession.adPlaying = false;
		}
	}

	@Override
	public void onAdFirstQuartile() {

	}

	@Override
	public void onAdMidPoint() {

	}

	@Override
	public void onAdThirdQuartile() {

	}

	@Override
	public void onBufferingEvent() {
		Logger.v(TAG, "In onBufferingEvent");

	}

	@Override
	public void onFailedEvent() {
		Logger.v(TAG, "In onFailedEvent");
	}

	@Override
	public void onFinishedEvent() {
		Logger.v(TAG, "In onFinishedEvent");

	}

	@Override
	public void onLoadEvent() {
		Logger.v(TAG, "In onLoadEvent");

	}

	@Override
	public void onPausedEvent() {
		Logger.v(TAG, "In onPausedEvent");

	}

	@Override
	public void onVolumeChanged(float volume) {
		Logger.v(TAG, "In onVolumeChange");
	}

	public AppStatusMonitor getLifecycleCallbacks() {
		return lifecycleCallbacks;
	}

	public void volumeUp() {
		// Volume changes run on the UI thread through task objects.
		AsyncManager.runOnUI(new VolumeUpTask(this));
	}

	public void volumeDown() {
		AsyncManager.runOnUI(new VolumeDownTask(this));
	}

	/**
	 * Cancels the timer, releases sync and the config manager, and detaches the lifecycle listener
	 * and the connectivity receiver. With syncSession set to null, later status sends are skipped.
	 */
	public void shutdown() {
		if (timer != null) {
			timer.cancel();
		}
		if (syncSession != null) {
			syncSession.cleanup();
			syncSession = null;
		}
		ConfigManager.removeInstance();
		if (lifecycleCallbacks != null) {
			lifecycleCallbacks.removeListener(this);
		}
		if (context != null) {
			context.unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
	}

}
