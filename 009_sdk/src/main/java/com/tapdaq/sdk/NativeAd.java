/*
 * Holds a native ad's store metadata alongside the base ad fields and reports its display and
 * click to the SDK's stats. Metadata strings are stored exactly as received and never parsed. The
 * caller renders the ad itself, calls triggerDisplay when it is shown and calls triggerClick on a
 * tap. Both tag their stats with the creative type set through setCreativeType.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;

public class NativeAd extends Ad {

  /**
   * Not set by the constructor. It stays null until setCreativeType is called and is passed as-is
   * into every stats record.
   */
  private CreativeType          creativeType;

  private final String            appName;
  private final String            description;
  private final String            ageRating;
  private final String            appSize;
  private final String            averageReview;
  private final String            totalReviews;
  private final String            category;
  private final String            appVersion;
  private final String            price;
  private final String            currency;

  private final String            iconUrl;

  public NativeAd(String applicationId, String subscriptionId, String targetingId, String storeId, String customUrl, boolean isBlockingIfAlreadyInstalled, String iconUrl, String appName, String description, String ageRating, String appSize, String averageReview, String totalReviews, String category, String appVersion, String price, String currency) {
    super(applicationId, subscriptionId, targetingId, storeId, customUrl, isBlockingIfAlreadyInstalled);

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
  }

  public String getIconUrl() {
    return iconUrl;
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

  public void setCreativeType(CreativeType creativeType) {
    this.creativeType = creativeType;
  }

  public void triggerDisplay(Context context) {
    // Sends impression stats only; nothing is shown by this call.
    Tapdaq.tapdaq().sendStats(new ImpressionData(targetingId, getCreativeId(), creativeType), context);
  }

  public void triggerClick(Context context) {
    // The click URL opens before the stats are sent, so an exception from startActivity skips the
    // click stats.
    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getClickUrl())));

    Tapdaq.tapdaq().sendStats(new ClickData(targetingId, getCreativeId(), creativeType), context);
  }

  @Nullable
  public Bitmap getImage() {
    // Returns null when no creative has been attached, instead of failing.
    Creative creative = getCreative();
    if (creative == null) {
      return null;
    }
    return creative.getImage();
  }

  private String getCreativeId() {
    return getCreative().getCreativeId();
  }
}
