/*
 * Represents a native ad built from store-listing text fields, with an icon bitmap and a creative
 * that are filled in after construction. The creative type, stats manager and ad settings are also
 * attached through setters before the ad is shown. triggerDisplay counts and reports an impression
 * only when a stats manager is set. triggerClick opens the click intent when one exists and
 * reports the click when a stats manager is set. Both build their analytics record from the
 * inherited IDs plus the creative ID and pass it to TDStatsManager, which queues it for sending.
 */
package com.tapdaq.sdk.ads.nativead;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.tapdaq.sdk.Creative;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.ads.Ad;
import com.tapdaq.sdk.ads.AdSettings;
import com.tapdaq.sdk.analytics.TDStatsManager;
import com.tapdaq.sdk.analytics.model.ClickData;
import com.tapdaq.sdk.analytics.model.ImpressionData;

public class NativeAd extends Ad {

    private final String iconUrl;
    private final String appName;
    private final String description;
    private final String ageRating;
    private final String appSize;
    private final String averageReview;
    private final String totalReviews;
    private final String category;
    private final String appVersion;
    private final String price;
    private final String currency;
    private final String developerName;
    private final String buttonText;

    /**
     * Null until setIconImage is called, so getIconImage returns null before the icon is loaded.
     */
    private Bitmap iconImage;
    /**
     * Copied into every impression and click record; it stays null in those records if it is never
     * set.
     */
    private CreativeType creativeType;
    /**
     * Optional: without it, triggerDisplay does nothing and triggerClick only opens the click
     * intent.
     */
    private TDStatsManager statsManager;
    /**
     * Handed to the stats manager on display, which calls methods on it, so it must be set
     * whenever a stats manager is set.
     */
    private AdSettings adSettings;

    public NativeAd(String applicationId,
                    String subscriptionId,
                    String targetingId,
                    String storeId,
                    String customUrl,
                    boolean isBlockingIfAlreadyInstalled,
                    @Nullable Integer frequencyCap,
                    @Nullable Integer frequencyCapDurationInDays,
                    String[] placementTags,
                    String iconUrl,
                    String appName,
                    String description,
                    String ageRating,
                    String appSize,
                    String averageReview,
                    String totalReviews,
                    String category,
                    String appVersion,
                    String price,
                    String currency,
                    String developerName,
                    String buttonText) {
        super(applicationId, subscriptionId, targetingId, storeId, customUrl, isBlockingIfAlreadyInstalled, frequencyCap, frequencyCapDurationInDays, placementTags);
        this.iconUrl = iconUrl;
        this.appName = appName;
        this.description = description;
        this.ageRating = ageRating;
        this.appSize = appSize;
        this.averageReview = averageReview;
        this.totalReviews = totalReviews;
        this.category = category;
        this.appVersion = appVersion;
        this.price = price;
        this.currency = currency;
        this.developerName = developerName;
        this.buttonText = buttonText;
    }

    public String getAppName() {
        return appName;
    }

    public String getDescription() {
        return description;
    }

    public String getAgeRating() {
        return ageRating;
    }

    public String getAppSize() {
        return appSize;
    }

    public String getAverageReview() {
        return averageReview;
    }

    public String getTotalReviews() {
        return totalReviews;
    }

    public String getCategory() {
        return category;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public String getButtonText() {
        return buttonText;
    }

    public Bitmap getIconImage() {
        return iconImage;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconImage(Bitmap iconImage) {
        this.iconImage = iconImage;
    }

    public void setCreativeType(CreativeType creativeType) {
        this.creativeType = creativeType;
    }

    public void setStatsManager(TDStatsManager statsManager) {
        this.statsManager = statsManager;
    }

    public void setAdSettings(AdSettings adSettings) {
        this.adSettings = adSettings;
    }

    /**
     * Needs the stats manager, the ad settings and a creative in place, because the counter update
     * reads the creative's ID through getCreative().
     */
    public void triggerDisplay(Context context) {
        if (statsManager != null) {
            // The display is tracked and the per-creative impression count is persisted before the
            // record is queued, so frequency capping sees this display even if the send later
            // fails.
            statsManager.updateImpressionCounter(this, context, adSettings);
            ImpressionData impressionData = new ImpressionData(applicationId, targetingId, subscriptionId, getCreativeId(), creativeType);
            statsManager.sendStats(impressionData, context);
        }
    }

    /**
     * The activity starts first, and the click is still reported when getClickIntent returns null;
     * only a missing stats manager stops the report.
     */
    public void triggerClick(Context context) {
        Intent intent = getClickIntent(context);
        if (null != intent) context.startActivity(intent);
        ClickData clickData = new ClickData(applicationId, targetingId, subscriptionId, getCreativeId(), creativeType);
        if (statsManager != null) {
            statsManager.sendStats(clickData, context);
        }
    }

    /**
     * Returns null when no creative is attached, rather than failing.
     */
    @Nullable
    public Bitmap getImage() {
        Creative nativeCreative = getCreative();
        if (nativeCreative == null){
            return null;
        }
        return nativeCreative.getImage();
    }

    /**
     * Supplies the creative ID that goes into impression and click data, or null when there is no
     * creative.
     */
    private String getCreativeId() {
        Creative nativeCreative = getCreative();
        return nativeCreative == null ? null : nativeCreative.getCreativeId();
    }
}
