/*
 * Wraps one advert record, its creative type and a tag as a native ad. The text getters read the
 * ad's metadata and return null when no ad is held. triggerDisplay and triggerClick report an
 * impression or a click along with the cached image's pixel size, then send a local
 * "TAPDAQ_EVENTS" broadcast; a click also opens the advert. open tries the custom URL first, then
 * the installed app named by the store id, then that id's store page when a network is available.
 * getImage reads the creative from file storage, keyed by the image URL's path.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.tapdaq.sdk.analytics.TMStatsManager;
import com.tapdaq.sdk.common.TMAdType;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMReachability;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.model.analytics.TMAdSize;
import com.tapdaq.sdk.network.TMServiceClient;
import com.tapdaq.sdk.storage.FileStorage;
import com.tapdaq.sdk.storage.TMCache;

import java.net.URL;
import java.util.Locale;

public class TMNativeAd {

    /**
     * May be null for the getters, but open, hasValidCustomUrl, isInstalled, loadImage and
     * getImage require a non-null ad.
     */
    private TMAd mAd;
    private String mTag;
    /**
     * Used only as the prefix of getID, so it must be non-null whenever an ad is held.
     */
    private CreativeType mType;

    public TMNativeAd(TMAd ad, CreativeType type, String tag) {
        mAd = ad;
        mType = type;
        mTag = tag;
    }

    public String getIconUrl() {
        return mAd != null ? mAd.getMetadata().getIconUrl() : null;
    }

    public String getAppName() {
        return mAd != null ? mAd.getMetadata().getAppName() : null;
    }

    public String getTitle() {
        return mAd != null ? mAd.getMetadata().getTitle() : null;
    }

    public String getDescription() {
        return mAd != null ? mAd.getMetadata().getDescription() : null;
    }

    public String getCallToActionText() {
        return mAd != null ? mAd.getMetadata().getCallToActionText() : null;
    }

    public String getDeveloperName() {
        return mAd != null ? mAd.getMetadata().getDeveloperName() : null;
    }

    public String getAgeRating() {
        return mAd != null ? mAd.getMetadata().getAgeRating() : null;
    }

    public String getAppSize() {
        return mAd != null ? mAd.getMetadata().getAppSize() : null;
    }

    public String getAverageReview() {
        return mAd != null ? mAd.getMetadata().getAverageReview() : null;
    }

    public String getTotalReviews() {
        return mAd != null ? mAd.getMetadata().getTotalReviews() : null;
    }

    public String getCategory() {
        return mAd != null ? mAd.getMetadata().getCategory() : null;
    }

    public String getAppVersion() {
        return mAd != null ? mAd.getMetadata().getAppVersion() : null;
    }

    public String getPrice() {
        return mAd != null ? mAd.getMetadata().getPrice() : null;
    }

    public String getCurrency() {
        return mAd != null ? mAd.getMetadata().getCurrency() : null;
    }

    public String getImageUrl() { return mAd != null ? mAd.getImageUrl() : null; }

    /**
     * For a type whose toString is "X" and a promotion id of 42, this gives "X-42"; the English
     * locale keeps the format the same on every device.
     */
    public String getID() {
        return mAd != null ? String.format(Locale.ENGLISH, "%s-%s", mType.toString(), mAd.getPromotionId()) : null;
    }

    /**
     * The size is null when no bitmap is cached yet, so an impression can be reported without
     * dimensions.
     */
    public void triggerDisplay(Context context) {
        new TMStatsManager(context).sendImpression(context,
                mAd,
                getAdSize(context),
                TMAdType.getString(4),
                mTag);

        // The local broadcast reaches only receivers registered in this process, carrying id
        // "Cross_Promo" and event "onShow".
        sendEvent(context, "Cross_Promo", "onShow");
    }

    /**
     * Reporting and the broadcast run before open, so they are sent even when open finds nothing
     * to launch.
     */
    public void triggerClick(Context context) {
        new TMServiceClient().click(context, mAd, "Native", mTag, getAdSize(context));
        sendEvent(context, "Cross_Promo", "onClick");
        open(context);
    }

    /**
     * Opens the advert; TMInterstitialActivity opens its advert the same way.
     */
    void open(Context context) {

        // The custom URL wins only when it is non-empty and some activity resolves it; otherwise
        // control falls through to the store id.
        if (mAd.getCustomUrl() != null && !mAd.getCustomUrl().isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAd.getCustomUrl()));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                TLog.debug("Custom Url: " + mAd.getCustomUrl());
                context.startActivity(intent);
                return;
            }
        }

        if (mAd.getStoreId() != null) {
            // The launch intent is null when the package is not installed, which sends control to
            // the store-page branch.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(mAd.getStoreId());

            if (intent != null &&
                    intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
            else if (TMReachability.IsNetworkAvailable(context)){
                String url = String.format(Locale.ENGLISH, "%s%s", "market://details?id=", mAd.getStoreId());
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    TLog.debug("Store ID: " + mAd.getStoreId());
                    context.startActivity(intent);
                }
            }
            else {
                TLog.error("Unable to launch Play Store, No internet available");
            }
        }
        else {
            TLog.error("Unable to launch Play Store, No App ID available");
        }
    }

    /**
     * Only null is rejected here, not an empty string, so the result depends solely on whether an
     * activity resolves the parsed URI.
     */
    public boolean hasValidCustomUrl(Context context) {
        if (mAd.getCustomUrl() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAd.getCustomUrl()));
            return intent.resolveActivity(context.getPackageManager()) != null;
        }

        return false;
    }

    /**
     * Installed means the package has a launch intent that some activity resolves; an advert
     * without a store id names no package.
     */
    public boolean isInstalled(Context context) {
        Intent intent = mAd.getStoreId() == null ? null : context.getPackageManager().getLaunchIntentForPackage(mAd.getStoreId());

        if (intent != null &&
                intent.resolveActivity(context.getPackageManager()) != null) {
            return true;
        }

        return false;
    }

    /**
     * Delegates caching of the image URL to TMCache, which is passed the caller's listener.
     */
    public void loadImage(Context context, TMAdListener listener) {
        new TMCache().cache(context, mAd.getImageUrl(), listener);
    }

    public Bitmap getImage(Context context) {

        Bitmap bitmap = null;
        try {
            String imageUrl = mAd.getImageUrl();
            URL path = new URL(imageUrl);
            String file = path.getPath().replace("/", "~");

            bitmap = new FileStorage(context).loadImage(file);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns null until the creative bitmap can be read, and callers pass that null on.
     */
    private TMAdSize getAdSize(Context context) {
        Bitmap bitmap = getImage(context);
        TMAdSize adSize = null;
        if (bitmap != null) {
            adSize = new TMAdSize(bitmap.getWidth(), bitmap.getHeight());
        }

        return adSize;
    }

    private void sendEvent(Context context, String id, String event) {
        Intent intent = new Intent("TAPDAQ_EVENTS");
        intent.putExtra("event", event);
        intent.putExtra("id", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
