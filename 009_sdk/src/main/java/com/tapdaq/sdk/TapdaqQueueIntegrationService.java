package com.tapdaq.sdk;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * These are the server calls that return queue ids, an ad queue and the blocked targeting ids.
 */
public interface TapdaqQueueIntegrationService {

    JSONObject fetchQueueIds(String applicationId, List<CreativeType> adTypes, String clientId, String advertId, String consumerId);

    JSONObject fetchAdQueue(String queueId, String targetData);

    JSONArray fetchBlockedTargetingIds(String applicationId, String clientKey);
}
