/*
 * Declares what each ad network service must provide: identity, readiness checks, setup, and fetch
 * and show calls for interstitial, video and rewarded video ads, each with a placement tag and a
 * listener. Every member is abstract except one shared helper, which checks that an activity class
 * is declared in the app manifest before a service relies on it.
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

public abstract class ServiceBase
{
    public abstract int getID();
    public abstract String getName();
    public abstract String getVersionID(Context context);
    public abstract boolean isInitialised(Context context);
    public abstract boolean canDisplayInterstitial(Context context);
    public abstract boolean canDisplayVideo(Context context);
    public abstract boolean canDisplayRewarded(Context context);
    public abstract void init(Context context);
    public abstract void setAdapterListener(TMAdapter.AdapterListener listener);
    public abstract void config(Activity activity);
    public abstract void install(Activity activity);
    public abstract void fetchInterstitial(Activity activity, String shared_id, String placementTag, TMAdListenerBase listener);
    public abstract void fetchVideo(Activity activity, String placementTag, TMAdListenerBase listener);
    public abstract void fetchRewardedVideo(Activity activity, String placementTag, TMAdListenerBase listener);
    public abstract void showInterstitial(Activity activity, String placementTag, TMAdListenerBase listener);
    public abstract void showVideo(Activity activity, String placementTag, TMAdListenerBase listener);
    public abstract void showVideoReward(Activity activity, String placementTag, TMAdListenerBase listener);
    public abstract void click(Context context);

    /**
     * Builds an explicit intent from parentClass to childClass and asks the package manager which
     * activities resolve it. Returns true if at least one does, which means the class is
     * registered in the manifest. Otherwise it logs an error naming the class and returns false.
     * parentClass is used only as the Context for the intent and for the package manager lookup.
     */
    protected boolean isActivityAvailable(Context parentClass, Class<?> childClass)
    {
        Intent intent = new Intent(parentClass, childClass);
        // MATCH_DEFAULT_ONLY limits the query to activities that can be started with the default
        // category, the same matching used when the intent is launched.
        List<ResolveInfo> resolveInfoList = parentClass.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfoList.size() > 0) {
            return true;
        }

        // The message uses a fixed English locale so the log text does not change with the device
        // language.
        TLog.error(String.format(Locale.ENGLISH, "Class %s missing from AndroidManifest.xml", childClass.getName()));
        return false;
    }

}
