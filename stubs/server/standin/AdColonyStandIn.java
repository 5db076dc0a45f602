package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the AdColony network's servers, which can't be reached here. Answers the configure
 * post with the data file's "adcolony" zones and ads, each URL of which names the host the code
 * names (so LocalHosts brings it here): tracking posts (recorded and answered "{}"), the video,
 * placeholder images, mraid.js, the end card and the engagement page. While fill is false, the
 * zones come without ads.
 */
public final class AdColonyStandIn {

    /** Set by a test that wants the zones served without ads; each new server sets it back. */
    public static volatile boolean fill = true;

    static final String BASE = "https://androidads23.adcolony.com";
    /** The end card and the engagement page: a link that sends a custom event. */
    static final String PAGE = "<html><script src=\"mraid.js\"></script><body><a href=\"mraid://custom_event?event=level_up\">Play</a></body></html>";

    private AdColonyStandIn() {
    }

    static void register(StandInServer server) {
        fill = true;
        server.route("adcolony.com", (exchange, request, data) -> {
            String path = request.path;
            if (path.equals("/configure")) {
                StandInServer.sendJson(exchange, 200, configure(data.getAsJsonObject("adcolony")));
            } else if (path.startsWith("/img/")) {
                StandInServer.send(exchange, 200, "image/png", StandInServer.image(path.substring(5).replace(".png", "")));
            } else if (path.startsWith("/video/")) {
                // Sixteen zero bytes under a video/mp4 type, which is not a playable MP4 file as
                // the network's servers would send.
                StandInServer.send(exchange, 200, "video/mp4", new byte[16]);
            } else if (path.equals("/mraid.js")) {
                // The mraid object defined here has none of the MRAID API's functions, such as
                // getState or addEventListener, which a real mraid.js provides.
                StandInServer.send(exchange, 200, "text/javascript", "window.mraid = {};".getBytes(StandardCharsets.UTF_8));
            } else if (request.method.equals("GET") && path.startsWith("/page/")) {
                StandInServer.send(exchange, 200, "text/html", PAGE.getBytes(StandardCharsets.UTF_8));
            } else if (request.method.equals("POST")) {
                StandInServer.sendJson(exchange, 200, new JsonObject());
            } else {
                StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            }
        });
    }

    /** The app's tracking URLs, and each zone with its ads in full. */
    private static JsonObject configure(JsonObject data) {
        JsonObject tracking = new JsonObject();
        for (String event : new String[]{"session_start", "install", "assets"}) {
            tracking.addProperty(event, BASE + "/" + event);
        }
        JsonObject thirdParty = new JsonObject();
        thirdParty.add("install", urls("/third_party/install"));
        JsonArray zones = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("zones")) {
            JsonObject zone = new JsonObject();
            String uuid = element.getAsJsonObject().get("uuid").getAsString();
            zone.addProperty("uuid", uuid);
            zone.add("tracking", object("request", BASE + "/request?zone=" + uuid));
            JsonArray ads = new JsonArray();
            if (fill) {
                for (JsonElement ad : element.getAsJsonObject().getAsJsonArray("ads")) {
                    ads.add(ad(ad.getAsJsonObject()));
                }
            }
            zone.add("ads", ads);
            zones.add(zone);
        }
        JsonObject app = new JsonObject();
        app.add("zones", zones);
        app.add("tracking", tracking);
        app.add("third_party_tracking", thirdParty);
        JsonObject response = new JsonObject();
        response.add("app", app);
        return response;
    }

    private static JsonObject ad(JsonObject data) {
        String uuid = data.get("uuid").getAsString();
        String image = BASE + "/img/" + data.get("colour").getAsString() + ".png";
        JsonObject ad = new JsonObject();
        ad.addProperty("uuid", uuid);
        ad.addProperty("ad_id", data.get("ad_id").getAsInt());
        JsonObject adTracking = new JsonObject();
        JsonObject thirdParty = new JsonObject();
        for (String event : new String[]{"start", "first_quartile", "midpoint", "third_quartile", "complete", "skip",
                "replay", "continue", "card_shown", "custom_event", "in_video_engagement"}) {
            if (!event.equals("in_video_engagement")) {
                adTracking.addProperty(event, BASE + "/track/" + event + "?ad=" + uuid);
            }
            if (!event.equals("custom_event")) {
                thirdParty.add(event, urls("/third_party/" + event));
            }
        }
        ad.add("ad_tracking", adTracking);
        ad.add("third_party_tracking", thirdParty);

        JsonObject skip = button(image);
        skip.addProperty("delay", data.get("skip_delay").getAsFloat());
        JsonObject engagement = object("label", data.get("label").getAsString());
        engagement.addProperty("enabled", true);
        engagement.addProperty("click_action", BASE + "/page/click/" + uuid);
        JsonObject video = object("url", BASE + "/video/" + uuid + ".mp4");
        video.add("skip_video", skip);
        video.add("in_video_engagement", engagement);
        ad.add("video", video);

        JsonObject mraid = object("url", BASE + "/mraid.js");
        mraid.addProperty("enabled", true);
        JsonObject html5 = object("html5_tag", BASE + "/page/end/" + uuid);
        html5.add("mraid_js", mraid);
        html5.add("replay", object("image_normal", image));
        html5.add("close", object("image_normal", image));
        ad.add("companion_ad", object("html5", html5));

        JsonObject browser = object("background_bar_image", image);
        for (String name : new String[]{"back", "forward", "reload", "close"}) {
            browser.add(name, button(image));
        }
        ad.add("in_app_browser", browser);
        return ad;
    }

    private static JsonObject button(String image) {
        JsonObject button = object("image_normal", image);
        button.addProperty("enabled", true);
        return button;
    }

    private static JsonObject object(String name, Object value) {
        JsonObject object = new JsonObject();
        if (value instanceof JsonElement) {
            object.add(name, (JsonElement) value);
        } else {
            object.addProperty(name, String.valueOf(value));
        }
        return object;
    }

    private static JsonArray urls(String path) {
        JsonArray urls = new JsonArray();
        urls.add(BASE + path);
        return urls;
    }
}
