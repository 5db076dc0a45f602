/*
 * Reads the JSON data file, starts an HTTP server on a free loopback port, registers the network
 * handlers and only then begins serving, so each handler is in place before the first request.
 * Each request has its first path segment split off as the host when that segment contains a dot,
 * is recorded for received(String), and goes to the first registered handler whose host suffix
 * matches, in registration order. Any other request is answered by path, with the JSON endpoints
 * requiring a Basic credential that matches an app in the data file. start() sets the standin.port
 * property before installing LocalHosts, because the redirected URLs read that port.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the SDK's ad server (and, through LocalHosts, every server the SDK names), which
 * can't be reached here: a small HTTP server on 127.0.0.1 that answers from stubs/data/ads.json.
 * It serves queue ids and queues of adverts, solid-colour placeholder images, placeholder videos
 * (16 bytes, which the tests register with Robolectric's media player), the mediation's launch
 * (networks, strategy, ratios and queue ids), and records the analytics, stats and own-ads click
 * posts it receives. Requests arrive as "/<host><path>" (see LocalHosts).
 */
public final class StandInServer {

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String host, String path, Map<String, String> query, Map<String, String> headers, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** Answers the requests of one host; see route(String, Route). */
    public interface Route {
        void answer(HttpExchange exchange, Request request, JsonObject data) throws IOException;
    }

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    /** The status that analytics posts get; 200 unless a test sets a refusal. */
    public volatile int analyticsStatus = 200;

    private StandInServer(String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        AdColonyStandIn.register(this);
        AppLovinStandIn.register(this);
        ChartboostStandIn.register(this);
        server.start();
    }

    /** Sends the requests for hosts ending with the suffix to the route. */
    public void route(String hostSuffix, Route route) {
        routes.put(hostSuffix, route);
    }

    /** Starts a server on a free port and points LocalHosts at it. */
    public static StandInServer start() {
        return start("stubs/data/ads.json");
    }

