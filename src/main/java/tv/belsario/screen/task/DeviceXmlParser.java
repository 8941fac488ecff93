/*
 * SAX handler that copies the text of known child elements of a UPnP device description into the
 * ServiceInstance it was built with, so parsing changes the caller's object in place. Element
 * names match case-insensitively, and text is taken only while inside a device element. ProductCap
 * and the X_DIALEX tags go into this handler's own fields instead of the instance. Text is
 * gathered per element and reset at each start tag.
 */
package tv.belsario.screen.task;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceXmlParser extends DefaultHandler {
    public static final String TAG = "SSDPXMLParser";
    private ServiceInstance serviceInstance;

    //Dialex extension tags
    private String dialexDeviceId;
    private String dialexDeviceType;

    private String productCap;

    //Stack maintenance
    boolean inDevice = false;
    /**
     * Name of the open element; endElement clears it so whitespace between tags is not assigned to
     * anything.
     */
    private String currentElement = null;
    // The parser may hand one element's text over in several chunks (e.g. around "&amp;").
    private StringBuilder currentText = new StringBuilder();

    /**
     * The three extension fields start as UNKNOWN_VALUE, matching the defaults ServiceInstance
     * gives its own fields.
     */
    public DeviceXmlParser(ServiceInstance inDeviceInfo) {
        this.serviceInstance = inDeviceInfo;
        this.dialexDeviceId = ServiceInstance.UNKNOWN_VALUE;
        this.dialexDeviceType = ServiceInstance.UNKNOWN_VALUE;
        this.productCap = ServiceInstance.UNKNOWN_VALUE;
    }

    public ServiceInstance getServiceInstance() {
        return this.serviceInstance;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (this.inDevice == true && this.currentElement != null) {
            // The whole text gathered so far is written on every chunk, so the last call leaves
            // the full value: "A &amp; B" delivered as "A ", "&", " B" assigns "A ", then "A &",
            // then "A & B".
            String currentValue = this.currentText.append(ch, start, length).toString();

            if (this.currentElement.equalsIgnoreCase("deviceType")) {
                this.serviceInstance.deviceType = currentValue;
            } else if (this.currentElement.equalsIgnoreCase("manufacturer")) {
                this.serviceInstance.manufacturer = currentValue;
            } else if (this.currentElement.equalsIgnoreCase("modelName")) {
                this.serviceInstance.modelName = currentValue;
            } else if (this.currentElement.equalsIgnoreCase("modelNumber")) {
                this.serviceInstance.modelNumber = currentValue;
            } else if (this.currentElement.equalsIgnoreCase("modelDescription")) {
                this.serviceInstance.modelDescription = currentValue;
            } else if (this.currentElement.equalsIgnoreCase("friendlyName")) {
                this.serviceInstance.friendlyName = currentValue;
            } else if (this.currentElement.equalsIgnoreCase("UDN")) {
                this.serviceInstance.udn = currentValue;
            } else if (this.currentElement.equalsIgnoreCase("serialNumber")) {
                this.serviceInstance.serialNumber = currentValue;
            } else if (this.currentElement.equalsIgnoreCase("ProductCap")) {
                this.productCap = currentValue;
            } else if (this.currentElement.equalsIgnoreCase("X_DIALEX_DeviceID")) {
                this.dialexDeviceId = currentValue;
            } else if (this.currentElement.equalsIgnoreCase("X_DIALEX_DeviceType")) {
                this.dialexDeviceType = currentValue;
            }
        }
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        // Check if we're ending a container
        if (localName.equalsIgnoreCase("device")) {
            this.inDevice = false;
        }

        this.currentElement = null;
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        this.currentElement = localName;
        // Clearing here keeps the previous element's text from being prepended to this one.
        this.currentText.setLength(0);

        if (localName.equalsIgnoreCase("device")) {
            this.inDevice = true;
        }
    }
}
