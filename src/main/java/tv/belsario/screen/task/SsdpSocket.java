package tv.belsario.screen.task;

import android.net.Uri;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Scanner;

import tv.belsario.utils.Logger;

public class SsdpSocket {

    public static final String TAG = SsdpSocket.class.getSimpleName();
    private static final String SOCKET_TAG = "BelsarioSSDPSocket";

    public static final String MULTICAST_ADDRESS = "239.255.255.250";
    public static final int PORT = 1900;
    public static final int MAX_RESPONSES = 20;


    // Some search target (ST) headers common to devices we support.  Pass these to sendSearch()
    // to limit the scope of your search for improved efficiency.
    public static final String SEARCH_ALL = "ssdp:all";
    public static final String ROOT_DEVICE = "upnp:rootdevice";
    public static final String WEBOS_SECOND_SCREEN = "urn:lge-com:service:webos-second-screen:1";
    public static final String UDAP_ROOT = "udap:rootservice";
    public static final String DIAL_SERVICE = "urn:dial-multiscreen-org:service:dial:1";
    public static final String ROKU_ECP = "roku:ecp";
    public static final String SONY_IRCC = "urn:schemas-sony-com:service:IRCC:1";
    public static final String SONY_SCALAR_WEB_API = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
    public static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    // Type of notify messages
    public static final String NTS_ALIVE = "ssdp:alive";
    public static final String NTS_BYEBYE = "ssdp:byebye";
    public static final String NTS_UPDATE = "ssdp:update";


    // SSDP specific headers.
    public static final String SERVER_HEADER = "SERVER";
    public static final String USN_HEADER = "USN";
    public static final String APPLICATION_URL_HEADER = "Application-URL";
    public static final String LOCATION_HEADER = "LOCATION";
    public static final String CACHE_CONTROL_HEADER = "CACHE-CONTROL";
    public static final String ST_HEADER = "ST";
    public static final String NT_HEADER = "NT";
    public static final String NTS_HEADER = "NTS";

    public static final String CRLF = "\r\n";
    public static final String NOTIFY_LINE = "NOTIFY * HTTP/1.1";
    public static final String M_SEARCH_LINE = "M-SEARCH * HTTP/1.1";
    public static final String HTTP_OK_LINE = "HTTP/1.1 200 OK";

    /**
     * This function will build an SSDP search request datagram string
     */
    public static String buildSearchMessage(String st) {
        return M_SEARCH_LINE + CRLF
            + "HOST: " + MULTICAST_ADDRESS + ":" + PORT + CRLF
            + "MAN: \"ssdp:discover\"" + CRLF
            + "MX: " + 3 + CRLF
            + ST_HEADER + ": " + st + CRLF
            + CRLF;
    }

    private boolean isSupportedTarget(String st) {
        // The match is exact and case-sensitive, so replies for upnp:rootdevice or ssdp:all, for
        // example, are dropped even though those constants exist.
        return st.equals(DIAL_SERVICE) ||
            st.equals(ROKU_ECP) ||
            st.equals(WEBOS_SECOND_SCREEN) ||
            st.equals(MEDIA_RENDERER) ||
            st.equals(SONY_SCALAR_WEB_API);
    }

    /**
     * Parses an SSDP message into a service instance.
     *
     * @return the service instance, or null for M-SEARCH messages and unsupported targets
     */
    private ServiceInstance parseResponse(String response) {

        // The message is trimmed first so leading blank lines do not become the first line; an
        // empty message makes nextLine throw NoSuchElementException.
        Scanner msgScanner = new Scanner(response.trim());

        // Each header defaults to "NONE"; a missing LOCATION therefore reaches ServiceInstance as
        // "NONE", which SsdpScanner treats as nothing to fetch.
        String serverHeader = "NONE";
        String locationHeader = "NONE";
        String ntHeaderValue = "NONE";
        String uniqueServiceName = "NONE";
        String notSubtype = "NONE";
        String foundIpAddress;

        String firstLine = msgScanner.nextLine();

        // Search requests sent by other hosts arrive on the multicast group and would otherwise be
        // parsed as services.
        if(firstLine.startsWith("M-SEARCH")) {
            Logger.v(TAG, "Received M-SEARCH message - ignoring.");
            return null;
        }

        // NOTIFY only changes logging; announcements and search replies are then parsed the same
        // way.
        if(firstLine.equalsIgnoreCase(NOTIFY_LINE)) {
            Logger.v(TAG, "Received multicast NOTIFY");
        }

        while (msgScanner.hasNextLine()) {
            String line = msgScanner.nextLine();

            /* get the substring before the ':' -- especially helpful for getting the headerName */
            int separatorPos = line.indexOf(':');
            if(separatorPos == -1) {
                continue;
            }
            String headerName = line.substring(0, separatorPos);
            String headerValue = line.substring(separatorPos + 1).trim();

            if(headerName.equalsIgnoreCase(LOCATION_HEADER)) {
                locationHeader = headerValue;
            }
            else if(headerName.equalsIgnoreCase(ST_HEADER) || headerName.equalsIgnoreCase(NT_HEADER)) {
                ntHeaderValue = headerValue;
            }
            else if(headerName.equalsIgnoreCase(NTS_HEADER)) {
                notSubtype = headerValue;
            }
            else if(headerName.equalsIgnoreCase(SERVER_HEADER)) {
                serverHeader = headerValue;
            }
            else if(headerName.equalsIgnoreCase(USN_HEADER)) {
                uniqueServiceName = headerValue;
            }
        }

        foundIpAddress = Uri.parse(locationHeader).getHost();


        Logger.v(TAG, "==========SSDP multicast message========");
        Logger.v(TAG, "firstLine:" + firstLine);
        Logger.v(TAG, "location:" + locationHeader);
        Logger.v(TAG, "st:" + ntHeaderValue);
        Logger.v(TAG, "nts:" + notSubtype);
        Logger.v(TAG, "usn:" + uniqueServiceName);
        Logger.v(TAG, "server:" + serverHeader);
        Logger.v(TAG, "ip:" + (foundIpAddress != null ? foundIpAddress : "null"));
        Logger.v(TAG, "=======================================");

        // Filtering happens after logging, so unsupported messages still appear in the verbose
        // log.
        if (!isSupportedTarget(ntHeaderValue)) {
            return null;
        }

        return new ServiceInstance(ntHeaderValue, foundIpAddress, serverHeader, uniqueServiceName, locationHeader);
    }

