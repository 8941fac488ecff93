package tv.belsario.utils.Async;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base handler that buffers the whole response body into memory and passes it to onSuccess or
 * onFailure.
 */
public abstract class AsyncHttpResponseHandler implements IAsyncHttpResponseHandler {

    // Constant for default buffer size
    public static int BUFFER_SIZE = 4096;

    /**
     * Executed to handle a response to a successful HTTP request
     * @param statusCode - the Status-Code
     * @param responseHeaders - the headers from the HTTP response, if any
     * @param responseBody - the response body, if any
     */
    public abstract void onSuccess(int statusCode, Header[] responseHeaders, byte[] responseBody);

    /**
     * Executed to handle a failed HTTP response
     * @param responseHeaders - the headers sent in the HTTP response, if any
     * @param responseBody - the response body, if any
     * @param error - the cause of the failure
     */
    public abstract void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody,
                                   Throwable error);

    /**
     * @see IAsyncHttpResponseHandler#sendSuccessMessage(int, Header[], byte[])
     */
    @Override
    public void sendSuccessMessage(int statusCode, Header[] responseHeaders, byte[] responseBody) {
        // Runs on whatever thread the client calls this on; the default client calls it from the
        // UI thread.
        onSuccess(statusCode, responseHeaders, responseBody);
    }

    /**
     * @see IAsyncHttpResponseHandler#sendFailureMessage(int, Header[], byte[], Throwable)
     */
    @Override
    public void sendFailureMessage(int statusCode, Header[] responseHeaders, byte[] responseBody,
                                   Throwable error) {
        onFailure(statusCode, responseHeaders, responseBody, error);
    }

    /**
     * @see IAsyncHttpResponseHandler#processResponseBody(InputStream, int)
     */
    @Override
    public byte[] processResponseBody(InputStream input, int bufferSize) throws IOException {

        // Stays null when there is no stream, so callbacks may receive a null body.
        byte[] responseBody = null;

        if (input != null) {
            // A zero or negative size, such as the -1 content length reported when the length is
            // unknown, falls back to BUFFER_SIZE.
            if (bufferSize <= 0) {
                bufferSize = BUFFER_SIZE;
            }

            BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bytesRead = -1;
            byte[] buffer = new byte[bufferSize];

            try {

                // The buffer size only sets the chunk size; reading continues until end of stream,
                // so bodies longer than the reported length are still read in full.
                while((bytesRead = bufferedInputStream.read(buffer, 0, bufferSize)) != -1){
                    baos.write(buffer, 0, bytesRead);
                }
                responseBody = baos.toByteArray();

            } catch(OutOfMemoryError e) {

                // Turns running out of memory into an IOException so the client reports a normal
                // failure instead of crashing its worker.
                System.gc();
                throw new IOException("Response to big to fit into available memory");
            } finally {
                // The stream is closed on every path, including the out-of-memory one.
                input.close();
            }
        }
        return responseBody;
    }
}
