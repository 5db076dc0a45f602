/*
 * One ad format of the launch response, filled by deserialization and read through getters;
 * getAdFormatType maps the format's name back to a TMAdType number.
 */
package com.tapdaq.sdk.model.launch;

import com.tapdaq.sdk.common.TMAdType;

import java.util.List;

/**
 * An ad format: in a network, with the placement tags it serves; in the strategy, with the
 * trade-off and the networks' scores.
 */
public class TMAdFormat {

    private String ad_format;
    private List<String> placement_tags;
    private List<TMAdNetworkSettings> networks;
    private TMTradeOff tradeoff;

    public String getAd_format() {
        return ad_format;
    }

    public List<String> getPlacement_tags() {
        return placement_tags;
    }

    public List<TMAdNetworkSettings> getNetworks() {
        return networks;
    }

    public TMTradeOff getTradeoff() {
        return tradeoff;
    }

    /**
     * The TMAdType number whose name is this format, or -1.
     */
    public int getAdFormatType() {
        // Walks type numbers upward from 0 until TMAdType.getString returns null, so the search
        // ends at the first number with no name; e.g. if numbers 0 to 4 have names, 5 ends the
        // loop.
        for (int type = 0; TMAdType.getString(type) != null; type++) {
            // The comparison ignores case, and a null ad_format never matches, so it yields -1.
            if (TMAdType.getString(type).equalsIgnoreCase(ad_format)) {
                return type;
            }
        }
        return -1;
    }
}