    private DatagramSocket unicastSocket;
    private MulticastSocket multicastSocket;
    private InetAddress groupAddress;
    private boolean socketOpen = false;

    public void close() {
        // Cleared first so the next send or receive calls open again. A failed leaveGroup is
        // logged, and the multicast socket is still closed.
        this.socketOpen = false;

        if(this.unicastSocket == null) {
            return;
        }
        this.unicastSocket.close();

        if(this.multicastSocket == null) {
            return;
        }

        try {
            this.multicastSocket.leaveGroup(this.groupAddress);
        } catch (IOException e) {
            Logger.w(TAG, "IOException " + e.toString());
        }

        this.multicastSocket.close();
    }

    public void open() throws IOException {
        try {
            // Create unicast socket for sending search requests
            this.unicastSocket = new DatagramSocket();
            this.unicastSocket.setReuseAddress(true);

            // Create multicast socket for receiving advertisements
            this.groupAddress = InetAddress.getByName(MULTICAST_ADDRESS);

            // Binding to 1900 is needed to receive group traffic, which is sent to that port. The
            // MulticastSocket constructor enables address reuse before binding, so other SSDP
            // clients on this host can share the port.
            this.multicastSocket = new MulticastSocket(PORT);
            this.multicastSocket.setReuseAddress(true);
            this.multicastSocket.joinGroup(this.groupAddress);
            this.multicastSocket.setBroadcast(true);


            this.socketOpen = true;
        } catch (SocketException e) {
            Logger.w(TAG, "Could not create SSDP client socket. " + e.toString());
            this.close();
            throw e;
        }
    }

    public void sendSearch(String st) throws IOException {

        if(!this.socketOpen) {
            this.open();
        }

        try {
            String msgStr = buildSearchMessage(st);
            Logger.v(TAG, "Sending search message =" + msgStr);
            byte[] buf = msgStr.getBytes();

            DatagramPacket pkt;
            // The search goes to the group from the unicast socket, so replies are addressed to
            // that socket's port and read by receiveUnicast.
            pkt = new DatagramPacket(buf, buf.length, this.groupAddress, PORT);
            this.unicastSocket.send(pkt);
        } catch (IOException e) {
            Logger.w(TAG, "Could not send SSDP request " + e.toString());
            // Rethrown so the sending loop in SsdpScanner stops.
            throw e;
        }
    }

    public ServiceInstance receiveMulticast() throws IOException {
        if(!this.socketOpen) {
            this.open();
        }

        // Datagrams longer than 4096 bytes are cut to the buffer size, and only the received
        // length is decoded.
        byte[] buf = new byte[4096];

        DatagramPacket packet = new DatagramPacket(buf, buf.length);

        Logger.v(SOCKET_TAG, "Waiting for multicast SSDP response");
        this.multicastSocket.receive(packet);
        Logger.v(SOCKET_TAG, "Received multicast SSDP response");

        String msg = new String(packet.getData(), 0, packet.getLength());

        return this.parseResponse(msg);
    }

    public ServiceInstance receiveUnicast() throws IOException {
        if(!this.socketOpen) {
            this.open();
        }

        byte[] buf = new byte[4096];

        DatagramPacket packet = new DatagramPacket(buf, buf.length);

        Logger.v(SOCKET_TAG, "Waiting for unicast SSDP response");
        // Blocks until a reply arrives or the socket is closed, which throws.
        this.unicastSocket.receive(packet);
        Logger.v(SOCKET_TAG, "Received unicast SSDP response");

        String msg = new String(packet.getData(), 0, packet.getLength());

        return this.parseResponse(msg);
    }

}
