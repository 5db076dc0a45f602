/*
 * Keys read from the server's queue-id response, which is a list of entries each pairing a
 * creative type string with a queue id, plus the accepted creative type strings.
 */
package com.tapdaq.sdk;

public class QueueIdJSON {
  static final String QUEUE_IDS = "queueIdList";
  static final String QUEUE_ID = "queueId";
  static final String CREATIVE_TYPE = "creativeType";
  static final String CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_SLIM = "INTERSTITIAL_PORTRAIT_SLIM";
  static final String CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_FAT = "INTERSTITIAL_PORTRAIT_FAT";
  static final String CREATIVE_TYPE_INTERSTITIAL_LANSCAPE_SLIM = "INTERSTITIAL_LANDSCAPE_SLIM";
  static final String CREATIVE_TYPE_INTERSTITIAL_LANDSCAPE_FAT = "INTERSTITIAL_LANDSCAPE_FAT";
}
