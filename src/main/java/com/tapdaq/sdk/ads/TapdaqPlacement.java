/*
 * Pairs a tag with the creative types shown under it; instances are made through createPlacement.
 */
package com.tapdaq.sdk.ads;

import com.tapdaq.sdk.CreativeType;

import java.util.ArrayList;
import java.util.List;

/**
 * A placement tag with the creative types an app shows under it.
 */
public class TapdaqPlacement {

    private final String tag;
    private final List<CreativeType> adTypes;

    private TapdaqPlacement(List<CreativeType> adTypes, String tag) {
        // Copies the given list, so later changes to the caller's list don't reach the placement;
        // null becomes an empty list.
        this.adTypes = adTypes == null ? new ArrayList<CreativeType>() : new ArrayList<>(adTypes);
        this.tag = tag;
    }

    public static TapdaqPlacement createPlacement(List<CreativeType> creativeTypes, String tag) {
        return new TapdaqPlacement(creativeTypes, tag);
    }

    public String getTag() {
        return tag;
    }

    public List<CreativeType> getAdTypes() {
        // Returns the held list itself, so changes made to it change the placement.
        return adTypes;
    }
}
