package tv.belsario.metrics;

import org.json.JSONObject;

/**
 * Entry point for metrics; implementations merge custom and base attributes into each event before
 * routing it to the configured destinations.
 */
public interface IMetrics {

    /**
     * Sets customized attributes for the Belsario metrics.
     * @param customAttributes JSON object containing key/value pairs as attributes.
     */
    void setCustomAttributes(JSONObject customAttributes);

    /**
     * Logs a new metrics event.  The event will be filtered and attributes scrubbed
     * according to the configured metrics filters.
     * @param metricsEvent Event to send.
     * @param metricsProperties Event attributes.
     */
    void log(MetricsEvent metricsEvent, MetricsProperties metricsProperties);
}
