package tv.belsario.screen.api;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import tv.belsario.screen.api.adapter.BasePhysicalRemoteAdapter;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.NullAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapterWithStop;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.adapter.VZBBaseAdapter;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.adapter.BelsarioPlayerAdapter;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.utils.Logger;

/**
 * The Belsario class is the primary facade of the Android Screen SDK and is responsible for
 * initializing the Belsario Android SDK.
 */
public class Belsario {

    private final static String TAG = "VZBSDK::Belsario";

    private BasePhysicalRemoteAdapter physicalRemoteAdapter;
    private Activity activity;
    private VZBAdapter videoAdapter;
    private VZBAdapter adAdapter;
    private IAppAdapter appAdapter;

    /**
     * Public and changed here only by setVideoAdapter (to false). It decides which path
     * removeActiveAdapter takes.
     */
    public boolean playerMode = true;

    private static Belsario instance;

    private boolean loggingConfigured = false;

    /**
     * rootAdapter is the fixed tail of the chain, and every other adapter is linked ahead of it.
     * With nothing added, headAdapter == rootAdapter.
     */
    private VZBAdapter rootAdapter = new NullAdapter();
    private VZBAdapter headAdapter = rootAdapter;

    /**
     * Private default constructor
     */
    private Belsario() {
        // A new instance starts with the chain PhysicalRemoteAdapterWithStop -> NullAdapter.
        setPhysicalRemoteAdapter(true);
        Logger.d(TAG, "Initialized Belsario with adapters");
        logAdapterChain();
    }

    /*
     * Navigate the adapters in the Belsario#headAdapter chain starting with first
     * till we find the immediate previous of the adapter passed in. If the adapter
     * does not belong to the chain (maybe it has never been added), this method
     * will return null and not the last adapter in the chain.
     */
    private VZBAdapter findPreviousAdapter(VZBBaseAdapter adapter) {
        VZBAdapter prevAdapter = null;
        VZBAdapter currAdapter = headAdapter;
        while (currAdapter != null) {
            if (currAdapter == adapter) {
                return prevAdapter;
            }
            if (!(currAdapter instanceof VZBAdapter)) {
                return null;
            }
            prevAdapter = currAdapter;
            currAdapter = currAdapter.getNext();
        }

        return null;
    }

    /**
     * Unlinks every adapter ahead of rootAdapter, including the physical remote adapter. The
     * physicalRemoteAdapter and adAdapter fields keep their references; videoAdapter is cleared.
     */
    private void removePlayerAdapters(boolean clearVideoMetadata) {
        Logger.d(TAG, "removePlayerAdapters");

        removeExtensionAdapters();
        // Unlinked above, so setAdAdapter must not take it as the ad adapter's parent.
        videoAdapter = null;

        Logger.v(TAG, "After removePlayerAdapters");
        logAdapterChain();

        if (clearVideoMetadata) {
            ScreenController.getInstance().clearSelectedVideo();
        }
    }

    /*
     * This method validates all input parameters of the init() method.
     */
    private boolean validateInitArgs(Application application, String appID, IAppAdapter appAdapter, BelsarioOptions options) {
        // Checks run in this order; the first failure is logged and init returns without doing
        // anything.
        if (application == null) {
            Log.e("VZBSDK", "API USAGE ERROR - Init API cannot be called with a null Application reference.");
            return false;
        } else if (TextUtils.isEmpty(appID)) {
            Log.e("VZBSDK", "API USAGE ERROR - Init API cannot be called with an empty app Id.");
            return false;
        } else if (appAdapter == null) {
            Log.e("VZBSDK", "API USAGE ERROR - Init API cannot be called with a null ISmartPlayAdapter reference.");
            return false;
        } else if (options == null) {
            Log.e("VZBSDK", "API USAGE ERROR - Init API cannot be called with a null BelsarioOptions reference.");
            return false;
        } else {
            return true;
        }
    }

