/*
 * Adds to AdQueue the string key under which this queue is stored, fixed at construction.
 */
package com.tapdaq.sdk.queues;

import com.tapdaq.sdk.CreativeType;

/**
 * The queue of one creative type's ads under one placement tag, keyed "TYPE-tag".
 */
class AdTagQueue extends AdQueue {

    final String key;

    AdTagQueue(CreativeType creativeType, String key) {
        super(creativeType);
        this.key = key;
    }
}
