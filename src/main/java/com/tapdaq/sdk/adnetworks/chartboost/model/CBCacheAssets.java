/*
 * Holds the template list from the prefetch and finds a template by its URL.
 */
package com.tapdaq.sdk.adnetworks.chartboost.model;

import java.util.List;

/**
 * What the prefetch says the device should keep: the page templates. It goes back to the server
 * with the next prefetch and ad requests.
 */
public class CBCacheAssets {

    private List<CBTemplate> templates;

    public List<CBTemplate> getTemplates() {
        return templates;
    }

    /**
     * Null when no template has that URL.
     */
    public CBTemplate getTemplate(String url) {
        // A null list or a null argument finds nothing, and templates with a null URL are skipped.
        // Among duplicates, the first in order wins.
        if (templates != null) {
            for (CBTemplate template : templates) {
                if (template.getUrl() != null && template.getUrl().equals(url)) {
                    return template;
                }
            }
        }
        return null;
    }
}