    /*
     * Removes the video adapter from the chain and clears the activity reference.
     */
    private void clearVideoAdapter(boolean clearVideoMetadata) {
        Logger.d(TAG, "removing video adapter.");

        if (videoAdapter != null) {
            removeAdapter(videoAdapter);
            videoAdapter = null;
        }

        Logger.v(TAG, "After removeVideoAdapter");
        logAdapterChain();
        // Cleared so that a later setPhysicalRemoteAdapter does not hand this activity to a new
        // adapter.
        activity = null;

        // Clear Activity reference from the physical remote
        if (physicalRemoteAdapter != null) {
            physicalRemoteAdapter.removeActivity();
        }

        if (clearVideoMetadata) {
            ScreenController.getInstance().clearSelectedVideo();
        }
    }

    private void logAdapterChain() {
        VZBAdapter anAdapter = headAdapter;
        while (anAdapter instanceof VZBAdapter) {
            Logger.v(TAG, "[EXT-] " + anAdapter.getClass().getName());
            anAdapter = anAdapter.getNext();
        }

        Logger.v(TAG, "[BASE] " + ((anAdapter != null) ? anAdapter.getClass().getName() : "NULL"));
    }

    private void removeExtensionAdapters() {
        VZBAdapter currAdapter = headAdapter;
        while (currAdapter != null && currAdapter != rootAdapter) {
            // next is read first, because removeAdapter sets the removed adapter's next to null.
            VZBAdapter nextAdapter = currAdapter.getNext();
            removeAdapter(currAdapter);
            // A player adapter stays linked to the player adapter after it (the physical remote
            // adapter aside), so a chain passed to setPlayerAdapter again comes back whole.
            if (currAdapter != physicalRemoteAdapter && currAdapter instanceof BelsarioPlayerAdapter
                    && nextAdapter instanceof BelsarioPlayerAdapter) {
                currAdapter.setNext(nextAdapter);
            }
            currAdapter = nextAdapter;
        }
    }

    /**
     * Get a reference to this Belsario instance.
     *
     * @return Reference to Belsario instance.
     */
    public static Belsario getInstance() {
        // Created lazily on first call, without synchronization.
        if (instance == null) {
            instance = new Belsario();
        }

        return instance;
    }

    /**
     * Returns the first adapter in the adapter chain. All adapters added via
     * addAdapter() and removeAdapter() refer to being in this chain.
     */
    public VZBBaseAdapter getPlayerAdapter() {
        return headAdapter;
    }

    /**
     * Add an adapter to the head of the adapter chain.
     * <p>
     * This method is provided for adding extension adapters to Belsario. The addition
     * happens at the top of the chain, ahead of any adapters that may have been added earlier.
     */
    public void addAdapter(VZBAdapter adapter) {
        // The given adapter may already carry its own chain. Its last node is linked to the
        // current head, so the whole chain is prepended.
        adapter.getLast().setNext(headAdapter);
        headAdapter = adapter;

        Logger.v(TAG, "After addAdapter");
        logAdapterChain();
    }

    /**
     * Returns the IAppAdapter instance that was used to initialize the
     * Belsario Screen SDK via {@code init()}
     */
    public IAppAdapter getAppAdapter() {
        return appAdapter;
    }

    /**
     * If {@code playerMode} is set to true, call {@link Belsario#removePlayerAdapter()},
     * else call {@link  Belsario#removeVideoAdapter()}.
     */
    public void removeActiveAdapter() {
        // Stays on the player path until setVideoAdapter has been called once.
        if (playerMode) {
            Belsario.getInstance().removePlayerAdapter();
        } else {
            Belsario.getInstance().removeVideoAdapter();
        }
    }

    /**
     * Called on the status timer while the selected video has ended (its status is ZOMBIED after
     * FINISHED, INTERRUPTED or FAILED): ends the session as the app's own removal would, which
     * stops the timer and starts a video queued by a switch.
     */
    public void onVideoZombied() {
        removeActiveAdapter();
    }

    /**
     * Currently does nothing.
     */
    public void release() {
    }

    /**
     * Programmatically disables logging.
     */
    public void disableLogging() {
        loggingConfigured = true;
        Logger.setLogLevel(Logger.TYPE.NONE);
    }

    /**
     * Programmatically enables logging.
     */
    public void enableLogging() {
        loggingConfigured = true;
        Logger.setLogLevel(Logger.TYPE.INFO);
    }

