/*
 * Robolectric tests of the config manager against a local stub config server, which listens on the
 * host and port of the production config URL. Callback results go into one list through record.
 * fetch initialises the manager without fetching, starts a fetch and pumps the main looper until a
 * result arrives or the given time runs out. The tests cover the active and inactive outcomes with
 * retries, reset and refetch, the init overload with true as its fourth argument, a nested
 * external-address fetch, two serialization round trips, and a network callback that removes
 * itself while being notified.
 */
package tv.belsario.config.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.ConnectivityManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubs.config.ConfigServer;
import tv.belsario.config.controller.ConfigConstants;
import tv.belsario.config.environment.Environment;
import tv.belsario.config.environment.net.INetworkManager;
import tv.belsario.config.environment.net.NetworkInfo;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    private ConfigServer server;
    /**
     * Holds each SDKMode or BelsarioError given to record, in arrival order, so tests can count
     * callbacks and check their type.
     */
    private final List<Object> results = new ArrayList<>();
    private final ICommandCallback<SDKMode> record = new ICommandCallback<SDKMode>() {
        @Override
        public void onSuccess(SDKMode mode) {
            results.add(mode);
        }

        @Override
        public void onFailure(BelsarioError error) {
            results.add(error);
        }
    };

    @Before
    public void startServer() throws Exception {
        // The stub listens where the production URL points, so fetches with URLMode.PRODUCTION
        // reach it.
        URI base = URI.create(ConfigConstants.getBaseURLForConfig(URLMode.PRODUCTION));
        server = new ConfigServer(new InetSocketAddress(base.getHost(), base.getPort()));
    }

    @After
    public void stopServer() {
        server.stop();
        // Runs after every test, alongside stopping the server, so the singleton set up through
        // getInstance is removed before the next test.
        ConfigManager.removeInstance();
    }

    /**
     * Fetches the config of the given app id and runs the main looper until the callback is told,
     * and half a second more, or until the given time has passed.
     */
    private ConfigManager fetch(String appId, long waitMillis) throws InterruptedException {
        ConfigManager manager = ConfigManager.getInstance();
        manager.initWithoutFetch(RuntimeEnvironment.getApplication(), appId, false, false, URLMode.PRODUCTION);
        manager.fetchConfigInfo(record);
        await(waitMillis);
        return manager;
    }

    private void await(long waitMillis) throws InterruptedException {
        // For example, with waitMillis 10000 and a first result at 1.2 s, the deadline drops to
        // about 1.7 s.
        long end = System.currentTimeMillis() + waitMillis;
        while (System.currentTimeMillis() < end) {
            if (!results.isEmpty()) {
                // Once any result exists, the deadline shrinks to at most 500 ms from now. This
                // leaves a window for an extra callback to show up before the counts are asserted,
                // and Math.min keeps an earlier deadline.
                end = Math.min(end, System.currentTimeMillis() + 500);
            }
            // The main looper is idled every 50 ms so callbacks posted to the main thread are
            // delivered while waiting.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void fetchedConfigMakesTheSdkActiveAndFeedsTheGetters() throws Exception {
        ConfigManager manager = fetch("demo-screen", 10000);

        // A single result shows the callback was told once for this fetch.
        assertEquals(1, results.size());
        assertEquals(SDKMode.ACTIVE, results.get(0));
        assertTrue(manager.isActiveMode());
        assertEquals("firetv", manager.getDeviceType());
        assertEquals("pub-demo", manager.getChannelConfig().mPubKey);
        assertEquals("127.0.0.1", manager.getExternalIPV4Address());
        assertTrue(manager.getFeatureBooleanConfig("syncModule.shouldReconnectOnForeground", false));
        assertFalse(manager.getFeatureBooleanConfig("syncModule.shouldFilterHelloUpdateOnForeground", true));
        assertEquals("firetv", manager.getScreenDeviceConfig("firetv").mDeviceType);
        assertEquals(SyncChannelConfig.TYPE_PUBNUB, manager.getSyncChannelConfig().getChannelType());
        // MD5 of "demo-screen:firetv:127.0.0.1:10.0.0.2"
        assertEquals("c65959c9cdaa9958019eba8d74847514",
                manager.getChannelIDWithMD5Hash("demo-screen", "firetv", "127.0.0.1:10.0.0.2"));
    }

    @Test
    public void unknownAppLeavesTheSdkInactiveAfterTheRetries() throws Exception {
        long start = System.currentTimeMillis();
        // 40 s covers the retry waits checked below plus the 500 ms grace in await.
        ConfigManager manager = fetch("no-such-app", 40000);

        // Six attempts, with 0.5 + 1 + 2 + 4 + 8 s between them
        assertEquals(6, server.requests.get());
        // The five waits add up to 15.5 s, the least time six attempts can take.
        assertTrue(System.currentTimeMillis() - start >= 15500);
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof BelsarioError);
        assertFalse(manager.isActiveMode());
        // While the SDK is inactive, the getter throws ConfigDBException instead of returning a
        // config.
        try {
            manager.getChannelConfig();
            fail("inactive SDK answered");
        } catch (ConfigDBException expected) {
        }
    }

    @Test
    public void resetConfigLeavesTheSdkInactiveUntilARefetch() throws Exception {
        ConfigManager manager = fetch("demo-screen", 10000);
        manager.resetConfig();
        assertFalse(manager.isActiveMode());

        // Clearing the list makes the second fetch's await wait for a new result instead of ending
        // 500 ms after the old one.
        results.clear();
        fetch("demo-screen", 10000);
        // The manager returned by the second fetch is discarded and the first reference is read,
        // so this relies on getInstance returning the same object.
        assertEquals("pub-demo", manager.getChannelConfig().mPubKey);
    }

    @Test
    public void cdemoInitMakesTheSdkActive() {
        // No looper is pumped, so ACTIVE must already be in the list when init returns.
        ConfigManager.getInstance().init(RuntimeEnvironment.getApplication(), "demo-screen", true, false, record);

        assertEquals(Arrays.<Object>asList(SDKMode.ACTIVE), results);
        assertTrue(ConfigManager.getInstance().isActiveMode());
    }

    @Test
    public void anExternalAddressFetchAskedForWhileNotifyingIsAnswered() throws Exception {
        final ConfigManager manager = ConfigManager.getInstance();
        // The outer callback starts a second external-address fetch from inside its onSuccess and
        // records nothing itself. A single INACTIVE in the list therefore means the outer fetch
        // succeeded and the nested request was answered.
        manager.fetchExternalIPV4Address(new ICommandCallback<SDKMode>() {
            @Override
            public void onSuccess(SDKMode mode) {
                manager.fetchExternalIPV4Address(record);
            }

            @Override
            public void onFailure(BelsarioError error) {
                results.add(error);
            }
        });
        await(10000);

        assertEquals(Arrays.<Object>asList(SDKMode.INACTIVE), results);
    }

    @Test
    public void configPartsSurviveASerializeRoundTrip() {
        ScreenDeviceConfig screen = new ScreenDeviceConfig();
        screen.mDeviceType = "firetv";
        screen.mTargetAppId = "target-app";
        screen.mAppType = "native";
        screen.mFilters.put("manufacturer", "Amazon");
        // ScreenDeviceConfig is rebuilt from the string form of serialize's result, whereas
        // ChannelConfig's deserialize below takes serialize's result directly.
        ScreenDeviceConfig screenBack = ScreenDeviceConfig.deserialize(ScreenDeviceConfig.serialize(screen).toString());
        assertEquals(screen.mFilters, screenBack.mFilters);
        assertEquals("target-app", screenBack.mTargetAppId);
        assertEquals("native", screenBack.mAppType);

        ChannelConfig keysBack = ChannelConfig.deserialize(ChannelConfig.serialize(new ChannelConfig(null, "sub-demo", "key")));
        assertEquals("sub-demo", keysBack.mSubKey);
        assertEquals("key", keysBack.mEncryptionKey);
        // A ChannelConfig built with these three arguments comes back with an mSubTimeout of -1.
        assertEquals(Integer.valueOf(-1), keysBack.mSubTimeout);
    }

    @Test
    public void aNetworkCallbackMayRemoveItselfWhileNotified() {
        List<NetworkInfo> told = new ArrayList<>();
        INetworkManager.NetworkChangeCallback oneShot = new INetworkManager.NetworkChangeCallback() {
            @Override
            public void onNetworkInfoChange(NetworkInfo networkInfo) {
                // The callback removes itself during notification, and this must not stop delivery
                // to the listener added after it.
                Environment.removeNetworkChangeCallback(this);
            }
        };
        INetworkManager.NetworkChangeCallback listener = told::add;
        Environment.init(RuntimeEnvironment.getApplication());
        Environment.addNetworkChangeCallback(oneShot);
        Environment.addNetworkChangeCallback(listener);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast and the notifications that follow from it
        // before the count is checked.
        ShadowLooper.idleMainLooper();

        // The listener receives exactly one notification, even though oneShot, added before it,
        // removed itself during the same round.
        assertEquals(1, told.size());
        // Both callbacks are removed so they do not outlive the test.
        Environment.removeNetworkChangeCallback(oneShot);
        Environment.removeNetworkChangeCallback(listener);
    }
}
