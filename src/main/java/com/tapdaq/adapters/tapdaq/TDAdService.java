/*
 * Serves ads held by a queue manager to the rest of the adapter. Interstitials are picked by
 * screen orientation, checked against the activities the app declares, and get their video or
 * image cached before being wrapped. Native ads are either taken one at a time and logged as
 * displayed, or all wrapped as a list. Interstitial failures go to the listener through
 * TMListenerHandler.DidFailToLoad, and the method returns null.
 */
package com.tapdaq.adapters.tapdaq;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.annotation.Nullable;

import com.tapdaq.adapters.tapdaq.ads.TDAdInterstitial;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.TMInterstitialActivity;
import com.tapdaq.sdk.TMNativeAd;
import com.tapdaq.sdk.TMVideoInterstitialActivity;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.TapdaqError;
import com.tapdaq.sdk.analytics.TMFrequencyTracker;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.queues.TMAdQueue;
import com.tapdaq.sdk.queues.TMQueueManager;
import com.tapdaq.sdk.storage.TMCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TDAdService {

    /**
     * May be null. getPlacements then returns an empty list and loadInterstitial returns null
     * without telling the listener.
     */
    private TMQueueManager mQueueManager;

    public TDAdService(TMQueueManager queueManager) {
        this.mQueueManager = queueManager;
    }

    public List<String> getPlacements(CreativeType creativeType) {
        if (mQueueManager != null) {
            return mQueueManager.getPlacements(creativeType);
        }
        return new ArrayList<>();
    }

    public TDAdInterstitial loadInterstitial(Context context, TapdaqConfig config, String tag, TMAdListenerBase listener) {

        TDAdInterstitial response = null;

        if (mQueueManager != null) {
            CreativeType type = CreativeType.INTERSTITIAL_PORTRAIT;
            // Landscape is used only when the device is not portrait and the config supports
            // landscape. A landscape device whose config lacks landscape support falls back to
            // portrait.
            if (!TDDeviceInfo.isDevicePortrait(context) && config.supportsCreativeType(CreativeType.INTERSTITIAL_LANDSCAPE)) {
                type = CreativeType.INTERSTITIAL_LANDSCAPE;
            }

            // Queues are looked up by tag plus the creative type's enum name, for example
            // "INTERSTITIAL_PORTRAIT".
            TMAdQueue queue = mQueueManager.getQueue(tag, type.name());

            if (queue != null && !queue.getAllAds().isEmpty()) {
                TMAd ad = queue.getAd(context);

                // A non-empty queue can still give a null ad. That case is reported as the
                // frequency cap being met.
                if (ad != null) {

                    // Video is preferred only when the ad has a video URL and the video activity
                    // is declared. A video ad without that activity falls through to the image
                    // path.
                    if (ad.getVideoUrl() != null && isActivityAvailable(context, TMVideoInterstitialActivity.class)) {
                        new TMCache().cacheVideo(context, ad.getVideoUrl(), listener);
                        response = new TDAdInterstitial(ad, tag);
                    } else if (isActivityAvailable(context, TMInterstitialActivity.class)) {
                        new TMCache().cache(context, ad.getImageUrl(), listener);
                        response = new TDAdInterstitial(ad, tag);
                    } else {
                        // Reached when neither interstitial activity resolves, so the ad is never
                        // shown or cached.
                        TMListenerHandler.DidFailToLoad(listener, new TMAdError(TapdaqError.TAPDAQ_INTERSTITIAL_MISSING_MANIFEST, TapdaqError.TAPDAQ_INTERSTITIAL_MISSING_MANIFEST_MESSAGE));
                    }

                } else {
                    TMListenerHandler.DidFailToLoad(listener, new TMAdError(TapdaqError.FREQUENCY_CAP_MET, TapdaqError.FREQUENCY_CAP_MET_MESSAGE));
                }
            } else {
                TMListenerHandler.DidFailToLoad(listener, new TMAdError(TapdaqError.NO_AD_AVAILABLE, TapdaqError.NO_AD_AVAILABLE_MESSAGE));
            }
        }
        // Null after any failure branch, and also when there is no queue manager.
        return response;
    }

    @Nullable
    public TMNativeAd fetchNativeAd(Context context, CreativeType creativeType, String tag) {
        try {
            TMAdQueue queue = mQueueManager.getQueue(tag, creativeType.name());

            if (queue == null) {
                return null;
            }

            // Uses popAd, not the getAd call used for interstitials.
            TMAd ad = queue.popAd(context);

            if (ad == null) {
                return null;
            }

            // The display is recorded when the ad is fetched, not when it is rendered.
            TMFrequencyTracker freq = new TMFrequencyTracker(context);
            freq.addDisplay(ad);

            return new TMNativeAd(ad, creativeType, tag);
        } catch (Exception e) {
            TLog.error("Something went wrong when fetching native ad...", e);
            return null;
        }
    }

    public List<TMNativeAd> getAdQueue(Context context, CreativeType creativeType, String tag) {
        List<TMNativeAd> adContainer = new ArrayList<>();

        // Missing arguments give an empty list rather than an exception.
        if (context == null || creativeType == null || tag == null) {
            return adContainer;
        }

        TMAdQueue queue = mQueueManager.getQueue(tag, creativeType.name());

        if (queue == null) {
            return adContainer;
        }

        List<TMAd> ads = queue.getAllAds();

        // Wraps every queued ad without popping it or recording a display.
        for(TMAd ad : ads) {
            adContainer.add(new TMNativeAd(ad, creativeType, tag));
        }

        return adContainer;
    }

    /**
     * Returns true when the package manager resolves at least one activity for an explicit intent
     * to the class under MATCH_DEFAULT_ONLY. Otherwise it logs the missing manifest entry and
     * returns false.
     */
    public static boolean isActivityAvailable(Context context, Class<?> activity) {
        Intent intent = new Intent(context, activity);

        List<ResolveInfo> acts = context.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(acts.size() > 0) {
            return true;
        } else {
            TLog.error(String.format(Locale.ENGLISH, "Class %s missing from AndroidManifest.xml", activity.getName()));
        }
        return false;
    }
}
