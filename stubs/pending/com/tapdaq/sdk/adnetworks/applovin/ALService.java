package com.tapdaq.sdk.adnetworks.applovin;

import android.app.Activity;

import com.tapdaq.sdk.common.TMEmptyService;

/**
 * Stand-in for 006's ALService (006_sdk/.../adnetworks/applovin), which TMServiceManager builds
 * when the launch names its network but which is not in the build yet: it serves nothing and never
 * reports its init. The issue that brings the network into the build deletes this file and
 * includes the real one.
 */
public class ALService extends TMEmptyService {

    public ALService(Activity activity, String appKey, String versionId) {
        super(4);
    }
}
