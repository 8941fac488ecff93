/*
 * Receives the outcome of a service-info fetch on behalf of an SsdpScanner. A completed
 * ServiceInstance is logged and passed to every listener registered on that scanner, while a
 * failure is only logged and goes no further.
 */
package tv.belsario.screen.task;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

class ServiceInfoCallback implements ICommandCallback<ServiceInstance> {

    final SsdpScanner scanner;

    ServiceInfoCallback(SsdpScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onSuccess(ServiceInstance serviceInstance) {
        long endTimeMillis = System.currentTimeMillis();

        Logger.v(SsdpScanner.PERF_TAG, "---------- SUCCESS Instance dump----------");
        Logger.v(SsdpScanner.PERF_TAG, "Timestamp = " + endTimeMillis);
        Logger.v(SsdpScanner.PERF_TAG, serviceInstance.toString());
        Logger.v(SsdpScanner.PERF_TAG, "----------SUCCESS Instance dump----------");

        this.scanner.notifyListeners(serviceInstance);
    }

    @Override
    public void onFailure(BelsarioError error) {
        String errMsg;
        if (error != null) {
            errMsg = error.getMessage();
        } else {
            // A null error still produces a log line, just with an empty reason.
            errMsg = "";
        }
        Logger.d(SsdpScanner.TAG, "cmdGetServiceInfo failed! " + errMsg);
    }
}
