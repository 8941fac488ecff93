/*
 * Plain mutable record for one discovered SSDP service. It holds the fields from the search
 * response, the fields filled later from the description XML, and the Application-URL. Every
 * descriptive field starts as UNKNOWN_VALUE, which other code checks to tell missing data apart.
 * getUuid and getFireTvId derive identifiers from the USN.
 */
package tv.belsario.screen.task;

public class ServiceInstance {

    /**
     * Set from serviceType in the constructor and copied by copyFrom; later changes to serviceType
     * do not update it.
     */
    public boolean isDial;
    public String ipAddress;

    public String location;
    public String server;
    public String serviceType;
    public String usn;

    public String dialVersion;

    public String applicationUrl;
    public String friendlyName;
    public String serialNumber;
    public String udn;
    public String deviceType;
    public String modelName;
    public String modelNumber;
    public String modelDescription;
    public String manufacturer;

    public static final String TAG = "SSDPServiceInstance";
    public static final String UNKNOWN_VALUE = "UNKNOWN";

    public ServiceInstance() {
        // ipAddress is the only field left null here. serviceType must be non-null because the
        // main constructor calls equalsIgnoreCase on it.
        this(UNKNOWN_VALUE, null, UNKNOWN_VALUE, UNKNOWN_VALUE, UNKNOWN_VALUE);
    }

    public ServiceInstance(String serviceType, String ipAddress, String server, String usn, String location) {
        this.isDial = serviceType.equalsIgnoreCase(SsdpSocket.DIAL_SERVICE);
        this.ipAddress = ipAddress;
        this.serviceType = serviceType;
        this.server = server;
        this.usn = usn;
        this.location = location;

        this.dialVersion = UNKNOWN_VALUE;
        this.applicationUrl = UNKNOWN_VALUE;
        this.friendlyName = UNKNOWN_VALUE;
        this.serialNumber = UNKNOWN_VALUE;
        this.udn = UNKNOWN_VALUE;
        this.deviceType = UNKNOWN_VALUE;
        this.modelName = UNKNOWN_VALUE;
        this.modelNumber = UNKNOWN_VALUE;
        this.modelDescription = UNKNOWN_VALUE;
        this.manufacturer = UNKNOWN_VALUE;
    }

    /**
     * Field-by-field copy; the String fields are immutable, so the copy can be changed without
     * affecting the source.
     */
    public ServiceInstance(ServiceInstance that) {
        this.copyFrom(that);
    }

    /**
     * @return "firetv:" followed by the USN from index 29 on, or "NONE" if the
     * USN's second ':'-separated field is shorter than 32 characters.
     */
    public String getFireTvId() {
        String[] parts = this.usn.split(":");
        String id = "NONE";
        if (parts.length >= 2 && parts[1].length() >= 32) {
            id = "firetv:" + this.usn.substring(29, this.usn.length());
        }
        return id;
    }

    public void copyFrom(ServiceInstance that) {
        this.isDial = that.isDial;
        this.ipAddress = that.ipAddress;
        this.serviceType = that.serviceType;
        this.server = that.server;
        this.usn = that.usn;
        this.location = that.location;

        this.dialVersion = that.dialVersion;
        this.applicationUrl = that.applicationUrl;
        this.friendlyName = that.friendlyName;
        this.serialNumber = that.serialNumber;
        this.udn = that.udn;
        this.deviceType = that.deviceType;
        this.modelName = that.modelName;
        this.modelNumber = that.modelNumber;
        this.modelDescription = that.modelDescription;
        this.manufacturer = that.manufacturer;
    }

    /**
     * @return The unique device id that we create for this device: "uuid:" followed by
     * the USN from index 29 on, or "NONE" if the USN's second ':'-separated field is
     * shorter than 32 characters.
     */
    public String getUuid() {
        // The substring cannot go out of range. When the check passes, parts[1] starts at index 1
        // or later and is at least 32 characters long, so the USN has at least 33 characters.
        // Example: the default USN "UNKNOWN" splits into one part and yields "NONE".
        String[] parts = this.usn.split(":");
        String uuid = "NONE";
        if (parts.length >= 2 && parts[1].length() >= 32) {
            uuid = "uuid:" + this.usn.substring(29, this.usn.length());
        }
        return uuid;
    }
}
