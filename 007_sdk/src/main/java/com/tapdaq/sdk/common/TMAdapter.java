/*
 * Base adapter for one ad network. It holds the network's credentials, placement tags, adapter
 * listener and a one-shot map of shared ids, and gives no-op or false defaults for the load, show
 * and readiness calls that subclasses override. Each id getter prefers the credentials passed to
 * setCredentials and falls back to a Storage string keyed by getName() plus a suffix such as
 * _APP_ID. initialise writes some of those keys from the credentials, and clear, run by the
 * constructor, deletes most of them. hasFailedRecently reads a per-network, per-ad-type failure
 * time from Storage.
 */
package com.tapdaq.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.launch.TMNetworkCredentials;
import com.tapdaq.sdk.storage.Storage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TMAdapter
{
    public interface AdapterListener
    {
        void onInitSuccess(Activity activity, int adtype);
        void onInitFailure(Activity activity, int adtype, TMAdError error);
    }

    /**
     * Null until setCredentials is called. While null, every getter reads from Storage and
     * initialise returns without writing anything.
     */
    protected TMNetworkCredentials mKeys;
    /**
     * The base name is null, so clear skips its work. Formatting a null name with %s produces keys
     * that start with "null".
     */
    public String getName() { return null; }
    public int getID() { return -1; }

    /**
     * Keeps placement tags in insertion order; setPlacements ensures no duplicates.
     */
    protected List<String> mPlacements = new ArrayList<>();

    protected AdapterListener mListener;

    /**
     * Maps a getSharedKey value to a shared id. Each entry is consumed by the first getSharedId
     * call that finds it.
     */
    private Map<String, String> mSharedIdKeys = new HashMap<>();

    /**
     * Returns false when no credentials have been set, so callers need no null check.
     */
    public final boolean isPublisherKeys()
    {
        if (mKeys != null)
        {
            return mKeys.isPublisher();
        } else
        {
            return false;
        }
    }

    /**
     * Example: for an adapter named "Foo" whose credentials lack an app id, this returns the
     * Storage value under "Foo_APP_ID". The other id getters below follow the same fallback with
     * their own suffix.
     */
    protected String getAppId(Context context)
    {
        if (mKeys != null && mKeys.getApp_id() != null)
        {
            return mKeys.getApp_id();
        } else
        {
            Storage store = new Storage(context);
            return store.getString(String.format(Locale.ENGLISH, "%s_APP_ID", getName()));
        }
    }

    protected String getAppKey(Context context)
    {
        if (mKeys != null && mKeys.getApp_key() != null)
        {
            return mKeys.getApp_key();
        } else
        {
            Storage store = new Storage(context);
            return store.getString(String.format(Locale.ENGLISH, "%s_APP_KEY", getName()));
        }
    }

    protected String getBannerId(Context context)
    {
        if (mKeys != null && mKeys.getBanner_id() != null)
        {
            return mKeys.getBanner_id();
        } else
        {
            Storage store = new Storage(context);
            return store.getString(String.format(Locale.ENGLISH, "%s_BANNER_ID", getName()));
        }
    }

    protected String getInterstitialId(Context context)
    {
        if (mKeys != null && mKeys.getInterstitial_id() != null)
        {
            return mKeys.getInterstitial_id();
        } else
        {
            Storage store = new Storage(context);
            return store.getString(String.format(Locale.ENGLISH, "%s_INTERSTITIAL_ID", getName()));
        }
    }

    protected String getVideoId(Context context)
    {
        if (mKeys != null && mKeys.getVideo_id() != null)
        {
            return mKeys.getVideo_id();
        } else
        {
            Storage store = new Storage(context);
            return store.getString(String.format(Locale.ENGLISH, "%s_VIDEO_ID", getName()));
        }
    }

    protected String getRewardedVideoId(Context context)
    {
        if (mKeys != null && mKeys.getRewarded_video_id() != null)
        {
            return mKeys.getRewarded_video_id();
        } else
        {
            Storage store = new Storage(context);
            return store.getString(String.format(Locale.ENGLISH, "%s_REWARDED_VIDEO_ID", getName()));
        }
    }

    public String getVersionID(Context context)
    {
        if (mKeys != null && mKeys.getVersion_id() != null)
        {
            return mKeys.getVersion_id();
        } else
        {
            Storage store = new Storage(context);
            return store.getString(String.format(Locale.ENGLISH, "%s_VERSION_ID", getName()));
        }
    }

    /**
     * Only reads Storage and never the credentials. TextUtils.split breaks on exactly a comma plus
     * a space, so "a, b" gives two entries but "a,b" stays as one. Returns null when nothing is
     * stored.
     */
    protected String[] getTestDevices(Context context)
    {
        Storage store = new Storage(context);
        String devices = store.getString(String.format(Locale.ENGLISH, "%s_TEST_DEVICES", getName()));
        if (devices != null)
        {
            return TextUtils.split(devices, ", ");
        } else
        {
            return null;
        }
    }

    public void setAdapterListener(AdapterListener listener)
    {
        mListener = listener;
    }

    /**
     * clear runs here, before any subclass field is assigned. Overrides of getName that depend on
     * such fields therefore still see their defaults during this call.
     */
    public TMAdapter(Context context)
    {
        clear(context);
    }

    /**
     * Removes the stored app, banner, interstitial, video, rewarded video and test device entries
     * for this network. The version id and app key entries are left alone. Does nothing while
     * getName() is null.
     */
    protected void clear(Context context)
    {
        if (getName() != null)
        {
            Storage store = new Storage(context);
            store.remove(String.format(Locale.ENGLISH, "%s_APP_ID", getName()));
            store.remove(String.format(Locale.ENGLISH, "%s_BANNER_ID", getName()));
            store.remove(String.format(Locale.ENGLISH, "%s_INTERSTITIAL_ID", getName()));
            store.remove(String.format(Locale.ENGLISH, "%s_VIDEO_ID", getName()));
            store.remove(String.format(Locale.ENGLISH, "%s_REWARDED_VIDEO_ID", getName()));
            store.remove(String.format(Locale.ENGLISH, "%s_TEST_DEVICES", getName()));
        }
    }

    protected boolean isActivityAvailable(Context parentClass, Class<?> childClass)
    {
        Intent intent = new Intent(parentClass, childClass);
        List<ResolveInfo> resolveInfoList = parentClass.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfoList.size() > 0)
        {
            return true;
        }

        TLog.error(String.format(Locale.ENGLISH, "Class %s missing from AndroidManifest.xml", childClass.getName()));
        return false;
    }

    /**
     * Joins the TMAdType string for ad_type and the placement tag with a hyphen. The result is the
     * key that setSharedId and getSharedId use, so one shared id is kept per ad type and
     * placement.
     */
    protected String getSharedKey(int ad_type, String placementTag)
    {
        return String.format(Locale.ENGLISH, "%s-%s", TMAdType.getString(ad_type), placementTag);
    }

    /**
     * A second call with the same key replaces the earlier id.
     */
    protected void setSharedId(String key, String shared_id)
    {
        mSharedIdKeys.put(key, shared_id);
    }

    /**
     * Removes the entry as it reads it. A second call for the same key therefore returns "" until
     * setSharedId stores a new value.
     */
    protected String getSharedId(String key)
    {
        String shared_id = "";

        if (mSharedIdKeys.containsKey(key))
        {
            shared_id = mSharedIdKeys.get(key);
            mSharedIdKeys.remove(key);
        }

        return shared_id;
    }

    /**
     * Default readiness is false, so a network that does not override this is never reported
     * ready.
     */
    public boolean isStaticInterstitialReady(final Activity activity)
    {
        return false;
    }

    public boolean isVideoInterstitialReady(final Activity activity)
    {
        return false;
    }

    public boolean isRewardInterstitialReady(final Activity activity)
    {
        return false;
    }

    /**
     * Returns no view by default; subclasses that support banners override it.
     */
    public ViewGroup loadAd(final Activity activity, String ad_id, final TMAdSize adSize, final TMAdListenerBase listener)
    {
        return null;
    }

    public void loadInterstitial(final Activity activity, String ad_id, String placementTag, final TMAdListenerBase listener)
    {
        return;
    }

    public void loadVideo(final Activity activity, String ad_id, String placementTag, final TMAdListenerBase listener)
    {
        return;
    }

    public void loadRewardedVideo(final Activity activity, String shared_id, String placementTag, final TMAdListenerBase listener)
    {
        return;
    }

    public void showInterstitial(final Activity activity, final String placementTag, final TMAdListenerBase listener)
    {
        return;
    }

    public void showVideo(final Activity activity, final String placementTag, final TMAdListenerBase listener)
    {
        return;
    }

    public void showRewardedVideo(final Activity activity, final String placementTag, final TMRewardAdListenerBase listener)
    {
        return;
    }

    public void destroy()
    {
        return;
    }

    /**
     * Returns silently when there is no activity or no credentials. Otherwise it copies the app,
     * banner, interstitial, video and version ids into the Storage keys the getters fall back on.
     */
    public void initialise(Activity activity)
    {
        if (activity == null)
        {
            return;
        }

        if (mKeys == null)
        {
            return;
        }

        Storage storage = new Storage(activity);
        storage.putString(String.format(Locale.ENGLISH, "%s_APP_ID", getName()), mKeys.getApp_id());
        storage.putString(String.format(Locale.ENGLISH, "%s_BANNER_ID", getName()), mKeys.getBanner_id());
        storage.putString(String.format(Locale.ENGLISH, "%s_INTERSTITIAL_ID", getName()), mKeys.getInterstitial_id());
        storage.putString(String.format(Locale.ENGLISH, "%s_VIDEO_ID", getName()), mKeys.getVideo_id());
        storage.putString(String.format(Locale.ENGLISH, "%s_VERSION_ID", getName()), mKeys.getVersion_id());
    }

    public void setCredentials(TMNetworkCredentials keys)
    {
        mKeys = keys;
    }


    public boolean isInitialised(Context context)
    {
        return false;
    }

    /**
     * Example: with a failure stored at time t, a call at t+59,999 ms gives a diff of 59,999,
     * which is under 60,000, so it returns true. A call at t+60,000 returns false. A stored time
     * later than now gives a negative diff and also returns true.
     */
    public boolean hasFailedRecently(Context context, int adtype)
    {
        boolean has_failed_recently = false;

        // Ad type is part of the key, so a failure of one ad type does not affect the others on
        // the same network.
        String key = String.format(Locale.ENGLISH, "Failed_%s_%d", getName(), adtype);
        Storage storage = new Storage(context);
        if (storage.contains(key))
        {
            long last_fail_time = storage.getLong(key);
            long current_time = (new Date()).getTime();

            long diff = (current_time - last_fail_time);
            if (diff < (60 * 1000))
            {
                has_failed_recently = true;
            }
        }

        return has_failed_recently;
    }

    public boolean isBannerAvailable(Context context, TMAdSize adSize)
    {
        return false;
    }

    public boolean canDisplayInterstitial(Context context)
    {
        return false;
    }

    public boolean canDisplayVideo(Context context)
    {
        return false;
    }

    public boolean canDisplayRewardedVideo(Context context)
    {
        return false;
    }


    /**
     * Adds only tags not already present and never removes existing ones, so repeated calls build
     * up a union.
     */
    public void setPlacements(String[] placements) {

        for (String placement : placements) {
            if (!mPlacements.contains(placement)) {
                mPlacements.add(placement);
            }
        }
    }

    public String[] getPlacements() {
        // The list is copied into a new array, so changing the returned array does not change
        // mPlacements.
        return mPlacements.toArray(new String[mPlacements.size()]);
    }
}
