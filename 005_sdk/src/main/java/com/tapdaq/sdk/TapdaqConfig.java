/*
 * Fluent builder for SDK options: creative types, placement tags, cache size, ad-id blocking,
 * frequency capping and test adverts. Each with… method changes this instance and returns it, so
 * calls chain. initialize caps the cache size against the number of creative types before passing
 * control to the SDK singleton. Placements are kept unique by tag, ignoring case.
 * getSupportedTypesWithTags folds them into one "apiName:tag;tag" string per creative type, the
 * format AdFetcher sends as creativeTypesWithTags.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TapdaqConfig {

    private List creativeTypes;
    private List placements;
    private Integer maxCachedAdverts;
    private Boolean idfaBlocking;

    private int frequencyCap;
    private int frequencyCapDurationInDays;
    /**
     * Fixed at 2; no method here changes it.
     */
    private int defaultFrequencyPreference = 2;
    private Boolean testAdvertsEnabled;

    /**
     * Defaults: two cached adverts, cap 0 over a one-day window, both interstitial orientations,
     * test adverts off and no placements.
     */
    public TapdaqConfig() {
        maxCachedAdverts = 2;
        idfaBlocking = false;
        frequencyCap = 0;
        frequencyCapDurationInDays = 1;
        testAdvertsEnabled = false;
        creativeTypes = Arrays.asList(CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.INTERSTITIAL_LANDSCAPE);
        placements = new ArrayList();
    }

    List getCreativeTypes() {
        return creativeTypes;
    }

    Integer getMaxCachedAdverts() {
        return maxCachedAdverts;
    }

    Boolean getIdfaBlocking() {
        return idfaBlocking;
    }
    int getFrequencyCap() {
        return frequencyCap;
    }

    public int getFrequencyCapDurationInDays() {
        return frequencyCapDurationInDays;
    }

    public int getDefaultFrequencyPreference() {
        return defaultFrequencyPreference;
    }

    Boolean getTestAdvertsEnabled() {
        return testAdvertsEnabled;
    }

    /**
     * Replaces the whole list with a fixed-size view of the arguments; calling it with no
     * arguments leaves an empty list.
     */
    public TapdaqConfig withCreativeTypesSupport(CreativeType... creativeTypes) {
        this.creativeTypes = Arrays.asList(creativeTypes);

        return this;
    }

    /**
     * Each placement is tried separately, so a duplicate tag is skipped with a warning while the
     * others are still added.
     */
    public TapdaqConfig withPlacementTagSupport(TapdaqPlacement... newPlacements) {
        for(TapdaqPlacement placement : newPlacements) {
            registerPlacement(placement);
        }

        return this;
    }

    public TapdaqConfig withMaxNumberOfCachedAdverts(int maxCachedAdverts) {
        this.maxCachedAdverts = maxCachedAdverts;

        return this;
    }

    public TapdaqConfig withIDFABlocking(boolean idfaBlocking) {
        this.idfaBlocking = idfaBlocking;
        return this;
    }

    /**
     * Overwrites both values together; there is no way to set only one.
     */
    public TapdaqConfig withFrequencyCapping(int frequencyCap, int frequencyCapDurationInDays) {
        this.frequencyCap = frequencyCap;
        this.frequencyCapDurationInDays = frequencyCapDurationInDays;

        return this;
    }

    public TapdaqConfig withTestAdvertsEnabled(boolean enabled) {
        this.testAdvertsEnabled = enabled;

        return this;
    }

    /**
     * Capping runs first so the cache size is already reduced when the singleton starts
     * initializing.
     */
    public void initialize(String applicationId, String clientKey, Context context) {
        capCachedAdverts();
        Tapdaq.tapdaq().initialize(applicationId, clientKey, context);
    }

    public void initialize(String applicationId, String clientKey, Context context, TapdaqCallbacks callbacks) {
        capCachedAdverts();
        Tapdaq.tapdaq().initialize(applicationId, clientKey, context, callbacks);
    }

    boolean supportsCreativeType(CreativeType creativeType) {
        return creativeTypes.contains(creativeType);
    }

    TapdaqConfig setCreativeTypes(List creativeTypes) {
        this.creativeTypes = creativeTypes;

        return this;
    }

    private void capCachedAdverts() {
        // Lower the cache size until creative types times cached adverts is at most 23
        while(creativeTypes.size() * maxCachedAdverts > 23) {
            maxCachedAdverts--;
        }
    }

    /**
     * Tags are compared ignoring case, so "Main" rejects a later "main": it returns false and the
     * list is left unchanged.
     */
    public boolean registerPlacement(TapdaqPlacement placement) {
        for(TapdaqPlacement currentPlacement : (List<TapdaqPlacement>)placements) {
            if (currentPlacement.getTag().equalsIgnoreCase(placement.getTag())) {
                Log.w("TAPDAQ", "Tag already exists");
                return false;
            }
        }

        placements.add(placement);
        return true;
    }

    public List getRegisteredPlacements() {
        return placements;
    }

    /**
     * Groups by creative type name. Placements "home" and "menu" sharing a type whose API name is
     * "x" give "x:home;menu". Within a string, tags follow registration order. The list's order
     * follows HashMap iteration, not registration.
     */
    public List getSupportedTypesWithTags() {
        Map<String, String> tags = new HashMap<String, String>();
        for (TapdaqPlacement placement : (List<TapdaqPlacement>) placements) {
            String tag = placement.getTag();
            for (CreativeType type : (List<CreativeType>) placement.getAdTypes()) {
                if (tags.containsKey(type.name())) {
                    String tagString = tags.get(type.name());
                    tagString = tagString.concat(String.format(";%s", tag));
                    tags.put(type.name(), tagString);
                } else {
                    tags.put(type.name(), String.format("%s:%s", type.getApiName(), tag));
                }

            }
        }

        return new ArrayList(tags.values());
    }
}
