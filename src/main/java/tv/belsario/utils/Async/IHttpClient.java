/*
 * Declares asynchronous HTTP GET, getFast, PUT, DELETE and POST calls. POST comes in forms for a
 * parameter map, text, a JSON object and an XML string. Every call has one overload without and
 * one with a map of extra request headers. Each returns a Future for the request, and the outcome
 * goes to the IAsyncHttpResponseHandler, which splits success and failure at status 300.
 */
package tv.belsario.utils.Async;

import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Asynchronous HTTP requests; each result goes to the given response handler.
 */
public interface IHttpClient {

    Future<?> get(String url, IAsyncHttpResponseHandler responseHandler);

    Future<?> get(String url, Map<String, String> headers, IAsyncHttpResponseHandler responseHandler);

    Future<?> getFast(String url, IAsyncHttpResponseHandler responseHandler);

    Future<?> getFast(String url, Map<String, String> headers, IAsyncHttpResponseHandler responseHandler);

    /**
     * PUT takes no body argument, only the URL and optional headers.
     */
    Future<?> put(String url, IAsyncHttpResponseHandler responseHandler);

    Future<?> put(String url, Map<String, String> headers, IAsyncHttpResponseHandler responseHandler);

    Future<?> delete(String url, IAsyncHttpResponseHandler responseHandler);

    Future<?> delete(String url, Map<String, String> headers, IAsyncHttpResponseHandler responseHandler);

    /**
     * The body is given as a map of string parameters.
     */
    Future<?> post(String url, Map<String, String> params, IAsyncHttpResponseHandler responseHandler);

    Future<?> post(String url, Map<String, String> headers, Map<String, String> params, IAsyncHttpResponseHandler responseHandler);

    Future<?> postText(String url, Map<String, String> params, IAsyncHttpResponseHandler responseHandler);

    Future<?> postText(String url, Map<String, String> headers, Map<String, String> params, IAsyncHttpResponseHandler responseHandler);

    /**
     * The body is a JSONObject rather than a string map.
     */
    Future<?> postJSON(String url, JSONObject params, IAsyncHttpResponseHandler responseHandler);

    Future<?> postJSON(String url, Map<String, String> headers, JSONObject params, IAsyncHttpResponseHandler responseHandler);

    /**
     * The body is passed as a ready-made string.
     */
    Future<?> postXML(String url, String body, IAsyncHttpResponseHandler responseHandler);

    Future<?> postXML(String url, Map<String, String> headers, String body, IAsyncHttpResponseHandler responseHandler);
}
