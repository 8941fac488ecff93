package tv.belsario.metrics;

import android.content.Context;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.internal.ReceiverMetricsImpl;
import tv.belsario.metrics.internal.SenderMetricsImpl;
import tv.belsario.utils.Async.AsyncManager;

/**
 * Facade that picks the sender or receiver implementation once and moves logging off the caller's
 * thread.
 */
public class BelsarioMetrics implements IMetrics {

    private final IMetrics metricsImpl;

    public BelsarioMetrics(Context context, ConfigManager configManager, JSONObject customAttributes, boolean isSender) {
        metricsImpl = createMetricsImpl(context, configManager, customAttributes, isSender);
    }

    /**
     * isSender chooses the implementation once; it cannot be changed after construction.
     */
    private IMetrics createMetricsImpl(Context context, ConfigManager configManager, JSONObject customAttributes, boolean isSender) {
        return isSender ? new SenderMetricsImpl(context, configManager, customAttributes) :
                new ReceiverMetricsImpl(context, configManager, customAttributes);
    }

    /**
     * Sets customized attributes for the Belsario metrics.
     *
     * @param customAttributes JSON object containing key/value pairs as attributes.
     */
    @Override
    public void setCustomAttributes(final JSONObject customAttributes) {
        // Runs synchronously, unlike log, so a log call queued earlier may already pick up these
        // attributes.
        metricsImpl.setCustomAttributes(customAttributes);
    }

    /**
     * Logs a new metrics event.  The event will be filtered and attributes scrubbed
     * according to the configured metrics filters.
     *
     * @param event      Event to send.
     * @param properties Event attributes.
     */
    @Override
    public void log(final MetricsEvent event, final MetricsProperties properties) {
        // Log on a background thread
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                metricsImpl.log(event, properties);
            }
        });
    }

}
