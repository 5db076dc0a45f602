/*
 * Holds an element's name and value, readable only through getters; CBAssetManager.isAsset decides
 * whether the value is an asset or a parameter.
 */
package com.tapdaq.sdk.adnetworks.chartboost.model;

/**
 * One named element of an advert's page: a parameter such as a reward amount, or an asset whose
 * value is the URL it is fetched from.
 */
public class CBWebItem {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
