/*
 * Starts a ConfigServer on the host and port of the production config URL, resets the
 * ConfigManager singleton and fetches config from that server. It returns the manager only once it
 * is in active mode. The server is stopped in the finally block whether the fetch succeeded,
 * failed or timed out.
 */
package tv.belsario.sync;

import java.net.InetSocketAddress;
import java.net.URI;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.config.ConfigServer;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.config.controller.ConfigConstants;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/** Test helper: makes the SDK active with the config of stubs/config/sync-test.json. */
public class ActiveConfig {

    public static ConfigManager fetch() throws Exception {
        URI base = URI.create(ConfigConstants.getBaseURLForConfig(URLMode.PRODUCTION));
        ConfigServer server = new ConfigServer(new InetSocketAddress(base.getHost(), base.getPort()));
        try {
            ConfigManager.removeInstance();
            ConfigManager manager = ConfigManager.getInstance();
            manager.initWithoutFetch(RuntimeEnvironment.getApplication(), "sync-test", false, false, URLMode.PRODUCTION);
            // A one-element array lets the anonymous callback store either the SDKMode or the
            // error; null means no answer yet.
            final Object[] result = new Object[1];
            manager.fetchConfigInfo(new ICommandCallback<SDKMode>() {
                @Override
                public void onSuccess(SDKMode mode) {
                    result[0] = mode;
                }

                @Override
                public void onFailure(BelsarioError error) {
                    result[0] = error;
                }
            });
            // Waits for a callback for up to 200 rounds of idling the main looper and sleeping 50
            // ms, about 10 s in all.
            for (int i = 0; i < 200 && result[0] == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            // A failed or timed-out fetch leaves the manager inactive; the message then carries
            // the error, or null on a timeout.
            if (!manager.isActiveMode()) {
                throw new IllegalStateException("config not active: " + result[0]);
            }
            return manager;
        } finally {
            server.stop();
        }
    }
}
