package com.tapdaq.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;

/**
 * Class that represents native advert
 */
public class NativeAd extends Ad {

    /**
     * Set by Tapdaq.fetchNativeAd, not by the constructor, so it stays null until then. Display
     * and click events carry it as it is.
     */
    private CreativeType creativeType;

    /**
     * Null until setIconImage is called.
     */
    private Bitmap iconImage;

    /**
     * There is no public getter for this; it is read through getIconUrl.
     */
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
        super(applicationId,
                subscriptionId,
                targetingId,
                storeId,
                customUrl,
                isBlockingIfAlreadyInstalled,
                frequencyCap,
                frequencyCapDurationInDays,
                placementTags);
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

    public String getAppSize() {return appSize;}

    public String getAverageReview() {return averageReview;}

    public String getTotalReviews() {
        return totalReviews;
    }

    public String getCategory() {return category;}

    public String getAppVersion() {
        return appVersion;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDeveloperName() {return developerName;}

    public String getButtonText() {
        return buttonText;
    }

    public Bitmap getIconImage() {
        return iconImage;
    }

    /**
     * Also used as a key into the bitmap cache when the ad is released.
     */
    String getIconUrl() {
        return iconUrl;
    }

    void setIconImage(Bitmap iconImage) {
        this.iconImage = iconImage;
    }

    void setCreativeType(CreativeType creativeType) {
        this.creativeType = creativeType;
    }

    /**
     * Record the advert as being displayed to the user.
     * Call only when an advert is displayed on screen.
     *
     * @param context the Android context
     */
    public void triggerDisplay(Context context) {
        // The impression is recorded first. This updates the tracker and the frequency count for
        // this creative before the display event is handed to displayAd.
        Tapdaq.tapdaq().recordImpression(this, context);
        DisplayEvent event = new DisplayEvent(
                applicationId,
                targetingId,
                subscriptionId,
                getCreativeId(),
                creativeType
        );
        Tapdaq.tapdaq().displayAd(event, context);
    }

    /**
     * Start the advert's click intent and record the click.
     * Call only when an advert is interacted with, i.e. onClick
     *
     * @param context the Android context used to start the Intent
     */
    public void triggerClick(Context context) {
        // The intent is started before the click is recorded, so if startActivity throws, no
        // ClickEvent is sent.
        context.startActivity(createClickIntent(context));

        ClickEvent event = new ClickEvent(
                applicationId,
                targetingId,
                subscriptionId,
                getCreativeId(),
                creativeType
        );
        // Click events go through the same displayAd path as display events, so only one runs at a
        // time and the rest are queued.
        Tapdaq.tapdaq().displayAd(event, context);
    }

    /**
     * Returns the advert's image as a Bitmap, or null if it doesn't exist.
     *
     * @return the image, or null
     */
    @Nullable
    public Bitmap getImage() {
        Creative creative = getCreative();
        if (creative == null) {
            return null;
        }

        return creative.getImage();
    }

    /**
     * Requires getCreative() to be non-null. Both trigger methods call this, while getImage
     * returns null when there is no creative.
     */
    private String getCreativeId() {
        return getCreative().getId();
    }
}
