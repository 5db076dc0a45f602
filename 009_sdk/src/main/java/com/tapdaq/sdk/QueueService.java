/*
 * Fetches one queue's ads and refreshes stored queue ids and blocked targeting ids.
 */
package com.tapdaq.sdk;

import android.content.Context;

import java.util.List;

public interface QueueService {

  List<Ad> fetchAds(String queueId);

  void updateQueueIdsAndCorrespondingQueues(Context context);

  void updateBlockedTargetingIds(Context context);

}