    /**
     * Programmatically enables verbose logging.
     */
    public void enableVerboseLogging() {
        loggingConfigured = true;
        Logger.setLogLevel(Logger.TYPE.VERBOSE);
    }

    /**
     * Initialize Belsario Screen SDK. This method should be called within your Applications' onCreate().
     * <p>
     * NOTE: An instance of <b>Application</b> is <b>required</b> for Belsario Screen SDK
     * to access certain resources.
     *
     * @param app      An instance to <b>Application</b>.
     * @param appID    App identifier given to you by Belsario.
     * @param appAdapter An instance implementing IAppAdapter
     */
    public void init(Application app, String appID, IAppAdapter appAdapter) {
        // Production is on and device IP sync is off here. initialize() and the builder default
        // both turn sync on.
        init(app, appID, appAdapter, true, false);
    }

    /**
     * Initialize Belsario Screen SDK. This method should be called within your Applications' onCreate().
     * <p>
     * NOTE: An instance of <b>Application</b> is <b>required</b> for Belsario Screen SDK
     * to access certain resources.
     *
     * @param app      An instance to <b>Application</b>.
     * @param appID    App identifier given to you by Belsario.
     * @param appAdapter An instance implementing IAppAdapter
     * @param options  An instance of <code>BelsarioOptions</code> that is used to control Belsario SDK behavior
     */
    public void init(Application app, String appID, IAppAdapter appAdapter, BelsarioOptions options) {

        if (!validateInitArgs(app, appID, appAdapter, options)) {
            return;
        }

        // Logging stays off unless one of the enable or disable methods was called before init.
        if (!loggingConfigured) {
            disableLogging();
        }

        this.appAdapter = appAdapter;

        ScreenController.getInstance().init(app, appID, options);
    }

    /**
     * Use {@link #initialize(Application, String, BelsarioAppAdapter, BelsarioOptions)}
     */
    public void init(Application app, String appID, IAppAdapter appAdapter, boolean isProduction) {
        init(app, appID, appAdapter, isProduction, false);
    }

    /**
     * Use {@link #initialize(Application, String, BelsarioAppAdapter, BelsarioOptions)}
     */
    public void init(Application app, String appID, IAppAdapter appAdapter, boolean isProduction,
                     boolean useDeviceIPSyncChannel) {

        BelsarioOptions belsarioOptions = new BelsarioOptions.Builder()
                .enableProduction(isProduction)
                .setUseDeviceIPSyncChannel(useDeviceIPSyncChannel)
                .build();
        init(app, appID, appAdapter, belsarioOptions);
    }

    public void initialize(Application app, String appID, BelsarioAppAdapter belsarioAppAdapter) {
        BelsarioOptions belsarioOptions = new BelsarioOptions.Builder()
                .enableProduction(true)
                .setUseDeviceIPSyncChannel(true)
                .build();
        initialize(app, appID, belsarioAppAdapter, belsarioOptions);

    }

    public void initialize(Application app, String appID, BelsarioAppAdapter belsarioAppAdapter, BelsarioOptions belsarioOptions) {
        Logger.i(TAG, "Initializing Belsario SDK with appId=" + appID);
        // Remove the physical remote adapter before initializing
        removePhysicalRemoteAdapter();
        // Unlike the init overloads, initialize drops the physical remote adapter that the
        // constructor installed before running init.
        init(app, appID, belsarioAppAdapter, belsarioOptions);
    }

    /**
     * Removes the ad adapter from the adapter chain, if one is set.
     */
    public void removeAdAdapter() {
        if (adAdapter != null) {
            removeAdapter(adAdapter);
            adAdapter = null;
        }

        Logger.v(TAG, "After removeAdAdapter");
        logAdapterChain();
    }

