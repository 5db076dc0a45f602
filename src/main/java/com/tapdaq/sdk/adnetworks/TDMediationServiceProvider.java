/*
 * Looks up the singleton's mediation service on each call; nothing is kept here.
 */
package com.tapdaq.sdk.adnetworks;

import com.tapdaq.sdk.Tapdaq;

/**
 * The mediation the SDK runs.
 */
public class TDMediationServiceProvider {

    public static TMService getMediationService() {
        return Tapdaq.getInstance().getMediationService();
    }
}
