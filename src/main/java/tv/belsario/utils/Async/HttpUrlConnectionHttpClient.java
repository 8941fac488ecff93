/*
 * Sends HTTP requests through HttpURLConnection and reports each outcome to an
 * IAsyncHttpResponseHandler. Each public method fixes the HTTP method, read timeout, default
 * headers and body encoding, then funnels into the seven-argument execute. That method hands a
 * runnable to AsyncManager.runInBackground. The runnable opens the connection, applies the method,
 * headers and body in that order, and reads the status, headers and stream. It lets the handler
 * turn the stream into bytes, logs everything, and then posts success or failure through
 * handleResponse and AsyncManager.runOnUI. Requests share no state: every call builds its own
 * connection and header map.
 */
package tv.belsario.utils.Async;

import android.net.Uri;


import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * Implementation of HttpURLConnection based HTTP client
 *
 */
public class HttpUrlConnectionHttpClient implements IHttpClient {

    private static final String LOG_TAG = "HttpUrlConnectionHttpClient";

    // Constants for HTTP Methods
    static final String HEAD = "HEAD";
    static final String GET = "GET";
    static final String POST = "POST";
    static final String PUT = "PUT";
    static final String DELETE = "DELETE";
    static final String OPTIONS = "OPTIONS";
    static final String TRACE = "TRACE";

    // Maximum time to wait before abandoning a connection
    static final int DEFAULT_CONNECTION_TIMEOUT = 5000;

    // Maximum time to wait before abandoning a read
    static final int SHORT_READ_TIMEOUT = 5000;