    /**
     * Remove an adapter from the chain. If the adapter does not belong to the chain,
     * then this api does nothing.
     *
     * @param adapter Adapter to be removed.
     */
    public void removeAdapter(VZBAdapter adapter) {

        // Matches by identity. Only the given node is unlinked; adapters that were prepended
        // together with it stay in the chain.
        VZBAdapter current = headAdapter;
        VZBAdapter last = null;

        while (current instanceof VZBAdapter) {
            Logger.v(TAG, " current = " + ((current != null) ? current.getClass().getSimpleName() : "NULL"));
            logAdapterChain();

            if (current == adapter) {
                VZBAdapter next = current.getNext();

                if (last != null) {
                    last.setNext(next);
                } else {
                    headAdapter = next;
                }
                // Detached so that the removed adapter no longer points into the chain.
                current.setNext(null);

                return;
            } else {
                Logger.v(TAG, " current adapter's base = " + ((current != null && current.getNext() != null) ? current.getNext().getClass().getSimpleName() : "NULL"));
                last = current;
                current = current.getNext();
            }
        }
    }

    /**
     * Removes the physical remote adapter from the chain, if one is set.
     * <p>
     * Call this method if you want to remove physical remote support.
     */
    public void removePhysicalRemoteAdapter() {
        if (physicalRemoteAdapter != null) {
            removeAdapter(physicalRemoteAdapter);
            // The activity is released as well, because a new physical remote adapter gets it
            // again from the saved activity field.
            physicalRemoteAdapter.removeActivity();
            physicalRemoteAdapter = null;
        }

        Logger.v(TAG, "After removePhysicalRemoteAdapter");
        logAdapterChain();
    }

    /**
     * Removes player adapters added via {@link Belsario#setPlayerAdapter(VideoInfo, BelsarioPlayerAdapter)}
     * or {@link Belsario#setAdAdapter(VZBAdapter)} and clears the selected video.
     */
    public void removePlayerAdapter() {
        boolean clearVideoMetadata = true;
        removePlayerAdapters(clearVideoMetadata);
    }

    /**
     * Removes the video adapter, clears the activity reference and the selected video.
     */
    public void removeVideoAdapter() {
        boolean clearVideoMetadata = true;
        clearVideoAdapter(clearVideoMetadata);
    }

    /**
     * Add an adapter (chained with rest of the adapters) for responding to user
     * interaction with ad overlays.
     *
     * @param adAdapter VZBAdapter instance
     */
    public void setAdAdapter(VZBAdapter adAdapter) {
        /*
         * This api tries to add the adAdapter into the chain right before the video
         * adapter. If no video adapter is set, then it will be added ahead of rootAdapter.
         */

        removeAdAdapter();

        // Example: Remote -> Video -> Null becomes Remote -> Ad -> Video -> Null. With no video
        // adapter set, the ad adapter goes just before Null.
        VZBAdapter parentAdapter = (videoAdapter != null) ? videoAdapter : rootAdapter;
        this.adAdapter = adAdapter;
        // This overwrites whatever the ad adapter was linked to before.
        this.adAdapter.setNext(parentAdapter);

        // Returns null when the parent is the head or is not in the chain; in both cases the ad
        // adapter becomes the head.
        VZBAdapter adapterBeforeParentAdapter = findPreviousAdapter(parentAdapter);

        if (adapterBeforeParentAdapter != null) {
            adapterBeforeParentAdapter.setNext(this.adAdapter);
        } else {
            headAdapter = this.adAdapter;
        }

        Logger.v(TAG, "After setAdAdapter");
        logAdapterChain();

    }

    /**
     * Set up physical remote support.
     */
    public void setPhysicalRemoteAdapter() {
        setPhysicalRemoteAdapter(false);
    }

    /**
     * Set up physical remote support.
     *
     * @param detectStopButtonPress indicate if the physical remote support will specifically listen to stop button events.
     */
    public void setPhysicalRemoteAdapter(boolean detectStopButtonPress) {
        removePhysicalRemoteAdapter();
        if (detectStopButtonPress) {
            physicalRemoteAdapter = new PhysicalRemoteAdapterWithStop();
        } else {
            physicalRemoteAdapter = new PhysicalRemoteAdapter();
        }
        // Passes on the activity that setVideoAdapter saved, so a replacement adapter keeps it.
        if (activity != null)
            physicalRemoteAdapter.setActivity(activity);

        // No need to clear as previous adapter would have been removed via removePhysicalRemoteAdapter()
        addAdapter(physicalRemoteAdapter);

        Logger.v(TAG, "After setPhysicalRemoteAdapter");
        logAdapterChain();
    }

