/*
 * Routes one event to two configured destinations in turn, reading each destination's URL and
 * event filter, plus the shared attribute filter, from the metrics configuration on every send.
 * For each destination, the event is sent only when the URL is non-empty and the event name passes
 * that destination's filter. The properties are then reduced by the attribute filter and handed to
 * MetricsTransport. Configuration errors are logged and become either an empty URL, which
 * suppresses sending, or an empty filter, which matches everything.
 */
package tv.belsario.metrics.internal;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.utils.Logger;

/**
 * Sends each event to the Belsario endpoint, then the Mixpanel endpoint, applying per-destination
 * event filters and a shared attribute filter.
 */
class MetricsRouter {
    private static final String LOG_TAG = "MetricsRouter";

    private final ConfigManager configManager;
    private final MetricsTransport metricsTransport;

    MetricsRouter(ConfigManager configManager) {
        this(configManager, new MetricsTransport());
    }

    MetricsRouter(ConfigManager configManager, MetricsTransport metricsTransport) {
        this.configManager = configManager;
        this.metricsTransport = metricsTransport;
    }

    /**
     * Both sends use the same properties object, so keys removed by the attribute filter during
     * the first send are already absent in the second.
     */
    void send(MetricsEvent metricsEvent, MetricsProperties metricsProperties) {
        // Log to Belsario
        String belsarioURL = getBelsarioURL();
        String belsarioFilter = getBelsarioFilter();
        send(metricsEvent, metricsProperties, belsarioURL, belsarioFilter);

        // Log to Mixpanel
        String mixpanelURL = getMixpanelURL();
        String mixpanelFilter = getMixpanelFilter();
        String mixpanelToken = getMixpanelToken();
        // The token is added after the Belsario send so it is not sent to Belsario; it can still be
        // removed by the attribute filter.
        metricsProperties.put(MetricsProperties.Key.token, mixpanelToken);
        send(metricsEvent, metricsProperties, mixpanelURL, mixpanelFilter);
    }

    /**
     * With an empty or null destination, nothing is checked or sent. No callback is passed, so the
     * outcome of the transmission is not reported back.
     */
    void send(MetricsEvent metricsEvent, MetricsProperties metricsProperties, String destination, String filter) {
        if (!TextUtils.isEmpty(destination)) {
            if (shouldLog(metricsEvent, filter)) {
                String attributeFilter = getAttributeFilter();

                metricsProperties.sanitizeProperties(attributeFilter);
                metricsTransport.encodeAndTransmitData(metricsEvent, metricsProperties, destination, null);
            }
        }
    }

    /**
     * Uses find, so the filter needs to match only part of the name: APP_LAUNCH selects
     * APP_LAUNCH_FAILURE and APP_LAUNCH_CONNECT_STARTED but not VTV_LAUNCH_FAILURE. A filter that
     * fails to compile is logged and the event is let through.
     */
    boolean shouldLog(MetricsEvent metricsEvent, String filter) {
        try {
            Pattern p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(metricsEvent.toString());
            return m.find();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown when checking event filter: " + e.getLocalizedMessage());
        }
        return true;
    }

    /**
     * A null URL from the configuration also counts as empty in the send check, so nothing is
     * sent.
     */
    private String getBelsarioURL() {
        String customerURL;
        try {
            customerURL = configManager.getMetricsConfig().getBelsarioURL();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown when getting belsario URL" + e.getLocalizedMessage());
            // return empty on exception to prevent any logging.
            customerURL = "";
        }
        return customerURL;
    }

    private String getBelsarioFilter() {
        String belsarioFilter;
        try {
            belsarioFilter = configManager.getMetricsConfig().getBelsarioFilter();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown when getting belsario filter" + e.getLocalizedMessage());
            belsarioFilter = "";
        }
        // An empty or missing filter becomes .*, which lets every event through.
        return (TextUtils.isEmpty(belsarioFilter) ? ".*" : belsarioFilter);
    }

    private String getMixpanelURL() {
        String mixPanelURL;
        try {
            mixPanelURL = configManager.getMetricsConfig().getMixpanelURL();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown when getting Mixpanel URL" + e.getLocalizedMessage());
            // return empty on exception to prevent any logging.
            mixPanelURL = "";
        }
        return mixPanelURL;
    }

    private String getMixpanelToken() {
        String mixPanelToken;
        try {
            mixPanelToken = configManager.getMetricsConfig().getMixpanelToken();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown when getting Mixpanel token" + e.getLocalizedMessage());
            // An error yields an empty token, which is still attached to the properties.
            mixPanelToken = "";
        }
        return mixPanelToken;
    }

    private String getMixpanelFilter() {
        String mixFilter;
        try {
            mixFilter = configManager.getMetricsConfig().getMixpanelFilter();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown when getting Mixpanel filter" + e.getLocalizedMessage());
            mixFilter = "";
        }
        return (TextUtils.isEmpty(mixFilter) ? ".*" : mixFilter);
    }

    private String getAttributeFilter() {
        String attribFilter;
        try {
            attribFilter = configManager.getMetricsConfig().getAttributeFilter();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception thrown when getting attribute filter" + e.getLocalizedMessage());
            attribFilter = "";
        }
        // A missing attribute filter becomes .*, which keeps every property.
        return (TextUtils.isEmpty(attribFilter) ? ".*" : attribFilter);
    }

}
