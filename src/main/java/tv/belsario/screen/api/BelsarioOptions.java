/*
 * Carries three SDK settings: a production flag, a device IP sync flag and a JSON object of custom
 * metrics attributes, which stays null unless set. Both flags start true in the private
 * constructor, so an untouched Builder yields production with IP sync on. The Builder and the
 * object's own setters write the same fields, and the object stays mutable after construction.
 */
package tv.belsario.screen.api;

import org.json.JSONObject;

/**
 * Options that control the behavior of the Belsario SDK.
 */
public final class BelsarioOptions {

    private boolean production;
    private boolean deviceIpSyncEnabled;
    private JSONObject customMetricsAttributes;

    private BelsarioOptions() {
        // Set some defaults
        production = true;
        deviceIpSyncEnabled = true;
    }

    /**
     * Builder pattern for constructing BelsarioOptions instances.
     */
    public static class Builder {
        /**
         * The Builder creates its one options object up front, and build() hands back that same
         * object, so Builder setters called after build() change options already returned.
         */
        private BelsarioOptions options = new BelsarioOptions();
        public Builder setCustomMetricsAttributes(JSONObject customMetricsAttributes) {
            options.customMetricsAttributes = customMetricsAttributes;
            return this;
        }
        public Builder enableProduction(boolean production) {
            options.production = production;
            return this;
        }
        public Builder setUseDeviceIPSyncChannel(boolean useDeviceIPSyncChannel) {
            options.deviceIpSyncEnabled = useDeviceIPSyncChannel;
            return this;
        }
        public BelsarioOptions build() {
            return options;
        }
    }

    public void enableProduction(boolean production) {
        this.production = production;
    }

    public JSONObject getCustomMetricsAttributes() {
        return customMetricsAttributes;
    }

    public boolean isProduction() {
        return production;
    }

    public void setCustomMetricsAttributes(JSONObject customMetricsAttributes) {
        this.customMetricsAttributes = customMetricsAttributes;
    }

    /**
     * Writes the same field as enableProduction, so the two calls are interchangeable.
     */
    public void setIsProduction(boolean isProduction) {
        this.production = isProduction;
    }

    public void setUseDeviceIPSyncChannel(boolean useDeviceIPSyncChannel) {
        this.deviceIpSyncEnabled = useDeviceIPSyncChannel;
    }

    public boolean useDeviceIPSyncChannel() {
        return deviceIpSyncEnabled;
    }

}
