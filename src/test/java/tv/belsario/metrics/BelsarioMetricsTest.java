/*
 * Robolectric tests that log metric events through a BelsarioMetrics built from an already
 * fetched, active config, then read what a local collector on port 18091 receives. collect drains
 * events until its deadline and keys each one by request path and event name, keeping its
 * properties object. The tests check that one event reaches both destinations with its properties,
 * that each destination drops what its filter excludes, and that a title whose Base64 contains a
 * plus arrives intact.
 */
package tv.belsario.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.metrics.MetricsCollector;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.sync.ActiveConfig;

/**
 * Metrics of the screen (receiver) side, routed by the config of stubs/config/sync-test.json:
 * events matching "^SCREEN_" go to /belsario, those matching "LAUNCHED$" to /mixpanel as well.
 */
@RunWith(RobolectricTestRunner.class)
public class BelsarioMetricsTest {

    private MetricsCollector collector;
    private BelsarioMetrics metrics;

    @Before
    public void setUp() throws Exception {
        // The collector is created before the config is fetched and before anything is logged, so
        // no event is sent before it exists.
        collector = new MetricsCollector(new InetSocketAddress("127.0.0.1", 18091));
        ConfigManager manager = ActiveConfig.fetch();
        // The brand in this JSON object reaches the events as the CUSTOM_BRAND property, as the
        // first test checks.
        metrics = new BelsarioMetrics(RuntimeEnvironment.getApplication(), manager,
                new JSONObject().put("brand", "teltarix"), false);
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    private static MetricsProperties videoProperties() {
        MetricsProperties properties = new MetricsProperties();
        properties.put(MetricsProperties.Key.VIDEO_ID, "guid-1");
        return properties;
    }

    /** The events that arrive within the time given, by path and then event name. */
    private Map<String, JSONObject> collect(long millis) throws Exception {
        Map<String, JSONObject> events = new HashMap<>();
        long end = System.currentTimeMillis() + millis;
        MetricsCollector.Event event;
        // Each wait is at least 1 ms, so the remaining time passed to next never drops to zero or
        // below. The loop ends when next returns null. If one path receives the same event name
        // twice, the later properties replace the earlier ones.
        while ((event = collector.next(Math.max(1, end - System.currentTimeMillis()))) != null) {
            JSONObject json = new JSONObject(event.json);
            events.put(event.path + " " + json.getString("event"), json.getJSONObject("properties"));
        }
        return events;
    }

    @Test
    public void loggedEventReachesBothDestinationsWithItsProperties() throws Exception {
        metrics.log(MetricsEvent.SCREEN_LAUNCHED, videoProperties());

        Map<String, JSONObject> events = collect(3000);
        // There are two entries, one for each destination of this single event.
        assertEquals(2, events.size());
        JSONObject belsario = events.get("/belsario SCREEN_LAUNCHED");
        assertNotNull(belsario);
        assertEquals("guid-1", belsario.getString("VIDEO_ID"));
        assertEquals("teltarix", belsario.getString("CUSTOM_BRAND"));
        assertEquals("firetv", belsario.getString("SCREEN_DEVICE_TYPE"));
        // The copy sent to the second destination carries a token property instead of the fields
        // checked above.
        assertEquals("token-1", events.get("/mixpanel SCREEN_LAUNCHED").getString("token"));
    }

    @Test
    public void eachDestinationDropsTheEventsItsFilterExcludes() throws Exception {
        // NEW_SESSION matches neither pattern, so nothing arrives within 1.5 s.
        metrics.log(MetricsEvent.NEW_SESSION, videoProperties());
        assertTrue(collect(1500).isEmpty());

        metrics.log(MetricsEvent.SCREEN_TV_VIEW, videoProperties());
        // SCREEN_TV_VIEW starts with SCREEN_ but does not end in LAUNCHED, so only the /belsario
        // destination receives it.
        assertEquals(Collections.singleton("/belsario SCREEN_TV_VIEW"), collect(2000).keySet());
    }

    @Test
    public void aPayloadWhoseBase64HasAPlusArrivesWhole() throws Exception {
        MetricsProperties properties = new MetricsProperties();
        properties.put(MetricsProperties.Key.VIDEO_TITLE, "Coming up >>>>>"); // ">>>" is "Pj4+" in Base64
        metrics.log(MetricsEvent.SCREEN_TV_VIEW, properties);
        // If the plus were read as a form-encoded space, the decoded title would differ, so an
        // unchanged title shows the payload was kept whole.
        assertEquals("Coming up >>>>>", collect(2000).get("/belsario SCREEN_TV_VIEW").getString("VIDEO_TITLE"));
    }
}
