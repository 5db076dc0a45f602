/*
 * Holds SDK settings through fluent with* setters. The defaults are both interstitial creative
 * types, three cached adverts, IDFA blocking and test adverts off, and a frequency cap of 0 over 1
 * day. An instance only takes effect when it comes from Tapdaq.initializeWithConfiguration(),
 * which stores it in the singleton. Its initialize methods then delegate to the singleton, which
 * keeps that stored config instead of creating a default one.
 */
package com.tapdaq.sdk;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class TapdaqConfig {

    // FIELDS
    private List<CreativeType> supportedCreativeTypes;
    private Integer maxNumberOfCachedAdverts = 3;
    private Boolean isBlockingIDFAs = false;
    private int frequencyCap = 0;
    private int capDurationInDays = 1;
    private int defaultFrequencyPreference = 2;
    private Boolean testAdvertsEnabled = false;

    public TapdaqConfig(){
        // Arrays.asList gives a fixed-size list, so creative types cannot be added to or removed
        // from it; replace the whole list through withCreativeTypesSupport.
        supportedCreativeTypes = Arrays.asList(
                CreativeType.INTERSTITIAL_PORTRAIT,
                CreativeType.INTERSTITIAL_LANDSCAPE
        );
    }

    // GETTERS
    List<CreativeType> getSupportedCreativeTypes() {
        return supportedCreativeTypes;
    }
    Integer getMaxNumberOfCachedAdverts() {
        return maxNumberOfCachedAdverts;
    }
    Boolean isBlockingIDFAs() {
        return isBlockingIDFAs;
    }
    int getFrequencyCap() { return frequencyCap; }
    public int getFrequencyCapDurationInDays() { return capDurationInDays; }
    public int getDefaultFrequencyPreference() { return defaultFrequencyPreference; }
    Boolean testAdvertsEnabled() { return testAdvertsEnabled; }

     // SETTERS
    public TapdaqConfig withCreativeTypesSupport(final CreativeType... supportedCreativeTypes){
        this.supportedCreativeTypes = Arrays.asList(supportedCreativeTypes);
        return this;
    }
    public TapdaqConfig withMaxNumberOfCachedAdverts(int maxNumberOfCachedAdverts){
        this.maxNumberOfCachedAdverts = maxNumberOfCachedAdverts;
        return this;
    }
    public TapdaqConfig withIDFABlocking(boolean isBlockingIDFAs){
        this.isBlockingIDFAs = isBlockingIDFAs;
        return this;
    }
    public TapdaqConfig withFrequencyCapping(int frequencyCap, int capDurationInDays) {
        this.frequencyCap = frequencyCap;
        this.capDurationInDays = capDurationInDays;
        return this;
    }
    public TapdaqConfig withTestAdvertsEnabled(boolean testAdvertsEnabled) {
        this.testAdvertsEnabled = testAdvertsEnabled;
        return this;
    }

    public void initialize(final String applicationId, final String clientKey, final Context context)
    {
        // The singleton ignores this call once it has already been initialized, so settings
        // changed afterwards are not re-sent through initialization.
        Tapdaq.tapdaq().initialize(applicationId, clientKey, context);
    }
    public void initialize(final String applicationId, final String clientKey, final Context context, final TapdaqCallbacks callbacks) {
        Tapdaq.tapdaq().initialize(applicationId, clientKey, context, callbacks);
    }

    boolean supportsCreativeType(CreativeType creativeType) {
        // Plain list membership, so a null creativeType is reported as unsupported.
        return supportedCreativeTypes.contains(creativeType);
    }

    /**
     * List overload used when copying an existing config during reinitialization; it stores the
     * given list itself, not a copy.
     */
    TapdaqConfig withCreativeTypesSupport(List<CreativeType> supportedCreativeTypes) {
        this.supportedCreativeTypes = supportedCreativeTypes;
        return this;
    }
}
