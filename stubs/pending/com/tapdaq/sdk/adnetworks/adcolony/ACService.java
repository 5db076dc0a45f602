package com.tapdaq.sdk.adnetworks.adcolony;

import android.app.Activity;

import com.tapdaq.sdk.common.TMEmptyService;

/**
 * Stand-in for 006's ACService (006_sdk/.../adnetworks/adcolony), which TMServiceManager builds
 * when the launch names its network but which is not in the build yet: it serves nothing and never
 * reports its init. The issue that brings the network into the build deletes this file and
 * includes the real one.
 */
public class ACService extends TMEmptyService {

    public ACService(Activity activity, String appId, String videoId, String versionId) {
        super(3);
    }
}
