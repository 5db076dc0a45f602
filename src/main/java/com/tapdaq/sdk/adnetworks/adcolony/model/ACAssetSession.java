/*
 * The session body plus the list of fetched images. The caller supplies the session seconds.
 */
package com.tapdaq.sdk.adnetworks.adcolony.model;

import android.content.Context;

/**
 * The body of the assets post: the session and the images the screens fetched.
 */
public class ACAssetSession extends ACSession {

    private ACAsset[] assets;

    public ACAssetSession(Context context, ACAsset[] assets, double session_time) {
        super(context, session_time);
        this.assets = assets;
    }
}
