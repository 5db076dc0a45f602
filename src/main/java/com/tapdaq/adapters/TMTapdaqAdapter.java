/*
 * Presents the SDK's own ads as one more mediation adapter. Interstitials go through a TDAdService
 * that is built on first use over Tapdaq's queue manager. loadInterstitial keeps the loaded ad per
 * placement tag in mInterstitials, and showInterstitial takes it out, so each load serves one
 * show. More Apps keeps only the last loaded TDAdMoreApps in mMoreApps, until the next load
 * replaces it. Own native ads of ad type 4 go straight to Tapdaq's own load and get methods, and
 * other ad types fall back to the base class.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.adapters.tapdaq.TDAdService;
import com.tapdaq.adapters.tapdaq.ads.TDAdInterstitial;
import com.tapdaq.adapters.tapdaq.ads.TDAdMoreApps;
import com.tapdaq.sdk.TMInterstitialActivity;
import com.tapdaq.sdk.TMMoreAppsActivity;
import com.tapdaq.sdk.TMNativeAd;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqError;
import com.tapdaq.sdk.TapdaqSharedPreferencesKeys;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.moreapps.TMMoreAppsConfig;
import com.tapdaq.sdk.storage.Storage;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's own ads as an adapter named "Tapdaq", over the launch's queues: cross-promo
 * interstitials and More Apps through adapters.tapdaq, own native ads (ad type 4) through Tapdaq.
 * It serves no video, rewarded video, offerwall, mediated native ad or banner.
 */
public class TMTapdaqAdapter extends TMAdapter {

    private final Context mContext;
    private final Map<String, TDAdInterstitial> mInterstitials = new HashMap<>();
    private TDAdService mService;
    private TDAdMoreApps mMoreApps;

    public TMTapdaqAdapter(Context context) {
        super(context);
        // The application context is kept rather than the one passed in, so getNativeAd needs no
        // activity and the adapter does not hold on to a screen.
        mContext = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return "Tapdaq";
    }

    /**
     * Own ads start no network: they serve once Tapdaq was initialised with the app's keys.
     */
    @Override
    public Status getStatus() {
        return Status.INITIATED;
    }

    @Override
    public boolean hasCredentials(Context context) {
        // Ready only when both the application id and the client key are present in storage.
        Storage storage = new Storage(context);
        return storage.contains(TapdaqSharedPreferencesKeys.APPLICATION_ID) && storage.contains(TapdaqSharedPreferencesKeys.CLIENT_KEY);
    }

    @Override
    public boolean hasRequiredActivities(Activity activity) {
        // Both SDK screens must be available, since interstitials and More Apps each start one.
        return isActivityAvailable(activity, TMInterstitialActivity.class) && isActivityAvailable(activity, TMMoreAppsActivity.class);
    }

    @Override
    public boolean canDisplayInterstitial(Context context) {
        return isActivityAvailable(context, TMInterstitialActivity.class);
    }

    @Override
    public boolean canDisplayAdType(Context context, int adType) {
        // Ad type 4 is always accepted, 7 only when TMMoreAppsActivity is available, and any other
        // type as the base class decides; so 7 without that screen still reaches super.
        return adType == 4 || (adType == 7 && isActivityAvailable(context, TMMoreAppsActivity.class)) || super.canDisplayAdType(context, adType);
    }

    @Override
    public void loadInterstitial(Activity activity, String placementTag, TMAdListenerBase listener) {
        TDAdInterstitial ad = service().loadInterstitial(activity, Tapdaq.getInstance().config(activity), placementTag, listener);
        // When the service returns null, any earlier ad of the same tag stays in place.
        if (ad != null) {
            mInterstitials.put(placementTag, ad);
        }
    }

    /**
     * One load serves one show.
     */
    @Override
    public void showInterstitial(Activity activity, String placementTag, TMAdListenerBase listener) {
        // remove rather than get, so a second show without a new load fails through DidFailToLoad
        // with NO_AD_AVAILABLE.
        TDAdInterstitial ad = mInterstitials.remove(placementTag);
        if (ad != null) {
            ad.show(activity, listener);
        } else {
            TMListenerHandler.DidFailToLoad(listener, new TMAdError(TapdaqError.NO_AD_AVAILABLE, TapdaqError.NO_AD_AVAILABLE_MESSAGE));
        }
    }

    /**
     * The More Apps placements of the default config.
     */
    @Override
    public void loadMoreApps(Activity activity, TDAdRequest request) {
        // Each load replaces the previous More Apps ad and hands it this request's listener; show
        // later passes its own request's listener.
        mMoreApps = new TDAdMoreApps(new TMMoreAppsConfig(), request.getListener());
        mMoreApps.load(activity, service());
    }

    @Override
    public void showMoreApps(Activity activity, TDAdRequest request) {
        if (mMoreApps != null) {
            mMoreApps.show(activity, request.getListener());
        } else {
            TMListenerHandler.DidFailToLoad(request.getListener(), new TMAdError(TapdaqError.NO_AD_AVAILABLE, TapdaqError.NO_AD_AVAILABLE_MESSAGE));
        }
    }

    @Override
    public void loadNativeAd(Activity activity, TDAdRequest request) {
        if (request.getAdType() == 4) {
            Tapdaq.getInstance().loadNativeAdvert(activity, request.getCreativeType(), request.getTag(), request.getListener());
        } else {
            super.loadNativeAd(activity, request);
        }
    }

    /**
     * Takes the tag's next own native ad (null when none); the listener hears its display and click.
     */
    public TMNativeAd getNativeAd(TDAdRequest request) {
        return Tapdaq.getInstance().getNativeAdvert(mContext, request.getCreativeType(), request.getTag(), request.getListener());
    }

    /**
     * Built on first use and then reused, so interstitials and More Apps share one service.
     */
    private TDAdService service() {
        if (mService == null) {
            mService = new TDAdService(Tapdaq.getInstance().getQueueManager());
        }
        return mService;
    }
}
