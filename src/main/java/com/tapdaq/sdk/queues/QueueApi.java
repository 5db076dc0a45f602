package com.tapdaq.sdk.queues;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

/**
 * API responsible for retrieving new queue ids/queues
 * to be parsed and stored in {@link AdTagQueue}
 * and {@link AdQueue}.
 */
interface QueueApi {

    /**
     * @param context           The application context.
     * @param id                The app id and client key.
     * @param creativeTypes     List of supported creative types.
     * @param supportedTags     {@link List} of supported creative types with respective required tags.
     * @return Tapdaq ad queue ids.
     */
    JSONObject requestQueueIds(Context context,
                               String id,
                               List creativeTypes,
                               List supportedTags,
                               String resolution,
                               String country,
                               String version);
    /**
     * @param context   The application context.
     * @param appId     The app id and client key.
     * @param queueId   Queue to download.
     * @return A Tapdaq ad queue.
     */
    JSONObject requestQueue(Context context, String appId, String queueId);

}
