package tv.belsario.utils.Async;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handles the response of a request made through an {@link IHttpClient}.
 */
public interface IAsyncHttpResponseHandler {

    /** Called on the UI thread when the request succeeded (status below 300). */
    void sendSuccessMessage(int statusCode, Header[] responseHeaders, byte[] responseBody);

    /** Called on the UI thread when the request failed or the status is 300 or above. */
    void sendFailureMessage(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error);

    /** Reads the response body on the background thread; bufferSize is the content length, or -1. */
    byte[] processResponseBody(InputStream input, int bufferSize) throws IOException;
}
