/*
 * Talks to an ad network's HTTP API: each request builds a JSON body that includes a Base64 device
 * identity, signs it with a SHA-1 hash and posts it through the shared TClient. prefetch fills a
 * template cache that later requests send back and that isReady and getTemplate read. Fetches
 * parse the returned advert and keep it in mInterstitial or mVidRewards. They also hand its assets
 * to CBAssetManager and report load success or failure to stats and to the caller's listener.
 * Tracking calls (config, install, show, click, video complete) send their request and ignore the
 * response.
 */
package com.tapdaq.sdk.adnetworks.chartboost;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.tapdaq.sdk.adnetworks.chartboost.model.CBCoord;
import com.tapdaq.sdk.adnetworks.chartboost.model.CBPrefetch;
import com.tapdaq.sdk.adnetworks.chartboost.model.CBTemplate;
import com.tapdaq.sdk.adnetworks.chartboost.model.CBVideos;
import com.tapdaq.sdk.adnetworks.chartboost.model.ad.CBAdvert;
import com.tapdaq.sdk.adnetworks.chartboost.model.config.CBConfig;
import com.tapdaq.sdk.adnetworks.chartboost.model.config.CBConfigClick;
import com.tapdaq.sdk.adnetworks.chartboost.model.config.CBConfigImpression;
import com.tapdaq.sdk.adnetworks.chartboost.model.config.CBConfigVideo;
import com.tapdaq.sdk.adnetworks.chartboost.model.config.CBWebConfig;
import com.tapdaq.sdk.analytics.TMStatsManager;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdType;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.common.TMServiceErrorHandler;
import com.tapdaq.sdk.helpers.Encrypter;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.network.HttpClientBase;
import com.tapdaq.sdk.network.TClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CBClient {

    /**
     * Every request URL is this base followed by one of the paths below; the path without the base
     * also goes into the signature hash.
     */
    private static final String BASE_URL = "https://live.chartboost.com/";

    private static final String CONFIG_URL = "api/config";
    private static final String INSTALL_URL = "api/install";
    private static final String CLICK_URL = "api/click";
    private static final String VIDEO_COMPLETE_URL = "api/video-complete";
    private static final String FETCH_VIDEO_URL = "api/video-prefetch";
    private static final String FETCH_VIDEO_REWARD_URL = "webview/v2/reward/get";

    private static final String PREFETCH_INTERSTITIAL_URL = "webview/v2/prefetch";
    private static final String FETCH_INTERSTITIAL_URL = "webview/v2/interstitial/get";

    private static final String LOG_INTERSTITIAL_URL = "interstitial/show";

    /**
     * The last advert fetched of each kind, replaced on every successful fetch of that kind and
     * read by the getters.
     */
    private CBAdvert mInterstitial;
    private CBVideos mVideos;
    private CBAdvert mVidRewards;
    /**
     * Filled by prefetch; its cached assets are sent with each web config so the server can see
     * which templates the device already holds.
     */
    private CBPrefetch mPrefetchCache;
    private TMAdapter.AdapterListener mAdapterListener;
    private TMListenerHandler mListenerHandler;

    CBClient(){

    }

    CBAdvert getInterstitial() {
        return mInterstitial;
    }

    CBAdvert getVideosRewards() {
        return mVidRewards;
    }

    /**
     * Returns null until a prefetch has succeeded and cached assets exist.
     */
    CBTemplate getTemplate(String url) {
        if(mPrefetchCache != null && mPrefetchCache.getCache_assets() != null) {
            return mPrefetchCache.getCache_assets().getTemplate(url);
        }
        return null;
    }

    /**
     * True only after a prefetch that returned at least one template; an empty template list still
     * counts as not ready.
     */
    boolean isReady() {
        return mPrefetchCache != null && mPrefetchCache.getCache_assets() != null
                && mPrefetchCache.getCache_assets().getTemplates() != null
                && mPrefetchCache.getCache_assets().getTemplates().size() > 0;
    }

    void setAdapterListener(TMAdapter.AdapterListener adapterListener) {
        this.mAdapterListener = adapterListener;
    }

    TMAdapter.AdapterListener getAdapterListener() {
        return mAdapterListener;
    }

    void setListenerHandler(TMListenerHandler listenerHandler) {
        mListenerHandler = listenerHandler;
    }

    /**
     * Passes no response handler, so the server reply and any errors are dropped.
     */
    void requestConfig(Context ctx, final String appID, String signature) {
        String identity = buildIdentity(ctx);
        CBConfig config = new CBConfig(ctx, appID, identity);
        sendRequest(ctx, CONFIG_URL, appID, signature, config.getJSONObject(), null);
    }


    void requestInstall(final Context ctx, final String appID, String signature) {
        String identity = buildIdentity(ctx);
        CBConfig config = new CBConfig(ctx, appID, identity);
        sendRequest(ctx, INSTALL_URL, appID, signature, config.getJSONObject(), null);

    }

    /**
     * The handler reports the result: onSuccess only after the cache was replaced and its
     * templates were handed to CBAssetManager; onFailure after a network error or any exception
     * while parsing or saving.
     */
    void prefetch(final Activity activity, TMListenerHandler listenerHandler, String appID, String signature, final TaskHandler handler) {
        String identity = buildIdentity(activity);

        CBWebConfig config = new CBWebConfig(activity, appID, identity, mPrefetchCache != null ? mPrefetchCache.getCache_assets() : null);


        sendRequest(activity, PREFETCH_INTERSTITIAL_URL, appID, signature, config.getJSONObject(), new HttpClientBase.ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {

                Gson gson = new Gson();

                try {
                    // The cache is replaced before the templates are saved, so if saving throws,
                    // the new cache stays in place while the failure path still runs.
                    mPrefetchCache = gson.fromJson(response.toString(), CBPrefetch.class);

                    CBAssetManager cbAssetManager = new CBAssetManager(mAdapterListener, mListenerHandler);

                    cbAssetManager.saveTemplates(activity, mPrefetchCache.getCache_assets().getTemplates());

                    TLog.debug("prefetch data");
                    if( handler != null) {
                        handler.onSuccess();
                    }
                } catch (Exception e) {
                    // Prefetch failures also reach the adapter listener as an init failure,
                    // whether parsing or the request failed.
                    if (mAdapterListener != null) { mAdapterListener.onInitFailure(activity, 2, new TMAdError(0, "Prefetch Fail")); }
                    if( handler != null) {
                        handler.onFailure();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                TLog.error(e);
                if (mAdapterListener != null) { mAdapterListener.onInitFailure(activity, 2, new TMAdError(0, "Prefetch Fail")); }
                if( handler != null) {
                    handler.onFailure();
                }

            }
        });
    }

    void fetchInterstitial(Activity activity,String placement, TMAdListenerBase adListener, String appID, String signature, String versionId) {
        String identity = buildIdentity(activity);

        CBWebConfig config = new CBWebConfig(activity, appID, identity, mPrefetchCache != null ? mPrefetchCache.getCache_assets() : null);

        // Type 1 makes the response handler store the result in mInterstitial.
        OnAdResponseHandler adResponseHandler = new OnAdResponseHandler(activity, placement, 1, versionId,adListener);

        sendRequest(activity, FETCH_INTERSTITIAL_URL, appID, signature, config.getJSONObject(), adResponseHandler);
    }

    void fetchVideoRewards(Activity activity,String placement, TMAdListenerBase adListener, String appID, String signature, String versionId) {

        String identity = buildIdentity(activity);

        CBWebConfig config = new CBWebConfig(activity, appID, identity, mPrefetchCache != null ? mPrefetchCache.getCache_assets() : null);

        // Type 3 stores the result in mVidRewards and is also passed on as the ad type to asset
        // saving and error reporting.
        OnAdResponseHandler adResponseHandler = new OnAdResponseHandler(activity, placement, 3, versionId,adListener);

        sendRequest(activity, FETCH_VIDEO_REWARD_URL, appID, signature, config.getJSONObject(), adResponseHandler);


    }

    /**
     * Sends the playback and total times with the advert in the request body; the reply is
     * ignored.
     */
    void logVideoComplete(Context ctx, String appID, String signature, CBAdvert ad, double playbackTime, double totalTime) {

        String identity = buildIdentity(ctx);

        CBConfigVideo config = new CBConfigVideo(ctx, appID, identity,ad, playbackTime, totalTime);
        sendRequest(ctx, VIDEO_COMPLETE_URL, appID, signature, config.getJSONObject(), null);
    }

    void logShow(Context ctx, String appID, String signature, CBAdvert ad) {

        String identity = buildIdentity(ctx);

        CBConfigImpression config = new CBConfigImpression(ctx, appID, identity, ad.ad_id);
        sendRequest(ctx, LOG_INTERSTITIAL_URL, appID, signature, config.getJSONObject(), null);
    }

    void logClick(Context ctx, String appID, String signature, CBAdvert ad, CBCoord coord) {
        String identity = buildIdentity(ctx);

        CBConfigClick config = new CBConfigClick(ctx, appID, identity, ad, coord);
        sendRequest(ctx, CLICK_URL, appID, signature, config.getJSONObject(), null);
    }

    /**
     * Builds the full URL and signs exactly the string form of the config that is posted, so any
     * change to the body between hashing and sending would break the signature.
     */
    private void sendRequest(Context ctx, String path, String appID, String signature, JSONObject config, HttpClientBase.ResponseHandler handler) {

        String url = String.format("%s%s", BASE_URL, path);

        String configStr = config.toString();

        String hash = buildSignatureHash(signature, path, configStr);

        TClient.getInstance().executePOST(url, getHeaders(appID, hash), config, handler);

    }

    /**
     * The signature argument is the computed hash from sendRequest, not the raw signature given to
     * the public methods.
     */
    private Map<String, String> getHeaders(String appID, String signature) {

        Map<String, String> headerValues = new HashMap<>();

        headerValues.put("Accept", "application/json");
        headerValues.put("X-Chartboost-API", "6.4.2");
        headerValues.put("X-Chartboost-Signature", signature);
        headerValues.put("X-Chartboost-App", appID);
        headerValues.put("X-Chartboost-Client", "Chartboost-Android-SDK  6.4.2");
        return headerValues;

    }

    /**
     * Collects the Android id, a SHA-1 of the MAC address bytes and the advertising id into JSON
     * and Base64-encodes it; if a JSON or IO error occurs, an empty string is returned.
     */
    private String buildIdentity(Context ctx) {
        String identity = "";

        try {
            JSONObject identityObj = new JSONObject();

            identityObj.put("uuid", TMDevice.getAndroidID(ctx));

            identityObj.put("macid", Encrypter.SHA1(new String(Encrypter.MacAddressToByteArr(TMDevice.getMacAddress(ctx)))));

            String adID = TDDeviceInfo.getAdvertisementId(ctx);

            if(adID != null) {
                // Dashes are removed, so an id like "ab-cd-ef" is sent as "abcdef"; a null id is
                // put as is.
                if (adID.contains("-")) {
                    adID = adID.replace("-", "");
                }
            }

            identityObj.put("gaid", adID);

            identity = Encrypter.Base64(identityObj.toString());
        } catch (JSONException | IOException e) {
            TLog.error(e);
        }

        return identity;
    }

    /**
     * Hashes "POST /" plus the path, a newline, the signature, a newline and the body; with path
     * "api/click" the first line is "POST /api/click". The hex digest is lowercased.
     */
    private String buildSignatureHash(String signature, String path, String configStr){



        String bodyString = String.format(Locale.US, "POST /%s\n%s\n%s",
                path,
                signature,
                configStr);

        return Encrypter.SHA1(bodyString).toLowerCase();
    }

    /**
     * Handles the reply to a fetch: it stores the advert by type, registers the caller's listener
     * under the ad id, saves the assets and sends a did-load stat, or reports an error on failure.
     */
    private class OnAdResponseHandler implements HttpClientBase.ResponseHandler {

        private Activity mActivity;
        private TMAdListenerBase mListener;
        private int mType;
        private String mPlacement;
        private String mVersionId;

        private OnAdResponseHandler(Activity activity,String placement, int type, String version_id,TMAdListenerBase listener) {
            mActivity = activity;
            mListener = listener;
            this.mType = type;
            this.mPlacement = placement;
            this.mVersionId = version_id;
        }

        /**
         * Only types 1 and 3 are stored; any other type leaves both cached adverts unchanged.
         */
        private void setAd(CBAdvert ad) {
            switch(mType) {
                case 1:
                    mInterstitial = ad;
                        break;
                case 3:
                    mVidRewards = ad;
                    break;
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {

                    Gson gson = new Gson();

                    CBAdvert ad = gson.fromJson(response.toString(), CBAdvert.class);

                    // A reply without an ad id is treated as no fill and goes to onError with the
                    // message "No Fill".
                    if (ad != null && ad.ad_id != null) {

                        setAd(ad);

                        // The listener is keyed by the ad id, so later events for this ad can be
                        // routed to it.
                        mListenerHandler.addListener(mListener, ad.ad_id);

                        String template = ad.webview.getTemplate();

                        CBAssetManager cbAssetManager = new CBAssetManager(mAdapterListener, mListenerHandler);

                        cbAssetManager.saveAssets(mActivity, ad.webview.getElements(), template, ad.ad_id, mType);

                        // The stat type comes from the advert, not mType: rewarded gives 3, a
                        // non-rewarded video gives 2, anything else 1.
                        int adType = 1;

                        if(ad.isRewarded()) {
                            adType = 3;
                        } else if( ad.isVideo()){
                            adType = 2;
                        }

                        TMStatsManager statsManager = new TMStatsManager(mActivity);

                        statsManager.sendDidLoad(mActivity, "Chartboost", TMAdType.getString(adType), mPlacement, mVersionId);
                } else {
                        this.onError(new Exception("No Fill"));
                }

            } catch (Exception e) {
                // Any exception while parsing or saving, such as a missing webview section, is
                // reported the same way as a network error.
                this.onError(e);
            }

        }

        /**
         * Logs the error, passes it with the exception message to the service error handler for
         * the caller's listener and records a did-fail-to-load stat under mType.
         */
        @Override
        public void onError(Exception e) {
            TLog.error(e);
            TMAdError tdaderror = new TMAdError(0, e.getMessage());
            TMServiceErrorHandler.ServiceError(mActivity, "Chartboost", mType, this.mPlacement, tdaderror, mListener);
            TMStatsManager statsManager = new TMStatsManager(mActivity);

            statsManager.sendDidFailToLoad(mActivity, "Chartboost", TMAdType.getString(mType), this.mPlacement, this.mVersionId, e.getMessage());
        }
    }

    /**
     * Callback used only by prefetch; exactly one of the two methods is called per prefetch
     * request.
     */
    interface TaskHandler {

        void onSuccess();
        void onFailure();
    }
}