    /**
     * Provide Belsario Screen SDK enough information to control
     * your native player with remote requests.
     * Player adapters in the chain without an activity get the current activity.
     *
     * @param video   Currently playing video acting as metadata for sender app.
     * @param adapter Adapter instance.
     */
    public void setPlayerAdapter(VideoInfo video, BelsarioPlayerAdapter adapter) {
        // Passing a null adapter to this method results in an error.
        if (adapter == null) {
            Logger.e(TAG, "setPlayerAdapter called with null adapter");
            return;
        }

        Logger.d(TAG, "setPlayerAdapter with video: " + video);

        // Clear previous values
        boolean clearVideoMetadata = false;
        // Unlinks everything down to rootAdapter, including the physical remote and video
        // adapters; links between player adapters stay. The selected video is kept until the new
        // one is set below.
        removePlayerAdapters(clearVideoMetadata);

        Activity currActivity = ScreenController.getInstance().lifecycleCallbacks.getActiveActivity();

        VZBAdapter currAdapter = adapter;

        // Walks the chain the caller passed in and stops at the first node that is not a
        // BelsarioPlayerAdapter.
        while (currAdapter != null && currAdapter instanceof BelsarioPlayerAdapter) {
            BelsarioPlayerAdapter playerAdapter = (BelsarioPlayerAdapter) currAdapter;
            if (playerAdapter.getActivity() == null) {
                playerAdapter.setActivity(currActivity);
                Logger.w(TAG, "Setting current activity automatically");
            }

            currAdapter = currAdapter.getNext();
        }

        // The chain was just reduced to rootAdapter, so the result is adapter chain ->
        // NullAdapter.
        addAdapter(adapter);

        Logger.d(TAG, "After setPlayerAdapters");
        logAdapterChain();

        // Update the video metadata only after the adapters are set.
        Logger.d(TAG, "Invoking setSelectedVideo() video = " + video);
        ScreenController.getInstance().setSelectedVideo(video);
    }

    /**
     * Sets the video adapter ahead of the root adapter and passes the activity
     * to the physical remote adapter.
     */
    public void setVideoAdapter(Activity videoActivity, VideoInfo video, VZBAdapter adapter) {
        // From now on, removeActiveAdapter takes the video-adapter path.
        playerMode = false;

        Logger.d(TAG, "starting setVideoAdapter with video: " + video);

        // Clear previous values
        boolean clearVideoMetadata = false;
        clearVideoAdapter(clearVideoMetadata);

        videoAdapter = adapter;
        // Inserted directly ahead of rootAdapter, behind any other adapters. Example: Remote ->
        // Null becomes Remote -> Video -> Null.
        videoAdapter.setNext(rootAdapter);
        VZBAdapter adapterBeforeDefaultAdapter = findPreviousAdapter(rootAdapter);

        if (adapterBeforeDefaultAdapter != null) {
            adapterBeforeDefaultAdapter.setNext(videoAdapter);
        } else {
            headAdapter = videoAdapter;
        }

        Logger.v(TAG, "After setVideoAdapter");
        logAdapterChain();

        // Save reference to video activity so it can be passed on to the physical
        // remote adapter later on when it will be reset in setPhysicalRemoteAdapter()
        activity = videoActivity;
        if (physicalRemoteAdapter != null) {
            physicalRemoteAdapter.setActivity(videoActivity);
        }
        else {
            Logger.w(TAG, "Trying to set activity on a null physicalRemoteAdapter!");
        }
        // Update the video metadata only after the adapters are set.
        Logger.v(TAG, "Invoking setSelectedVideo() video = " + video);
        ScreenController.getInstance().setSelectedVideo(video);
    }

    /**
     * Returns true if the App was opened by Belsario, false otherwise.
     */
    public boolean wasAppLaunchedByBelsario() {
        // Returns false while the lifecycle callbacks are not yet set.
        return ((ScreenController.getInstance().lifecycleCallbacks != null) ?
                ScreenController.getInstance().lifecycleCallbacks.dialParamsFound : false);
    }
}
