// Stand-in for the screen SDK's config service (not in the tree): serves each app id's config from
// the data file stubs/config/<appId>.json on the classpath, over plain HTTP.
//   GET /apps/<appId>/<screen/firetv|remote/android|unknown/unknown>  the file's "data", with the
//                                      caller's address as "externalIpAddress"; 404 for an unknown app
//   GET /apps/<appId>/applet/firetv    the file's "applet" object; 404 when it has none
//   GET /ip                            the caller's address, as plain text
package stubs.config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigServer {

    private static final List<String> DEVICE_PATHS = Arrays.asList("screen/firetv", "remote/android", "unknown/unknown");

    private final HttpServer server;
    /** Requests answered so far, whatever their status */
    public final AtomicInteger requests = new AtomicInteger();

    public ConfigServer(InetSocketAddress address) throws IOException {
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        String body = "{\"error\":{\"code\":404,\"message\":\"Not found\"}}";
        try {
            if (path.equals("/ip")) {
                status = 200;
                body = caller;
            } else if (path.startsWith("/apps/")) {
                String rest = path.substring("/apps/".length());
                int slash = rest.indexOf('/');
                JSONObject app = (slash > 0) ? load(rest.substring(0, slash)) : null;
                String what = (slash > 0) ? rest.substring(slash + 1) : "";
                if (app != null && DEVICE_PATHS.contains(what)) {
                    status = 200;
                    body = new JSONObject().put("externalIpAddress", caller).put("data", app.getJSONObject("data")).toString();
                } else if (app != null && what.equals("applet/firetv") && app.has("applet")) {
                    status = 200;
                    body = app.getJSONObject("applet").toString();
                }
            }
        } catch (JSONException e) {
            status = 500;
            body = "{\"error\":{\"code\":500,\"message\":\"Bad data file\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 && path.equals("/ip") ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject load(String appId) throws IOException, JSONException {
        try (InputStream in = ConfigServer.class.getResourceAsStream("/stubs/config/" + appId + ".json")) {
            return (in != null) ? new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)) : null;
        }
    }
}
