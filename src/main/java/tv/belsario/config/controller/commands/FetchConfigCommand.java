/*
 * Fetches a config document over HTTP for the URL given at construction and hands the body text to
 * the command callback. action starts an asynchronous GET through the shared AsyncHttp instance
 * and returns at once. The handler then reports once to the callback, with the body as a string on
 * success or a BelsarioError on failure.
 */
package tv.belsario.config.controller.commands;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class FetchConfigCommand extends Command<String> {

    // Constants
    private static final String LOG_TAG = "FetchConfigCommand";

    // Private variables
    private String mURL;

    public FetchConfigCommand(String url) {
        mURL = url;
    }

    @Override
    protected void action(final ICommandCallback<String> callback) {
        Logger.v(LOG_TAG, "fetch url = " + mURL);

        AsyncHttp.getInstance().get(mURL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The bytes are decoded with the platform default charset, and no JSON parsing
                // happens here; the raw text is passed on unchanged.
                String jsonResponse = new String(responseBody);
                Logger.d(LOG_TAG, "JSON Response " + jsonResponse);
                callback.onSuccess(jsonResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure that arrives without a body is reported with the text "unknown"
                // instead of the body.
                String errorStr = "unknown";
                if (responseBody != null) {
                    errorStr = new String(responseBody);
                }

                Logger.d(LOG_TAG, "Config fetch failed for url= " + mURL + " with error=" + errorStr + "and status code=" + statusCode);

                callback.onFailure(BelsarioError.newError(errorStr));
            }
        });
    }

}
