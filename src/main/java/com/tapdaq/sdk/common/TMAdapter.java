/*
 * Base mediation adapter that holds a network's credentials and placements and gives a default
 * answer for every capability check and ad call. Each id getter uses the credentials passed to
 * setCredentials and otherwise reads a Storage entry keyed "<name>_<FIELD>". initialise writes the
 * credentials into those entries, and clear removes them. The TDAdRequest overloads unwrap a
 * request's tag and listener and forward them to the placement-tag forms. hasFailedRecently
 * reports whether a failure timestamp stored per ad type is under one minute old.
 */
package com.tapdaq.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.launch.TMNetworkCredentials;
import com.tapdaq.sdk.storage.Storage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TMAdapter {

    /**
     * Init callback target, set by setAdapterListener; no method of this base class reads it.
     */
    protected AdapterListener mListener;
    /**
     * Launch credentials, null until setCredentials is called. While null, getStatus reports
     * DISABLED and every id getter falls back to Storage.
     */
    protected TMNetworkCredentials mKeys;
    /**
     * Placement tags in first-added order with no duplicates, maintained by setPlacements.
     */
    protected List<String> mPlacements = new ArrayList<>();

    /**
     * Where the adapter stands; the base knows only whether the launch gave it keys.
     */
    public enum Status { DISABLED, FAILED, TIMEOUT, WAITING, INITIATED }

    public interface AdapterListener {
        void onInitSuccess(Activity activity, int networkId);
        void onInitFailure(Activity activity, int networkId, TMAdError tmAdError);
    }

    /**
     * Runs clear during construction, while getName is still the overridable method. A subclass
     * whose name depends on its own fields gets null here, so clear does nothing and must be
     * called again once those fields are set, as TMServiceAdapter does.
     */
    public TMAdapter(Context ctx) {
        clear(ctx);
    }

    /**
     * Drops the stored APP_ID, BANNER_ID, INTERSTITIAL_ID, VIDEO_ID, REWARDED_VIDEO_ID and
     * TEST_DEVICES entries for this network, and leaves the VERSION_ID and APP_KEY entries in
     * place. A null name skips the removal entirely.
     */
    protected void clear(Context ctx) {
        if (getName() != null) {
            Storage storage = new Storage(ctx);
            storage.remove(String.format(Locale.ENGLISH, "%s_APP_ID", getName()));
            storage.remove(String.format(Locale.ENGLISH, "%s_BANNER_ID", getName()));
            storage.remove(String.format(Locale.ENGLISH, "%s_INTERSTITIAL_ID", getName()));
            storage.remove(String.format(Locale.ENGLISH, "%s_VIDEO_ID", getName()));
            storage.remove(String.format(Locale.ENGLISH, "%s_REWARDED_VIDEO_ID", getName()));
            storage.remove(String.format(Locale.ENGLISH, "%s_TEST_DEVICES", getName()));
        }
    }

    /**
     * A null name stops clear from touching storage, but the getters would then build keys
     * beginning with "null_".
     */
    public String getName() {
        return null;
    }

    public int getID() {
        return -1;
    }

    /**
     * Credentials take priority when they are present and hold a non-null app id; otherwise the
     * stored value is read, e.g. for a network named Net the key is "Net_APP_ID". Each id getter
     * below follows the same two-step lookup for its own field.
     */
    protected String getAppId(Context context) {
        if(mKeys != null && mKeys.getApp_id() != null) {
            return mKeys.getApp_id();
        } else {
            Storage storage = new Storage(context);
            return storage.getString(String.format(Locale.ENGLISH, "%s_APP_ID", getName()));
        }
    }

    protected String getAppKey(Context context) {
        if(mKeys != null && mKeys.getApp_key() != null) {
            return mKeys.getApp_key();
        } else {
            Storage storage = new Storage(context);
            return storage.getString(String.format(Locale.ENGLISH, "%s_APP_KEY", getName()));
        }
    }

    protected String getBannerId(Context context) {
        if(mKeys != null && mKeys.getBanner_id() != null) {
            return mKeys.getBanner_id();
        } else {
            Storage storage = new Storage(context);
            return storage.getString(String.format(Locale.ENGLISH, "%s_BANNER_ID", getName()));
        }
    }

    protected String getInterstitialId(Context context) {
        if(mKeys != null && mKeys.getInterstitial_id() != null) {
            return mKeys.getInterstitial_id();
        } else {
            Storage storage = new Storage(context);
            return storage.getString(String.format(Locale.ENGLISH, "%s_INTERSTITIAL_ID", getName()));
        }
    }

    protected String getVideoId(Context context) {
        if(mKeys != null && mKeys.getVideo_id() != null) {
            return mKeys.getVideo_id();
        } else {
            Storage storage = new Storage(context);
            return storage.getString(String.format(Locale.ENGLISH, "%s_VIDEO_ID", getName()));
        }
    }

    protected String getRewardedVideoId(Context context) {
        if(mKeys != null && mKeys.getRewarded_video_id() != null) {
            return mKeys.getRewarded_video_id();
        } else {
            Storage storage = new Storage(context);
            return storage.getString(String.format(Locale.ENGLISH, "%s_REWARDED_VIDEO_ID", getName()));
        }
    }

    public String getVersionID(Context context) {
        if(mKeys != null && mKeys.getVersion_id() != null) {
            return mKeys.getVersion_id();
        } else {
            Storage storage = new Storage(context);
            return storage.getString(String.format(Locale.ENGLISH, "%s_VERSION_ID", getName()));
        }
    }

    /**
     * Reads only from Storage, never from the credentials. The stored string is split on the
     * regular expression ", ", so "a, b,c" gives ["a", "b,c"]. Returns null when Storage gives no
     * string.
     */
    protected String[] getTestDevices(Context context) {
        Storage preferences = new Storage(context);
        String devices = preferences.getString(String.format(Locale.ENGLISH, "%s_TEST_DEVICES", getName()));

        if (devices != null) {
            return TextUtils.split(devices, ", ");
        } else {
            return null;
        }
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        mListener = adapterListener;
    }

    /**
     * Public entry point to the protected helper, so callers outside the class hierarchy can check
     * a manifest activity.
     */
    public static boolean IsActivityAvailable(Context context, Class<?> c) {
        return isActivityAvailable(context, c);
    }

    /**
     * Performs the same check as ServiceBase.isActivityAvailable: the explicit intent is resolved
     * with MATCH_DEFAULT_ONLY, and with no match the class is logged as missing from the manifest
     * and false is returned.
     */
    protected static boolean isActivityAvailable(Context context, Class<?> c) {
        Intent activityIntent = new Intent(context, c);
        List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(activityIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (activityList.size() > 0) {
            return true;
        } else {
            TLog.error(String.format(Locale.ENGLISH, "Class %s missing from AndroidManifest.xml", c.getName()));
            return false;
        }
    }


    // -- External ------------------------------------------------------------------------------ //

    public void initialise(Activity activity) {
        // Persists the credentials so the getters' Storage fallback can find them later. Nothing
        // is written without both credentials and an activity, and the rewarded video id and app
        // key are not among the stored fields.
        if(mKeys != null && activity != null) {
            Storage storage = new Storage(activity);
            storage.putString(String.format(Locale.ENGLISH, "%s_APP_ID", getName()), mKeys.getApp_id());
            storage.putString(String.format(Locale.ENGLISH, "%s_BANNER_ID", getName()), mKeys.getBanner_id());
            storage.putString(String.format(Locale.ENGLISH, "%s_INTERSTITIAL_ID", getName()), mKeys.getInterstitial_id());
            storage.putString(String.format(Locale.ENGLISH, "%s_VIDEO_ID", getName()), mKeys.getVideo_id());
            storage.putString(String.format(Locale.ENGLISH, "%s_VERSION_ID", getName()), mKeys.getVersion_id());
        }
    }

    public void setCredentials(TMNetworkCredentials credentials) {
        mKeys = credentials;
    }

    public boolean isInitialised(Context context) {
        return false;
    }

    /**
     * Returns true only when a millisecond timestamp is stored under "Failed_<name>_<adType>" and
     * is less than 60,000 ms older than now. Stored 1,000,000 with now 1,045,000 gives 45,000, so
     * true; now 1,060,000 gives exactly 60,000, so false. A future timestamp gives a negative
     * difference and also counts as recent.
     */
    public boolean hasFailedRecently(Context context, int adType) {
        String failedKey = String.format(Locale.ENGLISH, "Failed_%s_%d", getName(), adType);
        Storage storage = new Storage(context);

        if (storage.contains(failedKey)) {
            long failedTimeStamp = storage.getLong(failedKey);

            if (new Date().getTime() - failedTimeStamp < 1000 * 60) {
                return true;
            }
        }

        return false;
    }

    public boolean isBannerAvailable(Context context, TMAdSize adSize) {
        return false;
    }

    public boolean canDisplayInterstitial(Context context) {
        return false;
    }

    public boolean canDisplayVideo(Context context) {
        return false;
    }

    public boolean canDisplayRewardedVideo(Context context) {
        return false;
    }

    /**
     * Adds each tag not already held, so repeated calls accumulate rather than replace: ["a","b"]
     * then ["b","c"] leaves [a, b, c]. A null array throws NullPointerException.
     */
    public void setPlacements(String[] placements) {
        for (String placement : placements) {
            if (!mPlacements.contains(placement)) {
                mPlacements.add(placement);
            }
        }
    }

    /**
     * Returns a fresh array, so changing it does not change the held list.
     */
    public String[] getPlacements () {
        return mPlacements.toArray(new String[mPlacements.size()]);
    }

    public ViewGroup loadAd(Activity activity, TMAdSize adSize, TMAdListenerBase listener) {
        return null;
    }


    // -- External Ad Requests ------------------------------------------------------------------ //

    public void loadInterstitial(Activity activity, String placementTag, TMAdListenerBase listener) {}

    public void loadVideo(Activity activity, String placementTag, TMAdListenerBase listener) {}

    public void loadRewardedVideo(Activity activity, String placementTag, TMAdListenerBase listener) {}

    public void showInterstitial(Activity activity, String placementTag, TMAdListenerBase listener) {}

    public void showVideo(Activity activity, String placementTag, TMAdListenerBase listener) {}

    public void showRewardedVideo(Activity activity, String placementTag, TMRewardAdListenerBase listener) {}

    public void destroy() {}


    // -- 6.x adapter API: a request carries the placement tag and listener ---------------------- //

    /**
     * The adapters come with the SDK, so they have its version.
     */
    public String getAdapterVersion() {
        return Tapdaq.getSDKVersion();
    }

    /**
     * The network's own SDK version; empty where the network is served without one.
     */
    public String getSdkVersion() {
        return "";
    }

    /**
     * The base returns only INITIATED or DISABLED, decided solely by whether credentials were set;
     * the other states are never returned here.
     */
    public Status getStatus() {
        return mKeys != null ? Status.INITIATED : Status.DISABLED;
    }

    /**
     * True when an app id is found in the credentials or in Storage; no other field is checked.
     */
    public boolean hasCredentials(Context context) {
        return getAppId(context) != null;
    }

    public boolean hasRequiredActivities(Activity activity) {
        return true;
    }

    public boolean canDisplayOfferwall(Context context) {
        return false;
    }

    public boolean canDisplayNative(Context context) {
        return false;
    }

    /**
     * By the TMAdType numbers: 1 to 3 and 5, 6 ask the matching canDisplay method; others are not
     * served.
     */
    public boolean canDisplayAdType(Context context, int adType) {
        // Overriding a single canDisplay method is enough to change the answer here for that type.
        switch (adType) {
            case 1: return canDisplayInterstitial(context);
            case 2: return canDisplayVideo(context);
            case 3: return canDisplayRewardedVideo(context);
            case 5: return canDisplayOfferwall(context);
            case 6: return canDisplayNative(context);
            default: return false;
        }
    }

    /**
     * Unwraps the request into its tag and listener and forwards them to the placement-tag
     * overload, so adapters that override only those forms still serve request-based calls. The
     * next four methods do the same.
     */
    public void loadInterstitial(Activity activity, TDAdRequest request) {
        loadInterstitial(activity, request.getTag(), request.getListener());
    }

    public void loadVideo(Activity activity, TDAdRequest request) {
        loadVideo(activity, request.getTag(), request.getListener());
    }

    public void loadRewardedVideo(Activity activity, TDAdRequest request) {
        loadRewardedVideo(activity, request.getTag(), request.getListener());
    }

    public void showInterstitial(Activity activity, TDAdRequest request) {
        showInterstitial(activity, request.getTag(), request.getListener());
    }

    public void showVideo(Activity activity, TDAdRequest request) {
        showVideo(activity, request.getTag(), request.getListener());
    }

    /**
     * The reward id (of the launch's rewards) is not passed on by the placement form.
     */
    public void showRewardedVideo(Activity activity, TDAdRequest request, String rewardId) {
        showRewardedVideo(activity, request.getTag(), request.getListener());
    }

    public void loadOfferwall(Activity activity, TDAdRequest request) {}

    public void showOfferwall(Activity activity, TDAdRequest request) {}

    public void loadMoreApps(Activity activity, TDAdRequest request) {}

    public void showMoreApps(Activity activity, TDAdRequest request) {}

    public void loadNativeAd(Activity activity, TDAdRequest request) {}

}
