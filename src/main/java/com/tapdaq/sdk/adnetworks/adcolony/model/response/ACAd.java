/*
 * A Gson model of one ad from the configure response, with all fields public and named as their
 * JSON keys. The nested types mirror the response's objects. Each AdTracking field is one URL per
 * playback event, and each ThirdPartyTracking field is a list of URLs for the same event. toString
 * gives the JSON that screens and the service pass between them.
 */
package com.tapdaq.sdk.adnetworks.adcolony.model.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * One ad of a zone: the video with its skip and engagement buttons, the end card, the in-app
 * browser's buttons, and the URLs each playback event is posted to. Passed between the service and
 * its screens as its JSON.
 */
public class ACAd {

    /**
     * ACConfig reports ads in its queue, playing and history lists by this uuid.
     */
    public String uuid;
    public int ad_id;
    public AdTracking ad_tracking;
    public ThirdPartyTracking third_party_tracking;
    public Video video;
    public CompanionAd companion_ad;
    public InAppBrowser in_app_browser;

    public static class AdTracking {
        public String start;
        public String first_quartile;
        public String midpoint;
        public String third_quartile;
        public String complete;
        public String skip;
        public String replay;
        /**
         * "continue" is a Java keyword, so the field takes another name and SerializedName maps it
         * back to the JSON key.
         */
        @SerializedName("continue")
        public String continuee;
        public String card_shown;
        public String custom_event;
    }

    public static class ThirdPartyTracking {
        /**
         * The lists start empty, so a response that leaves a key out still gives an array that can
         * be looped over.
         */
        public String[] start = new String[0];
        public String[] first_quartile = new String[0];
        public String[] midpoint = new String[0];
        public String[] third_quartile = new String[0];
        public String[] complete = new String[0];
        public String[] in_video_engagement = new String[0];
        public String[] skip = new String[0];
        public String[] replay = new String[0];
        @SerializedName("continue")
        public String[] continuee = new String[0];
        public String[] card_shown = new String[0];
    }

    public static class Video {
        public String url;
        public SkipVideo skip_video;
        public Engagement in_video_engagement;
    }

    public static class SkipVideo {
        public boolean enabled;
        public String image_normal;
        /** Seconds. */
        public float delay;
    }

    public static class Engagement {
        public boolean enabled;
        public String label;
        public String click_action;
    }

    public static class CompanionAd {
        public Html5 html5;
    }

    public static class Html5 {
        public String html5_tag;
        public MraidJs mraid_js;
        public Image replay;
        public Image close;
    }

    public static class MraidJs {
        public boolean enabled;
        public String url;
    }

    public static class Image {
        public String image_normal;
    }

    public static class InAppBrowser {
        public String background_bar_image;
        public Button back;
        public Button forward;
        public Button reload;
        public Button close;
    }

    public static class Button {
        public boolean enabled;
        public String image_normal;
    }

    @Override
    public String toString() {
        // The same JSON that ACMRaidManager builds with its own Gson call.
        return new Gson().toJson(this);
    }
}
