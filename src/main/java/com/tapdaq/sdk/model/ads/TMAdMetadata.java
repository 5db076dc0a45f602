/*
 * Gson fills these fields as part of a TMAd. The class has no setters and no constructor logic, so
 * values stay exactly as read. Every value, including the review figures and the price, is kept as
 * a String with no parsing and no default.
 */
package com.tapdaq.sdk.model.ads;

/**
 * The app facts of a native advert ("metadata" of a queue's advert); a field the advert lacks is
 * null.
 */
public class TMAdMetadata {

    private String iconUrl;
    private String appName;
    private String title;
    private String description;
    /**
     * The one field whose getter has a different name: getCallToActionText returns it.
     */
    private String ctaText;
    private String developerName;
    private String ageRating;
    private String appSize;
    /**
     * Kept as text; any number format is left to whoever reads it.
     */
    private String averageReview;
    private String totalReviews;
    private String category;
    private String appVersion;
    private String price;
    private String currency;

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAppName() {
        return appName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCallToActionText() {
        return ctaText;
    }

    public String getDeveloperName() {
        return developerName;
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
}
