/*
 * Holds a page's template URL and its elements, with lookups that never face a null list.
 */
package com.tapdaq.sdk.adnetworks.chartboost.model.ad;

import com.tapdaq.sdk.adnetworks.chartboost.model.CBWebItem;

import java.util.ArrayList;
import java.util.List;

/**
 * An advert's page: the URL of its template and the elements filled into it.
 */
public class CBWebView {

    private String template;
    private List<CBWebItem> elements;

    public String getTemplate() {
        return template;
    }

    public List<CBWebItem> getElements() {
        // Returns a fresh empty list when elements is null, so adding to it changes nothing here.
        return elements != null ? elements : new ArrayList<CBWebItem>();
    }

    /**
     * Null when no element has that name.
     */
    public CBWebItem getElementNamed(String name) {
        // name must not be null. The first element with that name wins, and an element with a null
        // name never matches.
        for (CBWebItem element : getElements()) {
            if (name.equals(element.getName())) {
                return element;
            }
        }
        return null;
    }
}
