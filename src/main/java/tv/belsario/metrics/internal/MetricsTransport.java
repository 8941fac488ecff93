/*
 * Turns an event and its properties into a single GET URL and fires it asynchronously. The event
 * name and property object are wrapped as JSON with event and properties fields, Base64-encoded
 * without line breaks, URL-encoded, and appended as the data query parameter of the destination. A
 * JSON error during encoding drops the event without making a request.
 */
package tv.belsario.metrics.internal;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

class MetricsTransport {
    private static final String LOG_TAG = "MetricsTransport";

    void encodeAndTransmitData(MetricsEvent metricsEvent, MetricsProperties metricsProperties, String destination, final ICommandCallback<Boolean> callback) {
        String encodedURL = encodeData(metricsEvent, metricsProperties, destination);
        // encodeData returns null when the JSON cannot be built.
        if (!TextUtils.isEmpty(encodedURL)) {
            transmit(encodedURL, callback);
        }
    }

    private String encodeData(MetricsEvent metricsEvent, MetricsProperties metricsProperties, String destination) {
        JSONObject jsonObj = new JSONObject();
        try {
            // The enum constant is written by its name.
            jsonObj.put("event", metricsEvent);
            jsonObj.put("properties", metricsProperties.getProperties());

        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Error creating metrics json data: " + e.getLocalizedMessage());
            return null;
        }
        String metricsData = jsonObj.toString();
        // The bytes use the platform default charset. NO_WRAP keeps the output on one line so that
        // no newline ends up in the URL.
        String base64Data = Base64.encodeToString(metricsData.getBytes(), Base64.NO_WRAP);

        // The destination is expected to have no query of its own, since "?data=" is appended
        // directly. The Base64 is URL-encoded, as the server URL-decodes the query (a raw "+"
        // would become a space).
        String encodedURL = String.format("%s?data=%s", destination, Uri.encode(base64Data));
        Logger.d(LOG_TAG, "EncodedURL = " + encodedURL);

        return encodedURL;
    }

    private void transmit(String encodedURL, final ICommandCallback<Boolean> callback) {

        // Use ASYNC HTTP GET
        Logger.d(LOG_TAG, "HTTP GET " + encodedURL);
        // Returns before the request completes. The status code and response body are ignored, and
        // the result reaches the callback only when one is given.
        AsyncHttp.getInstance().get(encodedURL, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (callback != null)
                    callback.onSuccess(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                if (callback != null)
                    callback.onFailure(BelsarioError.newError("Error transmitting metrics event"));
            }
        });

    }
}
