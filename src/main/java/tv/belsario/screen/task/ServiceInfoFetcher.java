/*
 * Fetches a service's description document over HTTP and fills the given ServiceInstance from it.
 * fetchServiceInfo wraps the work in a FetchCommand set to two retries. Each time its action runs,
 * it builds a fresh DeviceXmlParser around the same instance and hands the request to
 * ServiceInfoHandler, which reports to the caller's callback.
 */
package tv.belsario.screen.task;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

/**
 * Make an http request to the service URL to fetch additional info for
 * the DIAL service.
 */
public class ServiceInfoFetcher {
    public static final String TAG = ServiceInfoFetcher.class.getSimpleName();
    private final int maxRetries;

    public ServiceInfoFetcher() {
        this.maxRetries = 2;
    }

    public void fetchServiceInfo(String url, ServiceInstance serviceInstance, ICommandCallback<ServiceInstance> callback) {
        new FetchCommand(serviceInstance, url).setRetries(this.maxRetries).execute(callback);
    }

    class FetchCommand extends Command<ServiceInstance> {

        ServiceInstance serviceInstance;
        String url;

        public FetchCommand(ServiceInstance serviceInstance, String url) {
            this.serviceInstance = serviceInstance;
            this.url = url;
        }

        @Override
        protected void action(ICommandCallback<ServiceInstance> callback) {
            // Taken each time action runs, so the handler's logged elapsed time covers only this
            // request.
            long startTime = System.currentTimeMillis();
            DeviceXmlParser parser = new DeviceXmlParser(this.serviceInstance);
            AsyncHttp.getInstance().getFast(this.url, new ServiceInfoHandler(this, parser, startTime, callback));
        }
    }
}
