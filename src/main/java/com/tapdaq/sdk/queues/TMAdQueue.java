/*
 * Holds one queue's adverts and hands them out round-robin; every method synchronizes on the
 * queue, so reads and rotation from different threads see a consistent order.
 */
package com.tapdaq.sdk.queues;

import android.content.Context;

import com.tapdaq.sdk.model.ads.TMAd;

import java.util.ArrayList;
import java.util.List;

/**
 * The adverts of one placement tag and creative type, in the order the server sent them.
 */
public class TMAdQueue {

    private final List<TMAd> mAds;

    TMAdQueue(List<TMAd> ads) {
        // The list is copied, so later changes to the caller's list do not reach the queue.
        mAds = new ArrayList<>(ads);
    }

    /**
     * The next advert, left in the queue; null when the queue is empty.
     */
    public synchronized TMAd getAd(Context context) {
        // Peeking returns the same advert until popAd rotates it.
        return mAds.isEmpty() ? null : mAds.get(0);
    }

    /**
     * Takes the next advert. It goes to the back, so a served advert comes again once the others
     * were served, as the 2.x line's queue reuses shown ads.
     */
    public synchronized TMAd popAd(Context context) {
        if (mAds.isEmpty()) {
            return null;
        }
        TMAd ad = mAds.remove(0);
        // E.g. for [A, B, C], popAd returns A and leaves [B, C, A]; the next three calls give B, C
        // and A.
        mAds.add(ad);
        return ad;
    }

    /**
     * A copy of the adverts, in queue order; nothing is taken.
     */
    public synchronized List<TMAd> getAllAds() {
        return new ArrayList<>(mAds);
    }
}
