/*
 * Wraps a single TMAd and exposes its metadata for a native-ad view. The getters return null when
 * no ad is wrapped. triggerDisplay and triggerClick are the two reporting entry points. Each first
 * measures the ad's locally stored creative through getImage and getAdSize, then sends a stats or
 * click report with that size. Each then broadcasts a "TAPDAQ_EVENTS" intent carrying the event
 * name and the fixed id "Cross_Promo" for the listener handler to pick up. triggerClick then opens
 * the ad's destination.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.tapdaq.sdk.analytics.TMStatsManager;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.model.analytics.TMAdSize;
import com.tapdaq.sdk.network.TMServiceClient;
import com.tapdaq.sdk.storage.FileStorage;

import java.util.Locale;

public class TMNativeAd {

    /**
     * The wrapped ad that every getter and trigger reads.
     */
    private TMAd mAd;

    public TMNativeAd(TMAd ad)
    {
        mAd = ad;
    }

    /**
     * Each metadata getter below follows this pattern: null when no ad is wrapped, otherwise the
     * matching value from the ad's metadata object.
     */
    public String getIconUrl()
    {
        return mAd != null ? mAd.getMetadata().getIconUrl() : null;
    }

    public String getAppName()
    {
        return mAd != null ? mAd.getMetadata().getAppName() : null;
    }

    public String getTitle()
    {
        return mAd != null ? mAd.getMetadata().getTitle() : null;
    }

    public String getDescription()
    {
        return mAd != null ? mAd.getMetadata().getDescription() : null;
    }

    public String getCallToActionText()
    {
        return mAd != null ? mAd.getMetadata().getCallToActionText() : null;
    }

    public String getDeveloperName()
    {
        return mAd != null ? mAd.getMetadata().getDeveloperName() : null;
    }

    public String getAgeRating()
    {
        return mAd != null ? mAd.getMetadata().getAgeRating() : null;
    }

    public String getAppSize()
    {
        return mAd != null ? mAd.getMetadata().getAppSize() : null;
    }

    public String getAverageReview()
    {
        return mAd != null ? mAd.getMetadata().getAverageReview() : null;
    }

    public String getTotalReviews()
    {
        return mAd != null ? mAd.getMetadata().getTotalReviews() : null;
    }

    public String getCategory()
    {
        return mAd != null ? mAd.getMetadata().getCategory() : null;
    }

    public String getAppVersion()
    {
        return mAd != null ? mAd.getMetadata().getAppVersion() : null;
    }

    public String getPrice()
    {
        return mAd != null ? mAd.getMetadata().getPrice() : null;
    }

    public String getCurrency()
    {
        return mAd != null ? mAd.getMetadata().getCurrency() : null;
    }

    public String getImageUrl()
    {
        return mAd != null ? mAd.getImageUrl() : null;
    }

    public void triggerDisplay(Context context)
    {
        new TMStatsManager(context).sendImpression(context, mAd, getAdSize(context));
        sendEvent(context, "Cross_Promo", "onShow");
    }

    public void triggerClick(Context context)
    {
        // The click is reported and broadcast before any activity is started, so both happen even
        // when no installed app can open the target.
        new TMServiceClient().click(context, mAd, "Native", "default", getAdSize(context));
        sendEvent(context, "Cross_Promo", "onClick");

        Intent intent = null;

        if(mAd.getCustomUrl() != null && !mAd.getCustomUrl().isEmpty())
        {
            TLog.debug("Custom Url: " + mAd.getCustomUrl());
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAd.getCustomUrl()));
        }
        else
        {
            TLog.debug("Store ID: " + mAd.getStoreId());
            String storeUrl = String.format(Locale.ENGLISH, "%s%s", "market://details?id=", mAd.getStoreId());
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
        }

        // resolveActivity returns null when no installed app handles the URI, and in that case
        // nothing is launched.
        if (intent.resolveActivity(context.getPackageManager()) != null)
        {
            context.startActivity(intent);
        }
    }

    public Bitmap getImage(Context context)
    {
        String url = mAd.getImageUrl();
        String filename = url.substring(url.lastIndexOf("/"));
        return new FileStorage(context).loadImage(filename);
    }

    private TMAdSize getAdSize(Context context)
    {
        // The size comes from the locally stored creative and is re-read on every trigger; if no
        // image is stored, the reports are sent with a null size.
        Bitmap bmp = getImage(context);
        TMAdSize size = null;

        if(bmp != null)
        {
            size = new TMAdSize(bmp.getWidth(), bmp.getHeight());
        }

        return size;
    }

    private void sendEvent(Context context, String id, String event)
    {
        // This action equals TMListenerHandler.EVENT_RECEIVER, so that handler's receiver routes
        // these extras to the listener registered under the given id.
        Intent intent = new Intent("TAPDAQ_EVENTS");
        intent.putExtra("event", event);
        intent.putExtra("id", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
