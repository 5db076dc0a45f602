/*
 * Builds the app part of the launch body in its constructor: the bundle id and version come from
 * TMDevice, and a map links each placement tag to the names of its creative types.
 */
package com.tapdaq.sdk.model.launch;

import android.content.Context;

import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.helpers.TMDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app as the server is told of it, with the creative types of each placement tag (none when
 * placements is null).
 */
public class TMApp {

    private String bundle_id;
    private String bundle_version;
    private String sdk_version = "android-sdk_4.10.0";
    /**
     * LinkedHashMap keeps the placements in the order of the given list, so the body lists them as
     * they were passed.
     */
    private Map<String, List<String>> placements = new LinkedHashMap<>();

    public TMApp(Context context, List<TapdaqPlacement> placements) {
        bundle_id = TMDevice.getBundleID(context);
        bundle_version = TMDevice.getBundleVersion(context);
        if (placements != null) {
            for (TapdaqPlacement placement : placements) {
                List<String> types = new ArrayList<>();
                for (CreativeType type : placement.getAdTypes()) {
                    // Each enum constant is sent by its name, not its ordinal.
                    types.add(type.name());
                }
                // A tag given twice keeps only the later placement's types, because put replaces
                // the earlier entry.
                this.placements.put(placement.getTag(), types);
            }
        }
    }
}
