/*
 * Exposes one shared IHttpClient through a static accessor and forwards every request method
 * unchanged to a wrapped client. getInstance builds the shared object around an
 * HttpUrlConnectionHttpClient the first time it is called, and later calls get that same object
 * back. Each forwarded call returns the wrapped client's Future and passes the response handler
 * straight through. Timeouts, default headers, body encoding and the thread that runs the callback
 * are therefore all decided by the wrapped client, not here.
 */
package tv.belsario.utils.Async;

import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class AsyncHttp implements IHttpClient {

    /**
     * Stays null until the first getInstance call and then keeps the same object for the life of
     * the class.
     */
    private static AsyncHttp sInstance = null;
    /**
     * Set once at construction; every IHttpClient method below delegates to it without changing
     * any argument.
     */
    private final IHttpClient mHttpClient;

    /**
     * Code in the same package can build an instance around any IHttpClient this way; such
     * instances are separate from the one getInstance hands out.
     */
    AsyncHttp(IHttpClient httpClient) {
        this.mHttpClient = httpClient;
    }

    /**
     * The shared object always wraps the default connection-based client, and callers of this
     * method cannot pick another one.
     */
    static public AsyncHttp getInstance() {
        if (sInstance == null) {
            sInstance = new AsyncHttp(new HttpUrlConnectionHttpClient());
        }
        return sInstance;
    }

    // IHttpClient

    @Override
    public Future<?> get(String url, IAsyncHttpResponseHandler responseHandler) {
        // Overloads without a headers map go to the wrapped client's matching overload, so that
        // client decides the defaults; HttpUrlConnectionHttpClient passes null headers.
        return mHttpClient.get(url, responseHandler);
    }

    @Override
    public Future<?> get(String url, Map<String, String> headers, IAsyncHttpResponseHandler responseHandler) {
        return mHttpClient.get(url, headers, responseHandler);
    }

    @Override
    public Future<?> getFast(String url, IAsyncHttpResponseHandler responseHandler) {
        return mHttpClient.getFast(url, responseHandler);
    }

    @Override
    public Future<?> getFast(String url, Map<String, String> headers, IAsyncHttpResponseHandler responseHandler) {
        return mHttpClient.getFast(url, headers, responseHandler);
    }

    @Override
    public Future<?> put(String url, IAsyncHttpResponseHandler responseHandler) {
        return mHttpClient.put(url, responseHandler);
    }

    @Override
    public Future<?> put(String url, Map<String, String> headers, IAsyncHttpResponseHandler responseHandler) {
        return mHttpClient.put(url, headers, responseHandler);
    }

    @Override
    public Future<?> delete(String url, IAsyncHttpResponseHandler responseHandler) {
        return mHttpClient.delete(url, responseHandler);
    }

    @Override
    public Future<?> delete(String url, Map<String, String> headers, IAsyncHttpResponseHandler responseHandler) {
        return mHttpClient.delete(url, headers, responseHandler);
    }

    @Override
    public Future<?> post(String url, Map<String, String> params, IAsyncHttpResponseHandler responseHandler) {
        return mHttpClient.post(url, params, responseHandler);
    }

    @Override
    public Future<?> post(String url, Map<String, String> headers, Map<String, String> params, IAsyncHttpResponseHandler responseHandler) {
        return mHttpClient.post(url, headers, params, responseHandler);
    }

    @Override
    public Future<?> postText(String url, Map<String, String> params, IAsyncHttpResponseHandler responseHandler) {
        return mHttpClient.postText(url, params, responseHandler);
    }

    @Override
    public Future<?> postText(String url, Map<String, String> headers, Map<String, String> params, IAsyncHttpResponseHandler responseHandler) {
        return mHttpClient.postText(url, headers, params, responseHandler);
    }

    @Override
    public Future<?> postJSON(String url, JSONObject params, IAsyncHttpResponseHandler responseHandler) {
        return mHttpClient.postJSON(url, params, responseHandler);
    }

    @Override
    public Future<?> postJSON(String url, Map<String, String> headers, JSONObject params, IAsyncHttpResponseHandler responseHandler) {
        return mHttpClient.postJSON(url, headers, params, responseHandler);
    }

    @Override
    public Future<?> postXML(String url, String body, IAsyncHttpResponseHandler responseHandler) {
        return mHttpClient.postXML(url, body, responseHandler);
    }

    @Override
    public Future<?> postXML(String url, Map<String, String> headers, String body, IAsyncHttpResponseHandler responseHandler) {
        return mHttpClient.postXML(url, headers, body, responseHandler);
    }
}