    // Maximum time to wait before abandoning a read
    static final int LONG_READ_TIMEOUT = 40000;


    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> get(String url, IAsyncHttpResponseHandler responseHandler) {
        // Passing null headers means no caller headers are set on the connection.
        return get(url, null, responseHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> get(String url, Map<String,String> headers, IAsyncHttpResponseHandler responseHandler) {
        // A plain GET allows LONG_READ_TIMEOUT (40000 ms) of read inactivity, while getFast
        // differs only in using SHORT_READ_TIMEOUT (5000 ms).
        return execute(url, GET, headers, null, responseHandler, LONG_READ_TIMEOUT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> getFast(String url, IAsyncHttpResponseHandler responseHandler) {
        return getFast(url, null, responseHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> getFast(String url, Map<String,String> headers, IAsyncHttpResponseHandler responseHandler) {
        return execute(url, GET, headers, null, responseHandler, SHORT_READ_TIMEOUT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> put(String url, IAsyncHttpResponseHandler responseHandler) {
        return put(url, null, responseHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> put(String url, Map<String,String> headers, IAsyncHttpResponseHandler responseHandler) {
        // No body is passed, so this PUT sends only the URL and headers, and the read timeout
        // comes from the five-argument execute.
        return execute(url, PUT, headers, null, responseHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> delete(String url, IAsyncHttpResponseHandler responseHandler) {
        return delete(url, null, responseHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> delete(String url, Map<String,String> headers, IAsyncHttpResponseHandler responseHandler) {
        return execute(url, DELETE, headers, null, responseHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> post(String url, Map<String,String> params, IAsyncHttpResponseHandler responseHandler) {
        return post(url, null, params, responseHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> post(String url, Map<String,String> headers, Map<String,String> params, IAsyncHttpResponseHandler responseHandler) {
        // The caller's map is copied before the defaults are added, so it is never modified; a
        // null map becomes an empty one.
        Map<String, String> aggregatedHeaders = headers != null ? new HashMap<>(headers) : new HashMap<String, String>();
        // put overwrites any Accept or Content-Type the caller supplied, so these two defaults
        // always take precedence.
        aggregatedHeaders.put("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        aggregatedHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        // Params are form-encoded in the map's iteration order, e.g. {name=a b, id=7} becomes
        // name=a%20b&id=7; null params mean no body is written.
        return execute(url, POST, aggregatedHeaders, encodeRequestBody(params), responseHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> postText(String url, Map<String,String> params, IAsyncHttpResponseHandler responseHandler) {
        return postText(url, null, params, responseHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> postText(String url, Map<String,String> headers, Map<String,String> params, IAsyncHttpResponseHandler responseHandler) {
        Map<String, String> aggregatedHeaders = headers != null ? new HashMap<>(headers) : new HashMap<String, String>();
        // Uses the same copy-then-override step as post, but the body is still the form-encoded
        // params, labelled text/plain.
        aggregatedHeaders.put("Content-Type", "text/plain");
        return execute(url, POST, aggregatedHeaders, encodeRequestBody(params), responseHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> postJSON(String url, JSONObject params, IAsyncHttpResponseHandler responseHandler) {
        return postJSON(url, null, params, responseHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> postJSON(String url, Map<String,String> headers, JSONObject params, IAsyncHttpResponseHandler responseHandler) {
        Map<String, String> aggregatedHeaders = headers != null ? new HashMap<>(headers) : new HashMap<String, String>();
        // The body is JSONObject.toString(), and a null object means no body is written.
        aggregatedHeaders.put("Content-Type", "application/json");
        return execute(url, POST, aggregatedHeaders, encodeRequestBody(params), responseHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> postXML(String url, String body, IAsyncHttpResponseHandler responseHandler) {
        return postXML(url, null, body, responseHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> postXML(String url, Map<String,String> headers, String body, IAsyncHttpResponseHandler responseHandler) {
        Map<String, String> aggregatedHeaders = headers != null ? new HashMap<>(headers) : new HashMap<String, String>();
        aggregatedHeaders.put("Content-Type", "text/xml");
        // The XML string is sent as given; its only conversion is to UTF-8 bytes in
        // setRequestBody.
        return execute(url, POST, aggregatedHeaders, body, responseHandler);
    }

    private Future<?> execute(String url, String method, Map<String,String> headers, String params, final IAsyncHttpResponseHandler responseHandler) {
        // PUT, DELETE and POST wait for data as long as a plain GET does.
        return execute(url, method, headers, params, responseHandler, LONG_READ_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT);
    }

    /**
     * The GET variants use this to choose between the long and short read timeouts while keeping
     * the 5000 ms connect timeout.
     */
    private Future<?> execute(String url, String method, Map<String,String> headers, String params, final IAsyncHttpResponseHandler responseHandler, int readTimeout) {
        return execute(url, method, headers, params, responseHandler, readTimeout, DEFAULT_CONNECTION_TIMEOUT);
    }

    /**
     * Sends an HTTP request.
     * @param requestUrl - the url to send the request to
     * @param requestHttpMethod - the HTTP Method to use
     * @param requestHeaders - the headers to include in the request, or null if none
     * @param requestBody - the body to send with the request as a String object, or null if none
     * @param readTimeout - time in milliseconds to read data from stream after connection
     * @param connectTimeout - time in milliseconds to make a connection before timeout
     * @param responseHandler to invoke when the request is completed, or null if the response can be ignored
     */
    Future<?> execute(final String requestUrl,
                      final String requestHttpMethod,
                      final Map<String,String> requestHeaders,
                      final String requestBody,
                      final IAsyncHttpResponseHandler responseHandler,
                      final int readTimeout,
                      final int connectTimeout) {
                
        // The Future comes from AsyncManager.runInBackground, and the runnable catches every
        // Exception from the request, so request failures reach the handler rather than the
        // Future.
        return AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                // These starting values are what the log and handler see if an exception fires
                // before they are filled in: code -1 and null headers and body.
                int resCode = -1;
                byte[] responseBody = null;
                Header[] responseHeaders = null;
                int resContentLength = -1;
                Throwable t = null;
                try {
                    // Order matters here. Method, headers and body must be set before
                    // getResponseCode sends the request, and HttpURLConnection throws
                    // IllegalStateException if headers are set after the output stream is opened.
                    HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
                    httpUrlConnection.setConnectTimeout(connectTimeout);
                    httpUrlConnection.setReadTimeout(readTimeout);
                    setRequestMethod(httpUrlConnection, requestHttpMethod);
                    setRequestHeaders(httpUrlConnection, requestHeaders);
                    setRequestBody(httpUrlConnection, requestBody);

                    // This call sends the request and blocks for up to the connect and read
                    // timeouts.
                    resCode = httpUrlConnection.getResponseCode();
                    responseHeaders = getResponseHeaders(httpUrlConnection);
                    // getContentLength is -1 when the length is unknown. That value becomes
                    // processResponseBody's buffer size, and AsyncHttpResponseHandler swaps any
                    // value of 0 or less for its BUFFER_SIZE of 4096.
                    resContentLength = httpUrlConnection.getContentLength();
                    InputStream inputStreamResponse = getResponseBodyStream(httpUrlConnection);
                    // Without a handler the stream is never read and responseBody stays null.
                    if (responseHandler != null) {
                        responseBody = responseHandler.processResponseBody(inputStreamResponse, resContentLength);
                    }
                } catch (Exception e) {
                    // Any failure, including a timeout or an IOException thrown by the handler, is
                    // kept and later reported through the failure callback instead of being
                    // thrown.
                    t = e;
                }

                // Logging runs on the request thread, before the callback is posted.
                logRequest(requestUrl, requestHttpMethod, requestHeaders, requestBody, resCode, responseHeaders, resContentLength, responseBody, t);
                handleResponse(resCode, responseHeaders, responseBody, t, responseHandler);
            }
        });
    }

    // Setters

    private void setRequestMethod(HttpURLConnection httpUrlConnection, String requestHttpMethod) throws ProtocolException {
        httpUrlConnection.setRequestMethod(requestHttpMethod);
        // Only POST enables output; the GET, PUT and DELETE callers in this class always pass a
        // null body.
        if (POST.equals(requestHttpMethod)) {
            httpUrlConnection.setDoOutput(true);
        }
    }

    private void setRequestHeaders(HttpURLConnection httpUrlConnection, Map<String,String> requestHeaders) {
        if (requestHeaders != null) {
            for (Map.Entry<String, String> requestHeader : requestHeaders.entrySet()) {
                // setRequestProperty replaces any earlier value for the same key, so each map
                // entry yields one header value.
                httpUrlConnection.setRequestProperty(requestHeader.getKey(), requestHeader.getValue());
            }
        }
    }

    /**
     * Uri.Builder percent-encodes each key and value into a query string, and null params return
     * null.
     */
    private String encodeRequestBody(Map<String, String> params) {
        Uri uri = null;
        if (params != null) {
            Uri.Builder builder = new Uri.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            uri = builder.build();
        }

        return (uri != null)? uri.getEncodedQuery(): null;
    }

    private String encodeRequestBody(JSONObject params) {
        String encodedParams = null;
        if (params != null) {
            encodedParams = params.toString();
        }
        return encodedParams;
    }

    private void setRequestBody(HttpURLConnection httpUrlConnection, String body) throws IOException {
        if (body != null) {
            // The body is encoded as UTF-8 bytes whatever charset the Content-Type header names.
            byte[] requestBody = body.getBytes("UTF-8");

            // Getting the output stream opens the connection, which is why headers are applied
            // first; closing it completes the body before getResponseCode.
            OutputStream dataOutputStream = httpUrlConnection.getOutputStream();
            dataOutputStream.write(requestBody);
            dataOutputStream.close();
        }
    }


    // Getters

    private Header[] getResponseHeaders(HttpURLConnection httpUrlConnection) {
        Map<String, List<String>> headersMap = httpUrlConnection.getHeaderFields();
        // A null map gives a null array. Entries with a null key, which HttpURLConnection uses for
        // the status line, are skipped.
        List<Header> headers = (headersMap != null) ? new ArrayList<Header>() : null;
        if (headersMap != null) {
            for (Map.Entry<String, List<String>> headerField : headersMap.entrySet()) {
                if (headerField != null && headerField.getKey() != null) {
                    // A header keeps all of its values together, e.g. two Set-Cookie lines become
                    // one Header built from a two-element list.
                    headers.add(new Header(headerField.getKey(), headerField.getValue()));
                }
            }
        }

        Header[] responseHeaders = null;
        if (headers != null) {
            responseHeaders = headers.toArray(new Header[headers.size()]);
        }

        return responseHeaders;
    }

    private InputStream getResponseBodyStream(HttpURLConnection httpUrlConnection) throws IOException {
        // Codes below 300 read the normal stream. Codes of 300 and above read the error stream,
        // which can be null when the server sent no body; AsyncHttpResponseHandler then returns a
        // null body.
        return (httpUrlConnection.getResponseCode() < 300) ? httpUrlConnection.getInputStream() :
                httpUrlConnection.getErrorStream();
    }

    private void handleResponse(final int responseCode,
                        final Header[] responseHeaders,
                        final byte[] responseBody,
                        final Throwable exception, final IAsyncHttpResponseHandler responseHandler) {

        // The handler is called through AsyncManager.runOnUI, not on the thread that performed the
        // request.
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (responseHandler != null) {
                    // Success needs both no exception and a code below 300. A 404 with a body goes
                    // to sendFailureMessage, and so does an exception that leaves the code at -1.
                    if (exception == null && responseCode < 300) {
                        responseHandler.sendSuccessMessage(responseCode, responseHeaders, responseBody);
                    } else {
                        responseHandler.sendFailureMessage(responseCode, responseHeaders, responseBody, exception);
                    }
                }
            }
        });
    }

    // logging
    private void logRequest(String requestUrl,
                            String requestMethod,
                            Map<String,String> requestHeaders,
                            String requestBody,
                            int resCode,
                            Header[] responseHeaders,
                            int resContentLength,
                            byte[] responseBody,
                            Throwable exception) {

        String response = null;
        try {
            // Building a String from a null body throws, which leaves response null, so a missing
            // body logs as null.
            response = new String(responseBody, "UTF-8");
        } catch (Exception e) {
            // no response body to log
        }

        String exceptionStr = (exception != null) ? exception.getMessage() : null;
        // The array is wrapped in a list so the log shows each Header's toString rather than the
        // array's identity string.
        List<Header> responseHeadersList = (responseHeaders != null) ? new ArrayList<Header>(Arrays.asList(responseHeaders)) : null;
        Logger.v(LOG_TAG, "-----------------------------------------\n" +
                "Request URL:      " + requestUrl + "\n" +
                "Request Method:   " + requestMethod + "\n" +
                "Request Headers:  " + requestHeaders + "\n" +
                "Request Body:     " + requestBody + "\n" +
                "Response Code:    " + resCode + "\n" +
                "Response Headers: " + responseHeadersList + "\n" +
                "Response Length:  " + resContentLength + "\n" +
                "Response:         " + response + "\n" +
                "Exception:        " + exceptionStr + "\n"
        );
    }

}
