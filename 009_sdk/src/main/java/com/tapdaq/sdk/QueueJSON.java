/*
 * Keys of an ad-queue response as QueueServiceImpl reads it: an adverts array whose entries carry
 * ids, an image URL and optional fields.
 */
package com.tapdaq.sdk;

class QueueJSON {
  static final String ADS = "adverts";
  static final String CREATIVE_ID = "creativeId";
  static final String APPLICATION_ID = "appId";
  static final String TARGETING_ID = "targetingId";
  static final String SUBSCRIPTION_ID = "subscriptionId";
  static final String STORE_ID = "storeId";
  static final String IMAGE_URL = "imageUrl";
  /**
   * An advert with this object becomes a native ad and one without it becomes an interstitial. The
   * meta keys below are read inside it.
   */
  static final String METADATA = "metadata";
  static final String META_ICON_URL = "iconUrl";
  static final String META_APPLICATION_NAME = "appName";
  static final String META_DESCRIPTION = "description";
  static final String META_AGE_RATING = "ageRating";
  static final String META_APPLICATION_SIZE = "appSize";
  static final String META_AVERAGE_REVIEW_SCORE = "averageReview";
  static final String META_NUMBER_OF_REVIEWS = "totalReviews";
  static final String META_CATEGORY = "category";
  static final String META_APPLICATION_VERSION = "appVersion";
  static final String META_PRICE = "price";
  static final String META_CURRENCY = "currency";
  /**
   * Optional; a missing flag counts as false.
   */
  static final String IS_BLOCKING_IF_ALREADY_INSTALLED = "isBlockingInstalledApp";
  static final String CUSTOM_URL = "customUrl";
}
