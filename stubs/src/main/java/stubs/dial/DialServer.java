// Stand-in for the TV's own DIAL server (the device that the screen SDK's SSDP scan looks for):
// answers SSDP M-SEARCHes for the DIAL service (or ssdp:all) on 239.255.255.250:1900 with a
// unicast reply whose LOCATION points at the device description XML, served over HTTP at the
// device's own address together with the Application-URL header.
package stubs.dial;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;

public class DialServer {

    private static final String DIAL_SERVICE = "urn:dial-multiscreen-org:service:dial:1";
    private static final String UUID = "5f1c2d3e-4a5b-6c7d-8e9f-a0b1c2d3e4f5";
    private static final String USN = "uuid:" + UUID + "::" + DIAL_SERVICE;
    public static final String FRIENDLY_NAME = "Living Room TV";
    private static final String SERIAL_NUMBER = "SN0001";

    private final String host;
    private HttpServer http;
    private MulticastSocket ssdp;

    /** @param host the device's own IPv4 address, where the description is served */
    public DialServer(String host) {
        this.host = host;
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, 0), 0);
        http.createContext("/dd.xml", exchange -> {
            byte[] body = deviceDescription().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            // Nothing here serves this /apps/ URL, so a request to it gets the HTTP server's 404,
            // whereas a DIAL server answers under it for each application it knows.
            exchange.getResponseHeaders().add("Application-URL", "http://" + host + ":" + port() + "/apps/");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();

        ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(InetAddress.getByName("239.255.255.250"));
        Thread answerer = new Thread(this::answerSearches, "dial-ssdp");
        answerer.setDaemon(true);
        answerer.start();
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Ends when the socket is closed. */
    private void answerSearches() {
        byte[] buf = new byte[4096];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                ssdp.receive(packet);
                String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                // The ST header is matched only as written, in capitals with one space after the
                // colon, and MX is ignored; a UPnP device reads header names in any case and waits
                // a random time up to MX seconds before replying.
                if (msg.startsWith("M-SEARCH") && (msg.contains("ST: " + DIAL_SERVICE) || msg.contains("ST: ssdp:all"))) {
                    byte[] reply = searchReply().getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private String searchReply() {
        return "HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "EXT:\r\n"
                + "LOCATION: http://" + host + ":" + port() + "/dd.xml\r\n"
                + "SERVER: Linux/6 UPnP/1.0 DialServer/1.0\r\n"
                + "ST: " + DIAL_SERVICE + "\r\n"
                + "USN: " + USN + "\r\n"
                + "\r\n";
    }

    private String deviceDescription() {
        return "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "  <device>\n"
                + "    <deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>\n"
                + "    <friendlyName>" + FRIENDLY_NAME + "</friendlyName>\n"
                + "    <manufacturer>Stand-in</manufacturer>\n"
                + "    <modelName>DIAL stand-in</modelName>\n"
                + "    <modelNumber>1</modelNumber>\n"
                + "    <serialNumber>" + SERIAL_NUMBER + "</serialNumber>\n"
                + "    <UDN>uuid:" + UUID + "</UDN>\n"
                + "  </device>\n"
                + "</root>\n";
    }
}
