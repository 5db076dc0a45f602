package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppLovin network's servers, which can't be reached here: the device request
 * (d.applovin.com/device, giving the data file's device token and ids when the api key or the token
 * is the data file's), the landing event (rt.applovin.com/pix), the ad request
 * (a.applovin.com/2.0/ad: the data file's ad that "serve" names for the request's "require", or no
 * fill), the impression (prod-a.applovin.com/imp), the video-end, click and reward posts (answered
 * with {}), and the media the ads name (any /media/ path, a placeholder). The end-card HTML comes in
 * the ad itself. Requests are recorded by StandInServer.
 */
public final class AppLovinStandIn {

    /** The ad served for each "require" value; null means no fill. Reset from the data file per server. */
    private static final Map<String, String> serving = new HashMap<>();

    private AppLovinStandIn() {
    }

    /** Serves the data file's ad of that name (null: no fill) to ad requests that require the kind. */
    public static synchronized void serve(String require, String adName) {
        serving.put(require, adName);
    }

    static void register(StandInServer server) {
        synchronized (AppLovinStandIn.class) {
            serving.clear();
        }
        server.route("applovin.com", (exchange, request, data) -> {
            JsonObject al = data.getAsJsonObject("applovin");
            if (request.path.equals("/device")) {
                sendDevice(exchange, request, al);
            } else if (request.path.equals("/2.0/ad")) {
                StandInServer.sendJson(exchange, 200, ad(request.query.get("require"), al));
            } else if (request.path.startsWith("/media/")) {
                // Plain text bytes sent as video/mp4, which is not a playable video.
                StandInServer.send(exchange, 200, "video/mp4", "placeholder video".getBytes(StandardCharsets.UTF_8));
            } else {
                // pix, imp, vr, the video-end and click trackers
                StandInServer.sendJson(exchange, 200, new JsonObject());
            }
        });
    }

    private static void sendDevice(HttpExchange exchange, StandInServer.Request request, JsonObject al) throws IOException {
        JsonObject device = al.getAsJsonObject("device");
        JsonObject response = new JsonObject();
        JsonArray results = new JsonArray();
        if (al.get("sdk_key").getAsString().equals(request.query.get("api_key"))
                || device.get("device_token").getAsString().equals(request.query.get("device_token"))) {
            results.add(device.deepCopy());
        }
        response.add("results", results);
        StandInServer.sendJson(exchange, 200, response);
    }

    private static synchronized JsonObject ad(String require, JsonObject al) {
        String name;
        if (serving.containsKey(require)) {
            name = serving.get(require);
        } else {
            JsonElement named = al.getAsJsonObject("serve").get(require);
            name = named == null ? null : named.getAsString();
        }
        return name == null ? new JsonObject() : al.getAsJsonObject("ads").getAsJsonObject(name).deepCopy();
    }
}
