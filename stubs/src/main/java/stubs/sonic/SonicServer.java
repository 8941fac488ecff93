// Stand-in for the Sonic episodes API that com.teltarix.tv.clients.SonicClient calls: the realm
// list (/realms), the token (/token) and the new-episodes collection
// (/cms/collections/carousel-new-episodes), answered in JSON:API form from a small catalogue
// (stubs/sonic/catalogue.json: realms, shows with their images, videos newest first). Tokens are
// issued by /token and checked on the collection, which answers 400 to a token it did not issue.
package stubs.sonic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SonicServer {
    /** The catalogue served; runs and tests may change it between requests. */
    public volatile JSONObject catalogue;
    public final HttpServer http;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException, JSONException;
    }

    public SonicServer(String host, int port) throws IOException, JSONException {
        try (InputStream in = SonicServer.class.getResourceAsStream("catalogue.json")) {
            catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        context("/realms", this::realms);
        context("/token", this::token);
        context("/cms/collections/carousel-new-episodes", this::newEpisodes);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void context(String path, Handler handler) {
        http.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (JSONException e) {
                send(exchange, 500, null);
            }
        });
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static JSONObject ref(String id, String type) throws JSONException {
        return new JSONObject().put("id", id).put("type", type);
    }

    private static JSONObject resource(String id, String type, JSONObject attributes) throws JSONException {
        return ref(id, type).put("attributes", attributes).put("relationships", new JSONObject());
    }

    private static JSONObject relate(JSONObject resource, String name, Object data) throws JSONException {
        resource.getJSONObject("relationships").put(name, new JSONObject().put("data", data));
        return resource;
    }

    /** The realms of the brand asked for, each with this server as its base URL. */
    private void realms(HttpExchange exchange) throws IOException, JSONException {
        String brand = param(exchange, "filter[brand]");
        String baseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host");
        JSONArray data = new JSONArray();
        JSONArray realms = catalogue.getJSONArray("realms");
        for (int i = 0; i < realms.length(); i++) {
            JSONObject realm = realms.getJSONObject(i);
            if (realm.getString("brand").equals(brand)) {
                data.put(resource(realm.getString("id"), "realm", new JSONObject().put("sonicBaseUrl", baseUrl)));
            }
        }
        send(exchange, 200, new JSONObject().put("data", data));
    }

    /** A new token for a known realm, 404 for any other. */
    private void token(HttpExchange exchange) throws IOException, JSONException {
        String realm = param(exchange, "realm");
        JSONArray realms = catalogue.getJSONArray("realms");
        for (int i = 0; i < realms.length(); i++) {
            if (realms.getJSONObject(i).getString("id").equals(realm)) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(exchange, 200, new JSONObject().put("data", resource(token, "token", new JSONObject().put("token", token))));
                return;
            }
        }
        send(exchange, 404, null);
    }

    /** The catalogue's videos in its order, up to page[items.size], with their collection items, shows and images. */
    private void newEpisodes(HttpExchange exchange) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 400, null);
            return;
        }
        String size = param(exchange, "page[items.size]");
        int limit = size == null ? Integer.MAX_VALUE : Integer.parseInt(size);

        JSONArray included = new JSONArray();
        JSONArray shows = catalogue.getJSONArray("shows");
        for (int i = 0; i < shows.length(); i++) {
            JSONObject show = shows.getJSONObject(i);
            JSONArray images = show.getJSONArray("images");
            JSONArray imageRefs = new JSONArray();
            for (int j = 0; j < images.length(); j++) {
                JSONObject image = images.getJSONObject(j);
                imageRefs.put(ref(image.getString("id"), "image"));
                included.put(resource(image.getString("id"), "image",
                        new JSONObject().put("kind", image.getString("kind")).put("src", image.getString("src"))));
            }
            JSONObject attributes = new JSONObject().put("name", show.getString("name")).put("description", show.getString("description"));
            included.put(relate(resource(show.getString("id"), "show", attributes), "images", imageRefs));
        }

        JSONArray items = new JSONArray();
        JSONArray videos = catalogue.getJSONArray("videos");
        for (int i = 0; i < videos.length() && i < limit; i++) {
            JSONObject attributes = new JSONObject(videos.getJSONObject(i).toString());
            String videoId = (String) attributes.remove("id");
            String showId = (String) attributes.remove("show");
            included.put(relate(resource(videoId, "video", attributes), "show", ref(showId, "show")));
            String itemId = "item-" + videoId;
            included.put(relate(resource(itemId, "collectionItem", new JSONObject()), "video", ref(videoId, "video")));
            items.put(ref(itemId, "collectionItem"));
        }
        JSONObject collection = resource("carousel-new-episodes", "collection", new JSONObject().put("name", "New Episodes"));
        send(exchange, 200, new JSONObject().put("data", relate(collection, "items", items)).put("included", included));
    }
}
