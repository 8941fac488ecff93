package tv.belsario.metrics.internal.ads;

/**
 * Interface that defines methods to get ID for Advertising (IDFA).
 */
public interface AdvertisingIdClientInterface {

    /**
     * Returns one of the following values:
     *
     * <ul>
     *     <li>"true" or "false" as received from the platform</li>
     *     <li>"UNKNOWN" if there were any errors checking LAT</li>
     * </ul>
     *
     * @return Limit Ad Tracking value.
     */
    String getLimitAdTracking();

    /**
     * Returns one of the following values:
     * <ul>
     *     <li>IDFA as received from the platform</li>
     *     <li>"UNKNOWN" if there were any errors getting IDFA</li>
     * </ul>
     *
     * @return Advertising ID of the device.
     */
    String getDeviceIDFA();
}
