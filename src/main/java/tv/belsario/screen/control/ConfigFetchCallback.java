/*
 * Receives the outcome of the config fetch for a ScreenController. Success marks the config ready,
 * enables metrics and then has the controller handle its connection state; failure marks it not
 * ready and disables the SDK.
 */
package tv.belsario.screen.control;

import tv.belsario.config.api.SDKMode;
import tv.belsario.screen.metrics.MetricsHelper;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Handles the result of fetching the config.
 *
 */
class ConfigFetchCallback implements ICommandCallback<SDKMode> {

	final ScreenController controller;

	ConfigFetchCallback(ScreenController controller) {
		this.controller = controller;
	}

	@Override
	public void onSuccess(SDKMode sdkMode) {
		Logger.d("VZBSDK_ScreenController", "Successfully fetched config.");

		// The flag is set before metrics are enabled and before handleConnectionState runs.
		controller.configReady = true;

		Logger.d("VZBSDK_ScreenController", "Enabling metrics adapter ...");
		MetricsHelper.enable();

		controller.handleConnectionState();
	}

	@Override
	public void onFailure(BelsarioError error) {
		Logger.d("VZBSDK_ScreenController", "Failed fetching config");
		controller.configReady = false;
		controller.disableSdk();
	}
}
