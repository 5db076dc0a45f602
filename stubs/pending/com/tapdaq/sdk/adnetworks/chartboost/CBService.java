package com.tapdaq.sdk.adnetworks.chartboost;

import android.app.Activity;

import com.tapdaq.sdk.common.TMEmptyService;

/**
 * Stand-in for 006's CBService (006_sdk/.../adnetworks/chartboost), which TMServiceManager builds
 * when the launch names its network but which is not in the build yet: it serves nothing and never
 * reports its init. The issue that brings the network into the build deletes this file and
 * includes the real one.
 */
public class CBService extends TMEmptyService {

    public CBService(Activity activity, String appId, String appKey, String versionId) {
        super(2);
    }
}
