/*
 * A post body with only the click code, written under the key clcode.
 */
package com.tapdaq.sdk.adnetworks.applovin.model.ad;

import com.tapdaq.sdk.model.TMModel;

/**
 * The body that reports a rewarded video's launch, naming the ad by its click code.
 */
public class ALVidReward extends TMModel {

    private String clcode;

    public ALVidReward(String clcode) {
        this.clcode = clcode;
    }
}
