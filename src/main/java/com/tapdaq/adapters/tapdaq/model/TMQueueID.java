/*
 * Holds one entry of the launch response's queue_ids: a creative type name and the id of its
 * own-ads queue, read through two getters.
 */
package com.tapdaq.adapters.tapdaq.model;

/**
 * A queue id of the launch response ("queue_ids"): the queue of the SDK's own ads for one creative
 * type.
 */
public class TMQueueID {

    private String creative_type;
    private String queue_id;

    public String getCreativeType() {
        return creative_type;
    }

    public String getQueueId() {
        return queue_id;
    }
}
