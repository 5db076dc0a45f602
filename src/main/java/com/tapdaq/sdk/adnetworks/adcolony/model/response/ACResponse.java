/*
 * The configure response as a Gson model. toString gives the JSON that is saved.
 */
package com.tapdaq.sdk.adnetworks.adcolony.model.response;

import com.google.gson.Gson;

/**
 * The configure response: the app's zones with their ads, and the app's tracking URLs. Saved to a
 * file as its JSON and read back on a cold start.
 */
public class ACResponse {

    public App app;

    public static class App {
        public ACZone[] zones;
        public Tracking tracking;
        public ThirdPartyTracking third_party_tracking;
    }

    public static class Tracking {
        public String session_start;
        public String install;
        public String assets;
    }

    public static class ThirdPartyTracking {
        /**
         * Empty by default when the response leaves the key out.
         */
        public String[] install = new String[0];
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
