/*
 * Advertising client that answers "UNKNOWN" to both queries; the factory returns it for
 * unrecognised device types.
 */
package tv.belsario.metrics.internal.ads;

public class NoOpAdvertisingIdClient implements AdvertisingIdClientInterface {

    NoOpAdvertisingIdClient() {
    }

    @Override
    public String getLimitAdTracking() {
        return "UNKNOWN";
    }

    @Override
    public String getDeviceIDFA() {
        return "UNKNOWN";
    }
}
