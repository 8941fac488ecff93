package tv.belsario.config.controller.commands;

import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * Fetches this device's external IP address; the service answers with the address as plain
 * text.
 */
public class FetchExternalIPAddressCommand extends FetchConfigCommand {

    public FetchExternalIPAddressCommand(String url) {
        super(url);
    }

    @Override
    protected void action(final ICommandCallback<String> callback) {
        super.action(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // Trimmed so a trailing newline or spaces in the plain-text body never reach the
                // callback; a null body would throw here.
                callback.onSuccess(response.trim());
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }
}
