/*
 * Native ad holding app-store style details such as name, rating and price, plus the icon URL and
 * an icon bitmap that AdQueue attaches once the icon is found in the image cache. triggerDisplay
 * and triggerClick report impressions and clicks tagged with the creative type given to
 * setCreativeType, so that setter must run first for the stats to carry a type.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;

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
	 * The constructor does not set this; it stays null until setCreativeType is called.
	 */
	private CreativeType creativeType;
	/**
	 * Set by AdQueue from the bitmap cache before the ad is handed out for display, and null
	 * before that.
	 */
	private Bitmap iconImage;

	public NativeAd(String applicationId, String subscriptionId, String targetingId, String storeId, String customUrl, boolean isBlockingIfAlreadyInstalled, @Nullable Integer frequencyCap, @Nullable Integer frequencyCapDurationInDays, String iconUrl, String appName, String description, String ageRating, String appSize, String averageReview, String totalReviews, String category, String appVersion, String price, String currency, String developerName, String buttonText) {
		super(applicationId, subscriptionId, targetingId, storeId, customUrl, isBlockingIfAlreadyInstalled, frequencyCap, frequencyCapDurationInDays);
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
		return this.appSize;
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
	 * Updates the impression counter first, then sends an ImpressionData record built from the
	 * ids, the creative id and the creative type.
	 */
	public void triggerDisplay(Context context) {
		Tapdaq.tapdaq().updateImpressionCounter(this, context);
		ImpressionData impressionData = new ImpressionData(applicationId, targetingId, subscriptionId, getCreativeId(), creativeType);
		Tapdaq.tapdaq().sendStats(impressionData, context);
	}

	/**
	 * Opens the click URL in whatever activity handles ACTION_VIEW before sending click stats. If
	 * startActivity throws, no stats are sent.
	 */
	public void triggerClick(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getClickUrl())));
		ClickData clickData = new ClickData(applicationId, targetingId, subscriptionId, getCreativeId(), creativeType);
		Tapdaq.tapdaq().sendStats(clickData, context);
	}

	/**
	 * Returns the creative's bitmap, which AdQueue attaches from the cache; null when there is no
	 * creative.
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
	 * Both trigger methods use this to tag their stats with the creative's id.
	 */
	private String getCreativeId() {
		return getCreative().getCreativeId();
	}
}
