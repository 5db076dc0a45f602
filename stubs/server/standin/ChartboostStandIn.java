package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Stand-in for the Chartboost network's servers, which can't be reached here: the API on
 * live.chartboost.com (config, install, prefetch, interstitial/get, reward/get, show, click,
 * video-complete) and the templates and assets it names on assets.chartboost.com. Every POST must
 * carry X-Chartboost-Signature, the SHA-1 of "POST <path>\n<app signature>\n<body>" for the app of
 * X-Chartboost-App (the data file's "chartboost.signatures"), or it is refused with 401. The
 * templates and adverts come from the data file's "chartboost" block.
 */
public final class ChartboostStandIn {

    private static final String ASSETS = "https://assets.chartboost.com";

    /** The prefetch's answer: 200 with templates, 200 without cache_assets (set false), or a refusal. */
    public static volatile int prefetchStatus;
    public static volatile boolean prefetchTemplates;
    /** False: the ad requests answer without an advert. */
    public static volatile boolean fill;

    private ChartboostStandIn() {
    }

    static void register(StandInServer server) {
        prefetchStatus = 200;
        prefetchTemplates = true;
        fill = true;
        server.route("chartboost.com", ChartboostStandIn::answer);
    }

    private static void answer(HttpExchange exchange, StandInServer.Request request, JsonObject data) throws IOException {
        JsonObject cb = data.getAsJsonObject("chartboost");
        if (request.method.equals("GET")) {
            if (request.path.startsWith("/templates/") && cb.getAsJsonObject("templates").has(request.path.substring(11))) {
                StandInServer.send(exchange, 200, "text/html",
                        cb.getAsJsonObject("templates").get(request.path.substring(11)).getAsString().getBytes(StandardCharsets.UTF_8));
            } else if (request.path.startsWith("/assets/")) {
                StandInServer.send(exchange, 200, "image/png", StandInServer.image(request.path.substring(8).replace(".png", "")));
            } else {
                StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            }
            return;
        }
        if (!signed(request, cb)) {
            StandInServer.sendJson(exchange, 401, new JsonObject());
            return;
        }
        JsonObject ok = new JsonObject();
        ok.addProperty("status", 200);
        switch (request.path) {
            case "/webview/v2/prefetch":
                StandInServer.sendJson(exchange, prefetchStatus, prefetch(cb));
                break;
            case "/webview/v2/interstitial/get":
                StandInServer.sendJson(exchange, 200, fill ? advert(cb.getAsJsonObject("adverts").getAsJsonObject("interstitial")) : ok);
                break;
            case "/webview/v2/reward/get":
                StandInServer.sendJson(exchange, 200, fill ? advert(cb.getAsJsonObject("adverts").getAsJsonObject("reward")) : ok);
                break;
            case "/api/config":
            case "/api/install":
            case "/interstitial/show":
            case "/api/click":
            case "/api/video-complete":
                StandInServer.sendJson(exchange, 200, ok);
                break;
            default:
                StandInServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static boolean signed(StandInServer.Request request, JsonObject cb) {
        String app = request.headers.get("x-chartboost-app");
        JsonObject signatures = cb.getAsJsonObject("signatures");
        if (app == null || !signatures.has(app)) {
            return false;
        }
        String text = "POST " + request.path + "\n" + signatures.get(app).getAsString() + "\n" + request.body;
        return sha1(text).equals(request.headers.get("x-chartboost-signature"));
    }

    /** {cache_assets:{templates:[{url}]}} for each template of the data file. */
    private static JsonObject prefetch(JsonObject cb) {
        JsonArray templates = new JsonArray();
        for (String name : cb.getAsJsonObject("templates").keySet()) {
            JsonObject template = new JsonObject();
            template.addProperty("url", ASSETS + "/templates/" + name);
            templates.add(template);
        }
        JsonObject cache = new JsonObject();
        cache.add("templates", templates);
        JsonObject response = new JsonObject();
        if (prefetchTemplates) {
            response.add("cache_assets", cache);
        }
        return response;
    }

    /**
     * The data file's advert with its page: the template's URL, an image asset on this server for
     * each entry of "images" (name to colour) and a parameter for each entry of "params".
     */
    private static JsonObject advert(JsonObject spec) {
        JsonObject ad = spec.deepCopy();
        JsonArray elements = new JsonArray();
        for (Map.Entry<String, JsonElement> image : ad.remove("images").getAsJsonObject().entrySet()) {
            elements.add(element(image.getKey(), ASSETS + "/assets/" + image.getValue().getAsString() + ".png"));
        }
        for (Map.Entry<String, JsonElement> param : ad.remove("params").getAsJsonObject().entrySet()) {
            elements.add(element(param.getKey(), param.getValue().getAsString()));
        }
        JsonObject webview = new JsonObject();
        webview.addProperty("template", ASSETS + "/templates/" + ad.remove("template").getAsString());
        webview.add("elements", elements);
        ad.add("webview", webview);
        return ad;
    }

    private static JsonObject element(String name, String value) {
        JsonObject element = new JsonObject();
        element.addProperty("name", name);
        element.addProperty("value", value);
        return element;
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
