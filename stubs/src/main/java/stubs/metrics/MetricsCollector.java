// Stand-in for the two metrics endpoints of the screen SDK (the Belsario collector and Mixpanel;
// not reachable here): records each GET <path>?data=<Base64 JSON event>, URL-decoded and decoded as
// a server does, and answers "1".
package stubs.metrics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MetricsCollector {

    /** One received event: the request path and the decoded JSON text. */
    public static class Event {
        public final String path;
        public final String json;

        Event(String path, String json) {
            this.path = path;
            this.json = json;
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

    public MetricsCollector(InetSocketAddress address) throws IOException {
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL of a destination served here, e.g. url("/belsario"). */
    public String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    /** The next recorded event, or null when none arrives within the time given. */
    public Event next(long millis) throws InterruptedException {
        return events.poll(millis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        int status = 400;
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("data=")) {
                    byte[] json = Base64.getDecoder().decode(URLDecoder.decode(pair.substring("data=".length()), StandardCharsets.UTF_8));
                    events.add(new Event(exchange.getRequestURI().getPath(), new String(json, StandardCharsets.UTF_8)));
                    status = 200;
                }
            }
        }
        byte[] body = (status == 200 ? "1" : "0").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
