/*
 * Declares the remote calls that fetch queue ids, ad queue contents and blocked targeting ids,
 * each returning JSON from org.json.
 */
package com.tapdaq.sdk;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface TapdaqQueueIntegrationService {

    JSONObject fetchQueueIds(String credentials, List<CreativeType> supportedCreativeTypes, String resolution, String country, String androidVersion);

    JSONObject fetchAdQueue(String credentials, String queueId);

    JSONArray fetchBlockedTargetingIds(String credentials, String idfa);
}
