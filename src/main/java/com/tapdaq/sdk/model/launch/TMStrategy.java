/*
 * Deserialized list of per-format strategies, with a lookup by format name.
 */
package com.tapdaq.sdk.model.launch;

import java.util.List;

/**
 * How a network is chosen for each ad format.
 */
public class TMStrategy {

    private List<TMAdFormat> ad_formats;

    public List<TMAdFormat> getAd_formats() {
        return ad_formats;
    }

    /**
     * The format of that name, ignoring case, or null.
     */
    public TMAdFormat getAdFormat(String adFormat) {
        // A response without ad_formats leaves the list null, so the lookup returns null instead
        // of throwing.
        if (ad_formats != null) {
            for (TMAdFormat format : ad_formats) {
                // The argument is the receiver, so a null name throws, while a format whose own
                // name is null simply fails to match.
                if (adFormat.equalsIgnoreCase(format.getAd_format())) {
                    return format;
                }
            }
        }
        return null;
    }
}