    public static StandInServer start(String dataFile) {
        try {
            StandInServer standIn = new StandInServer(dataFile);
            System.setProperty("standin.port", String.valueOf(standIn.port()));
            LocalHosts.install();
            return standIn;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The requests received so far whose path ends with the suffix. */
    public List<Request> received(String pathSuffix) {
        List<Request> list = new ArrayList<>();
        synchronized (received) {
            for (Request request : received) {
                if (request.path.endsWith(pathSuffix)) {
                    list.add(request);
                }
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String raw = exchange.getRequestURI().getRawPath();
            String host = "127.0.0.1";
            String path = raw;
            if (raw.startsWith("/") && raw.indexOf('/', 1) > 0 && raw.substring(1, raw.indexOf('/', 1)).contains(".")) {
                host = raw.substring(1, raw.indexOf('/', 1));
                path = raw.substring(raw.indexOf('/', 1));
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            byte[] bodyBytes = readAll(exchange);
            Request request = new Request(exchange.getRequestMethod(), host, path,
                    parseQuery(exchange.getRequestURI().getRawQuery()), headers, new String(bodyBytes, StandardCharsets.UTF_8));
            received.add(request);
            route(exchange, request);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, Request request) throws IOException {
        for (Map.Entry<String, Route> route : routes.entrySet()) {
            if (request.host.endsWith(route.getKey())) {
                route.getValue().answer(exchange, request, data);
                return;
            }
        }
        if (request.path.startsWith("/img/")) {
            send(exchange, 200, "image/png", image(request.path.substring(5).replace(".png", "")));
        } else if (request.path.startsWith("/video/")) {
            send(exchange, 200, "video/mp4", new byte[16]);
        } else if (request.path.endsWith("/v2/queueids")) {
            if (authorised(request, exchange)) {
                sendJson(exchange, 200, queueIds(request));
            }
        } else if (request.path.endsWith("/v2/queue")) {
            if (authorised(request, exchange)) {
                sendJson(exchange, 200, queue(request.query.get("queueId")));
            }
        } else if (request.path.equals("/v3/launch")) {
            if (authorised(request, exchange)) {
                sendJson(exchange, 200, launch());
            }
        } else if (request.path.startsWith("/v2/analytics/") || request.path.startsWith("/v3/stats/") || request.path.equals("/v3/click")) {
            if (authorised(request, exchange)) {
                sendJson(exchange, analyticsStatus, new JsonObject());
            }
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The Basic credential must be "appId:clientKey" of an app in the data file. */
    private boolean authorised(Request request, HttpExchange exchange) throws IOException {
        String auth = request.headers.get("authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            for (JsonElement app : data.getAsJsonArray("apps")) {
                JsonObject a = app.getAsJsonObject();
                if (pair.length == 2 && a.get("appId").getAsString().equals(pair[0]) && a.get("clientKey").getAsString().equals(pair[1])) {
                    return true;
                }
            }
        }
        sendJson(exchange, 401, new JsonObject());
        return false;
    }

    /** One queue id for each creative type asked for: "INTERSTITIAL_PORTRAIT_SLIM:default;menu" gives "q-INTERSTITIAL_PORTRAIT". */
    private JsonObject queueIds(Request request) {
        JsonArray list = new JsonArray();
        String asked = request.query.get("creativeTypesWithTags");
        if (asked != null && !asked.isEmpty()) {
            for (String entry : asked.split(",")) {
                String type = entry.split(":")[0];
                JsonObject id = new JsonObject();
                id.addProperty("creativeType", type);
                id.addProperty("queueId", "q-" + type.replaceAll("_(SLIM|FAT)$", ""));
                list.add(id);
            }
        }
        JsonObject response = new JsonObject();
        response.add("queueIdList", list);
        return response;
    }

    /** The data file's mediation settings, with one queue id for each creative type of its adverts. */
    private JsonObject launch() {
        JsonObject response = data.getAsJsonObject("mediation").deepCopy();
        JsonArray queueIds = new JsonArray();
        List<String> types = new ArrayList<>();
        for (JsonElement advert : data.getAsJsonArray("adverts")) {
            JsonObject id = new JsonObject();
            String type = advert.getAsJsonObject().get("creativeType").getAsString();
            if (types.contains(type)) {
                continue;
            }
            types.add(type);
            id.addProperty("creative_type", type);
            id.addProperty("queue_id", "q-" + type);
            queueIds.add(id);
        }
        response.add("queue_ids", queueIds);
        return response;
    }

    /** The data file's adverts of the queue's creative type, with image (and video) URLs on this server. */
    private JsonObject queue(String queueId) {
        JsonArray adverts = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("adverts")) {
            JsonObject advert = element.getAsJsonObject().deepCopy();
            if (queueId == null || !queueId.equals("q-" + advert.get("creativeType").getAsString())) {
                continue;
            }
            advert.remove("creativeType");
            advert.addProperty("imageUrl", imageUrl(advert.remove("colour").getAsString()));
            if (advert.has("video")) {
                advert.addProperty("videoUrl", "http://127.0.0.1:" + port() + "/video/" + advert.remove("video").getAsString() + ".mp4");
            }
            if (advert.has("metadata")) {
                JsonObject metadata = advert.getAsJsonObject("metadata");
                metadata.addProperty("iconUrl", imageUrl(metadata.remove("iconColour").getAsString()));
            }
            adverts.add(advert);
        }
        JsonObject response = new JsonObject();
        response.add("adverts", adverts);
        return response;
    }

    public String imageUrl(String colour) {
        return "http://127.0.0.1:" + port() + "/img/" + colour + ".png";
    }

    /** A solid 64 x 96 PNG of the colour given as six hex digits. */
    public static byte[] image(String colour) throws IOException {
        BufferedImage image = new BufferedImage(64, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(colour, 16);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    public static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
