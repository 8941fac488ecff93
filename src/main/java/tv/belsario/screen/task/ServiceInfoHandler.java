/*
 * Turns the HTTP result of a description fetch into the command callback's outcome. A transport
 * failure becomes a COMMAND_FAILED error. On success the shared ServiceInstance, which the
 * DeviceXmlParser writes into, is checked, and a DIAL service also picks up the Application-URL
 * response header before the instance goes to onSuccess.
 */
package tv.belsario.screen.task;

import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

class ServiceInfoHandler extends AsyncXMLHttpResponseHandler<DeviceXmlParser> {

    final ServiceInfoFetcher.FetchCommand command;
    final long startTimeMillis;
    final ICommandCallback callback;

    ServiceInfoHandler(ServiceInfoFetcher.FetchCommand command, DeviceXmlParser parser, long startTimeMillis, ICommandCallback callback) {
        super(parser);
        this.command = command;
        this.startTimeMillis = startTimeMillis;
        this.callback = callback;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error) {
        String errorString;
        if (error != null) {
            errorString = error.getLocalizedMessage();
        } else {
            // Used when no Throwable is supplied, so a failure without one still carries a reason.
            errorString = "Unknown error getting SSDP service info";
        }
        long elapsedTime = System.currentTimeMillis() - this.startTimeMillis;
        Logger.v(this.command.LOG_TAG, "onFailure in " + elapsedTime + " mServiceInstance:" + this.command.serviceInstance.toString());
        Logger.v(this.command.LOG_TAG, "FAILED get to URL=" + this.command.url + " with status=" + statusCode + " and error=" + errorString + " mServiceInstance:" + this.command.serviceInstance.toString());

        this.callback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorString));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers) {
        // A DIAL instance whose manufacturer and modelName are both still UNKNOWN_VALUE is
        // rejected, because the description supplied neither. It is reported as a failure, so
        // listeners never see it. Having either one set is enough to pass.
        if (this.command.serviceInstance.serviceType.equalsIgnoreCase(SsdpSocket.DIAL_SERVICE) && this.command.serviceInstance.manufacturer.equalsIgnoreCase(ServiceInstance.UNKNOWN_VALUE) && this.command.serviceInstance.modelName.equalsIgnoreCase(ServiceInstance.UNKNOWN_VALUE)) {
            this.callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Incomplete DIAL service"));
            return;
        }

        if (this.command.serviceInstance.serviceType.equalsIgnoreCase(SsdpSocket.DIAL_SERVICE)) {
            if (headers != null) {
                for (Header h : headers) {
                    // Header names compare case-insensitively; if several Application-URL headers
                    // arrive, the last one wins.
                    if (h.getName().equalsIgnoreCase("Application-URL")) {
                        this.command.serviceInstance.applicationUrl = h.getValue();
                    }
                }
            }
            Logger.v(this.command.LOG_TAG, "Found DIAL service");
            Logger.v(this.command.LOG_TAG, this.command.serviceInstance.toString());
        }
        this.callback.onSuccess(this.command.serviceInstance);
    }
}
