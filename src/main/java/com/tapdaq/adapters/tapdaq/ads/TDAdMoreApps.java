/*
 * Loads a set of native ads for a more-apps screen and, on show, launches TMMoreAppsActivity with
 * those ads and the config serialised as JSON. load counts one pending request for each registered
 * placement whose tag contains the configured prefix but not "backfill", plus one for each
 * backfill ad queued in the service. Every TDAdListener callback decrements that shared counter,
 * and checkLoadingCompleted reports the result to mListener once it reaches zero. show sends
 * whatever mAds and mBackfillAds hold at that moment, so it only has ads to send after load has
 * finished.
 */
package com.tapdaq.adapters.tapdaq.ads;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.tapdaq.adapters.tapdaq.TDAdService;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.TMMoreAppsActivity;
import com.tapdaq.sdk.TMNativeAd;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqError;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.moreapps.TMMoreAppsConfig;

import java.util.ArrayList;
import java.util.List;

public class TDAdMoreApps extends TDAd {

    private static final CreativeType CREATIVE_TYPE = CreativeType.SQUARE_MEDIUM;

    private TMMoreAppsConfig mConfig;
    private TMAdListenerBase mListener;

    private List<TMNativeAd> mAds = new ArrayList<TMNativeAd>();
    private List<TMNativeAd> mBackfillAds = new ArrayList<TMNativeAd>();

    /**
     * Outstanding requests: each success or failure callback decrements it, and completion is
     * reported only when it reaches zero.
     */
    private int mPendingAds = 0;

    public TDAdMoreApps(TMMoreAppsConfig config, TMAdListenerBase listener) {
        super(null);

        mConfig = config;
        mListener = listener;
    }

    public void load(Activity context, TDAdService service)
    {
        List<String> tags = new ArrayList<String>();

        for (TapdaqPlacement p : Tapdaq.getInstance().config(context).getRegisteredPlacements()) {
            // Tags containing "backfill" are left out because backfill ads come from the service
            // queue below instead.
            if (p.getTag().contains(mConfig.getPlacementPrefix()) && !p.getTag().contains("backfill")) {
                mPendingAds++;
                tags.add(p.getTag());
            }
        }

        List<TMNativeAd> backFill = service.getAdQueue(context, CREATIVE_TYPE, mConfig.getBackfillTag());

        // The counter is fully set before any request starts, so callbacks, even ones that arrive
        // synchronously, cannot drive it to zero early.
        mPendingAds += backFill.size();

        if (mPendingAds > 0) {
            for (TMNativeAd ad : backFill) {
                ad.loadImage(context, new TDAdListener(context, ad, mConfig.getBackfillTag()));
            }

            for (String tag : tags) {
                Tapdaq.getInstance().loadNativeAdvert(context, CREATIVE_TYPE, tag, new TDAdListener(context, tag));
            }
        } else {
            // Nothing to request, so failure is reported at once and no listener callbacks follow.
            mListener.didFailToLoad(new TMAdError(TapdaqError.NO_AD_AVAILABLE, TapdaqError.NO_AD_AVAILABLE_MESSAGE));
        }
    }

    @Override
    public void show(Activity context, TMAdListenerBase listener)
    {
        super.show(context, listener);

        // Placement ads come first, in their positional order, followed by backfill ads.
        List<TMNativeAd> allAds = new ArrayList<TMNativeAd>();
        allAds.addAll(mAds);
        allAds.addAll(mBackfillAds);

        Intent i = new Intent(context, TMMoreAppsActivity.class);
        i.putExtra("BROADCAST_ID", mBroadcastId);
        i.putExtra("Ads", new Gson().toJson(allAds));
        i.putExtra("CONFIG", new Gson().toJson(mConfig));
        context.startActivity(i);
    }

    private void checkLoadingCompleted()
    {
        if (mPendingAds == 0 && mListener != null) {
            // Success needs at least one placement ad; a load that returns only backfill ads is
            // still reported as a failure.
            if (!mAds.isEmpty()) {
                mListener.didLoad();
            } else {
                mListener.didFailToLoad(new TMAdError(TapdaqError.NO_AD_AVAILABLE, TapdaqError.NO_AD_AVAILABLE_MESSAGE));
            }
        }
    }

    private class TDAdListener extends TMAdListener {
        private Activity mActivity;
        private String mTag;
        private TMNativeAd mAd;

        /**
         * Placement constructor: mAd stays null until didLoad fetches the ad by tag.
         */
        TDAdListener(Activity activity, String tag) {
            mActivity = activity;
            mTag = tag;
        }

        TDAdListener(Activity activity, TMNativeAd ad, String tag) {
            mActivity = activity;
            mAd = ad;
            mTag = tag;
        }

        @Override
        public void didLoad()
        {
            super.didLoad();

            if (!mTag.contains("backfill")) {
                // A fresh listener: this one counts every callback it hears as a placement done.
                mAd = Tapdaq.getInstance().getNativeAdvert(mActivity, CREATIVE_TYPE, mTag, new TMAdListener());

                // Tags end with a one-based position, e.g. "tray-position-3"
                String position = mTag.substring(mTag.lastIndexOf("-") + 1);

                try {
                    // Inserts at the zero-based index, so "tray-position-3" goes to index 2.
                    // List.add throws when that index is past the current size (position 3 loading
                    // before 1 and 2), when the index is negative (position 0), or when parseInt
                    // meets a non-numeric suffix. In each of those cases the catch appends the ad
                    // instead, so the order then follows arrival.
                    mAds.add(Integer.parseInt(position)-1, mAd);
                } catch (Exception ex) {
                    TLog.error(ex);
                    mAds.add(mAd);
                }
            } else {
                // Backfill listeners were built with their ad already in hand, so that queued ad
                // is stored as is.
                mBackfillAds.add(mAd);
            }

            mPendingAds--;
            checkLoadingCompleted();
        }

        @Override
        public void didFailToLoad(TMAdError error)
        {
            super.didFailToLoad(error);

            // A failed request still counts as finished, so one failure never stalls the
            // completion check.
            mPendingAds--;
            checkLoadingCompleted();
        }
    }
}
