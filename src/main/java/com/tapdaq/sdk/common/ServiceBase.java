/*
 * Declares the contract each ad-network service fulfils: identity (name, numeric id and version),
 * readiness checks per ad format, setup hooks, a click hook, and fetch and show calls for
 * interstitial, video and rewarded video, each keyed by a placement tag. A service reports the
 * outcome of its initialisation through the TMAdapter.AdapterListener it is handed. Subclasses
 * share one concrete helper that checks whether a given Activity class is declared in the app
 * manifest.
 */
package com.tapdaq.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;

import java.util.List;
import java.util.Locale;

public abstract class ServiceBase {

    public abstract String getName();
    public abstract int getID();
    public abstract String getVersionID(Context context);

    public abstract boolean isInitialised(Context context);
    public abstract boolean canDisplayInterstitial(Context context);
    public abstract boolean canDisplayVideo(Context context);
    /**
     * Rewarded readiness is named canDisplayRewarded here, and TMServiceAdapter maps it onto
     * canDisplayRewardedVideo.
     */
    public abstract boolean canDisplayRewarded(Context context);

    public abstract void init(Context context);
    public abstract void setAdapterListener(TMAdapter.AdapterListener adapterListener);

    public abstract void config(Activity activity);


    // perform installation (if any) code here
    public abstract void install(Activity activity);


    // load interstitial
    public abstract void fetchInterstitial(Activity activity, String placementTag, TMAdListenerBase listener);

    // load video
    public abstract void fetchVideo(Activity activity, String placementTag, TMAdListenerBase listener);

    // load rewarded video
    public abstract void fetchRewardedVideo(Activity activity, String placementTag, TMAdListenerBase listener);

    // show interstitial
    public abstract void showInterstitial(Activity activity, String placementTag, TMAdListenerBase listener);


    // show video
    public abstract void showVideo(Activity activity, String placementTag, TMAdListenerBase listener);


    // show rewarded video
    public abstract void showVideoReward(Activity activity, String placementTag, TMAdListenerBase listener);

    public abstract void click(Context context);



    /**
     * Builds an explicit intent for the class and asks the PackageManager which activities resolve
     * it with MATCH_DEFAULT_ONLY. An empty result means the activity is not declared, so an error
     * naming the class is logged and false is returned.
     */
    protected boolean isActivityAvailable(Context context, Class<?> c) {
        Intent activityIntent = new Intent(context, c);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(activityIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            return true;
        } else {
            TLog.error(String.format(Locale.ENGLISH, "Class %s missing from AndroidManifest.xml", c.getName()));
            return false;
        }
    }

}
