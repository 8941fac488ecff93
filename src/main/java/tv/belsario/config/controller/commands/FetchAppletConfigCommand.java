package tv.belsario.config.controller.commands;

/**
 * Fetches the applet config and hands the raw response body to the callback; parsing is left to
 * the caller.
 */
public class FetchAppletConfigCommand extends FetchConfigCommand {

    /**
     * No override, so the inherited fetch behaviour applies as is.
     */
    public FetchAppletConfigCommand(String url) {
        super(url);
    }
}
