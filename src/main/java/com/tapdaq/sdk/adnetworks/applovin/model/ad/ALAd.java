/*
 * A Gson model of the ad response: fields are public and named as the JSON keys, and Settings
 * mirrors the nested settings object.
 */
package com.tapdaq.sdk.adnetworks.applovin.model.ad;

import com.google.gson.Gson;

/**
 * One ad as the network's ad request returns it. An ad_id of 0 means no fill; "VIDEOA" as ad_type
 * marks a rewarded ad; an empty video means the ad is its html alone. It travels between the
 * service and the ad screens as the JSON that toString gives.
 */
public class ALAd {

    public long ad_id;
    public String ad_type;
    public String video;
    public String html;
    /** Seconds before the video's close button shows; negative hides it. */
    public int close_delay;
    public String[] clcodes;
    /** With the {CLCODE} and {PLACEMENT} placeholders. */
    public String video_end_url;
    /** With the {PLACEMENT} placeholder. */
    public String click_tracking_url;
    public Settings settings;

    /** The prompt before a rewarded video, and the text that names its reward. */
    public static class Settings {
        /**
         * Whether to ask the user before a rewarded video; the four texts that follow fill that
         * prompt.
         */
        public boolean show_incent_prepopup;
        public String text_incent_prompt_title;
        public String text_incent_prompt_body;
        public String text_incent_prompt_no_option;
        public String text_incent_prompt_yes_option;
        /** "You have earned <amount> <currency>". */
        public String text_incent_completion_body_success;
    }

    @Override
    public String toString() {
        // The form that travels in intents between the service and the ad screens.
        return new Gson().toJson(this);
    }
}
