// Stand-in for the PubNub network (not reachable here): a relay on this machine that serves, over
// HTTPS, the calls the pubnub 3.x client makes, and delivers each published message to the
// subscribers of its channel. The TLS certificate is made for the run (keytool) and trusted by
// trustInThisJvm(). Point the client at origin() through the "belsario.pubnub.origin" setting.
//   GET /time/0                                            [timetoken]
//   GET /publish/<pub>/<sub>/<sig>/<channel>/0/<message>   [1,"Sent","<timetoken>"]
//   GET /v2/subscribe/<sub>/<channels>/0?tt=<timetoken>    long poll: messages after tt, with the
//        new timetoken; tt=0 only returns the current timetoken
//   GET /v2/presence/...(/leave, /heartbeat)               {"status":200,...}
package stubs.pubnub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PubnubRelay {

    /**
     * A subscribe is held at most this long, far shorter than PubNub's own server-side hold of
     * several minutes before it answers with no messages.
     */
    private static final long POLL_MILLIS = 5000;

    private static class Message {
        final long timetoken;
        final String subKey;
        final String channel;
        final String json;

        Message(long timetoken, String subKey, String channel, String json) {
            this.timetoken = timetoken;
            this.subKey = subKey;
            this.channel = channel;
            this.json = json;
        }
    }

    private final HttpsServer server;
    private final KeyStore keyStore;
    /**
     * Every published message is kept for the relay's life, so a subscriber with an old timetoken
     * gets all of them; PubNub keeps only a limited recent backlog per channel for catch-up.
     */
    private final List<Message> messages = new ArrayList<>();
    private long lastTimetoken;

    public PubnubRelay(InetSocketAddress address) throws Exception {
        char[] password = UUID.randomUUID().toString().toCharArray();
        keyStore = makeKeyStore(address.getAddress().getHostAddress(), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "PubnubRelay");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** A key pair and self-signed certificate for this address, made by the JDK's keytool. */
    private static KeyStore makeKeyStore(String ip, char[] password) throws Exception {
        File file = File.createTempFile("pubnub-relay", ".p12");
        file.delete();
        String pass = new String(password);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "relay", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=" + ip, "-ext", "SAN=ip:" + ip, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", pass, "-keypass", pass)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        file.delete();
        return store;
    }

    /** Makes HTTPS connections of this JVM trust the relay's certificate (and only it). */
    public void trustInThisJvm() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("relay", keyStore.getCertificate("relay"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** "host:port" of the relay, the value of the client's origin setting. */
    public String origin() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized long nextTimetoken() {
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10000);
        return lastTimetoken;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        String body;
        try {
            if (path.length >= 3 && path[1].equals("time")) {
                body = "[" + nextTimetoken() + "]";
            } else if (path.length >= 8 && path[1].equals("publish")) {
                // The publish key and signature are ignored and the message is stored as given,
                // whereas PubNub rejects an unknown key and a message that is not valid JSON.
                body = publish(path[3], decode(path[5]), decode(path[7]));
            } else if (path.length >= 5 && path[1].equals("v2") && path[2].equals("subscribe")) {
                body = subscribe(path[3], decode(path[4]).split(","), param(query, "tt"));
            } else if (path.length >= 3 && path[1].equals("v2") && path[2].equals("presence")) {
                // Presence calls get a fixed OK and change nothing, unlike PubNub, where leave and
                // heartbeat calls update a channel's occupancy.
                body = "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}";
            } else {
                status = 404;
                body = "{\"status\":404,\"message\":\"Not Found\",\"error\":true}";
            }
        } catch (InterruptedException e) {
            status = 500;
            body = "{\"status\":500,\"message\":\"Interrupted\",\"error\":true}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String publish(String subKey, String channel, String json) {
        long timetoken;
        synchronized (this) {
            timetoken = nextTimetoken();
            messages.add(new Message(timetoken, subKey, channel, json));
            notifyAll();
        }
        return "[1,\"Sent\",\"" + timetoken + "\"]";
    }

    private String subscribe(String subKey, String[] channels, String tt) throws InterruptedException {
        long since = (tt == null || tt.isEmpty()) ? 0 : Long.parseLong(tt);
        if (since == 0) {
            return "{\"t\":{\"t\":\"" + nextTimetoken() + "\",\"r\":1},\"m\":[]}";
        }
        List<String> wanted = Arrays.asList(channels);
        long deadline = System.currentTimeMillis() + POLL_MILLIS;
        synchronized (this) {
            while (true) {
                StringBuilder found = new StringBuilder();
                long last = since;
                for (Message m : messages) {
                    if (m.timetoken > since && m.subKey.equals(subKey) && wanted.contains(m.channel)) {
                        found.append(found.length() == 0 ? "" : ",")
                                .append("{\"a\":\"1\",\"f\":0,\"k\":\"").append(subKey)
                                .append("\",\"c\":\"").append(m.channel).append("\",\"b\":\"").append(m.channel)
                                .append("\",\"p\":{\"t\":\"").append(m.timetoken).append("\",\"r\":1},\"d\":")
                                .append(m.json).append("}");
                        last = m.timetoken;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (found.length() > 0 || left <= 0) {
                    return "{\"t\":{\"t\":\"" + last + "\",\"r\":1},\"m\":[" + found + "]}";
                }
                wait(left);
            }
        }
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return decode(pair.substring(name.length() + 1));
                }
            }
        }
        return null;
    }

    /** Percent-decoding of a path or query part; a "+" stays a plus. */
    private static String decode(String raw) {
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
