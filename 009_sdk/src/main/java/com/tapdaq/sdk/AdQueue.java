/*
 * Moves the ads for one creative type from a fetched pool, through background image caching, to
 * display. update refills the pool and starts a cache pass. CacheRunnable's pass picks ads with
 * getAdForCaching, caches each one on its own thread via CacheSingleAdRunnable, waits on an atomic
 * counter, then reorders the freshly cached queue. fetchAdForDisplay serves freshly cached ads
 * first, then rotates already-displayed ones, and starts another pass after each call. The plain
 * pool list is changed only under the queue's lock, while the other queues are concurrent and
 * shared with the caching threads.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

class AdQueue {

    final CreativeType creativeType;
    private final TapdaqHelper helper;
    private final AdFilter adFilter;
    private final QueueService queueService;
    private final CacheIntegrationService cacheIntegrationService;
    private String queueId;
    /**
     * Fetched ads that are waiting to be cached. This is an ArrayList, so it is only changed
     * inside synchronized methods.
     */
    private final List<Ad> adsWithoutCachedImage;
    /**
     * Cached ads not yet shown; fetchAdForDisplay takes from here first.
     */
    private final Queue<Ad> adsWithFreshlyCachedImage;
    private final Queue<Ad> adsWithAlreadyDisplayedCachedImage;
    /**
     * Ads held back after reaching the default frequency preference, handed out one at a time once
     * the pool runs dry.
     */
    private final Queue<Ad> adsWithoutCachedImageBackup;
    /**
     * Ads over the developer cap. They survive update and go back to the pool once they are under
     * the cap.
     */
    private final Queue<Ad> frequencyCapBlockedAds;
    /**
     * Ads whose caching failed; they are retried at the start of the next pass.
     */
    private final Queue<Ad> failedToCache;
    /**
     * Makes sure only one cache pass runs at a time. A pass requested meanwhile sets repeatCache,
     * and the running pass then does one extra round.
     */
    private volatile boolean cacheIsCurrentlyOngoing;
    private volatile boolean repeatCache;
    /**
     * Round-robin index into adsWithoutCachedImage, kept between calls to getAdForCaching.
     */
    private int cacheCursor;
    /**
     * Cache threads started but not yet finished. It is raised before each thread starts and
     * lowered at the end of its run.
     */
    private final AtomicInteger currentNumberOfCachesOngoing = new AtomicInteger();

    AdQueue(CreativeType creativeType) {
        this.creativeType = creativeType;
        helper = new TapdaqHelper();
        adFilter = new AdFilter();
        queueService = new QueueServiceImpl();
        cacheIntegrationService = new CacheIntegrationServiceImpl();
        adsWithoutCachedImage = new ArrayList<>();
        adsWithFreshlyCachedImage = new ConcurrentLinkedQueue<>();
        adsWithAlreadyDisplayedCachedImage = new ConcurrentLinkedQueue<>();
        adsWithoutCachedImageBackup = new ConcurrentLinkedQueue<>();
        frequencyCapBlockedAds = new ConcurrentLinkedQueue<>();
        failedToCache = new ConcurrentLinkedQueue<>();
        cacheCursor = 0;
    }

    /**
     * update passes this id to fetchAds.
     */
    void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    /**
     * Returns null when both cached queues are empty. An ad rejected by the filter is dropped from
     * its queue and the next one is tried recursively. An accepted ad goes to the back of the
     * displayed queue, so displayed ads rotate.
     */
    @Nullable
    Ad fetchAdForDisplay() {
        Ad displayMe = null;
        if (!adsWithFreshlyCachedImage.isEmpty()) {
            displayMe = adsWithFreshlyCachedImage.remove();
            if (!adFilter.accepts(displayMe)) {
                return fetchAdForDisplay();
            }
            adsWithAlreadyDisplayedCachedImage.add(displayMe);
        } else if (!adsWithAlreadyDisplayedCachedImage.isEmpty()) {
            displayMe = adsWithAlreadyDisplayedCachedImage.remove();
            if (!adFilter.accepts(displayMe)) {
                return fetchAdForDisplay();
            }
            adsWithAlreadyDisplayedCachedImage.add(displayMe);
        }
        // Every call, including each recursive retry, starts a cache pass to refill what was
        // taken.
        helper.threadStarter(new CacheRunnable(), Thread.MIN_PRIORITY);
        return displayMe;
    }

    String getQueueId() {
        return queueId;
    }

    /**
     * Replaces all queued state with the fetched list. frequencyCapBlockedAds is kept. A null or
     * empty result reports hasNoAdsAvailable instead of caching. It holds the queue's lock, as
     * getAdForCaching does, so a cache pass never walks the plain list while it is replaced.
     */
    synchronized void update() {
        List<Ad> ads = queueService.fetchAds(queueId);
        adsWithFreshlyCachedImage.clear();
        adsWithAlreadyDisplayedCachedImage.clear();
        adsWithoutCachedImageBackup.clear();
        failedToCache.clear();
        adsWithoutCachedImage.clear();
        if (ads != null && !ads.isEmpty()) {
            adsWithoutCachedImage.addAll(ads);
            helper.threadStarter(new CacheRunnable(), Thread.MIN_PRIORITY);
        } else {
            Tapdaq.tapdaq().callbacks().hasNoAdsAvailable(creativeType);
        }
    }

    private class CacheRunnable implements Runnable {
        @Override
        public void run() {
            // Claiming the flag under the lock keeps two runnables from both starting a pass; the
            // later one only asks for a repeat.
            synchronized (AdQueue.this) {
                if (cacheIsCurrentlyOngoing) {
                    repeatCache = true;
                    return;
                }
                cacheIsCurrentlyOngoing = true;
            }
            cacheToTheMax();
            if (repeatCache) {
                cacheToTheMax();
                repeatCache = false;
            }
            cacheIsCurrentlyOngoing = false;
        }
    }

    private class CacheSingleAdRunnable implements Runnable {

        private final Ad adForCaching;

        public CacheSingleAdRunnable(Ad adForCaching) {
            this.adForCaching = adForCaching;
        }

        @Override
        public void run() {
            // On success, the freshly cached ad displaces the ad most recently added to the
            // already-displayed queue, so the cached total stays the same.
            boolean cachedOK = cacheIntegrationService.cache(adForCaching);
            if (!cachedOK) {
                failedToCache.add(adForCaching);
            } else {
                adsWithFreshlyCachedImage.add(adForCaching);
                Tapdaq.tapdaq().callbacks().hasAdsAvailable(creativeType);
                if (!adsWithAlreadyDisplayedCachedImage.isEmpty()) {
                    removeLastFromAlreadyDisplayed();
                }
            }
            currentNumberOfCachesOngoing.decrementAndGet();
        }
    }

    private void cacheToTheMax() {
        // Retries start first. Each retried ad leaves failedToCache as its thread starts, so the
        // size below counts only ads that failed again in the meantime.
        if (!failedToCache.isEmpty()) {
            cachePreviouslyFailed();
        }
        // Example: a limit of 5 with 2 fresh ads and none failed asks for 3 new ads. A result of 0
        // or less caches nothing new.
        int numberOfAdsNeededToCache = Tapdaq.tapdaq().config().getMaxNumberOfCachedAdverts() -
                adsWithFreshlyCachedImage.size() - failedToCache.size();
        ArrayList<Ad> correctlyOrderedAdsForCaching = new ArrayList<>();
        for (int i = 0; i < numberOfAdsNeededToCache; i++) {
            Ad adForCaching = getAdForCaching();
            if (adForCaching == null) {
                Log.i("TAPDAQ", "No more ads available to cache.");
                break;
            }
            correctlyOrderedAdsForCaching.add(adForCaching);
            cache(adForCaching);
        }
        // After all threads finish, the fresh queue is reordered so this pass's ads sit at its
        // back in selection order rather than completion order. Retried ads are not moved by the
        // reorder.
        waitUntilCachingIsDone();
        correctlyOrderedAdsForCaching.retainAll(adsWithFreshlyCachedImage);
        adsWithFreshlyCachedImage.removeAll(correctlyOrderedAdsForCaching);
        adsWithFreshlyCachedImage.addAll(correctlyOrderedAdsForCaching);
    }

    private void waitUntilCachingIsDone() {
        int secondsToWait = 5;
        // Polls the counter. The pause passed to waitForSeconds grows by half each round, with the
        // fraction truncated: 5, 7, 10, 15.
        while (currentNumberOfCachesOngoing.get() > 0) {
            waitForSeconds(secondsToWait);
            secondsToWait += secondsToWait * 0.5;
        }
    }

    private void waitForSeconds(int seconds) {
        try {
            // An interrupt is logged and swallowed, so the caller's polling loop keeps going.
            Thread.sleep(seconds);
        } catch (InterruptedException e) {
            Log.e("TAPDAQ", "Timed out while waiting!", e);
        }
    }

    private void cachePreviouslyFailed() {
        Iterator<Ad> iterator = failedToCache.iterator();
        while(iterator.hasNext()) {
            cache(iterator.next());
            iterator.remove();
        }
    }

    private void cache(Ad adForCaching) {
        CacheSingleAdRunnable runnable = new CacheSingleAdRunnable(adForCaching);
        // Counting up before the thread starts keeps waitUntilCachingIsDone from seeing zero
        // before the new thread has run.
        currentNumberOfCachesOngoing.incrementAndGet();
        helper.threadStarter(runnable, Thread.MIN_PRIORITY);
    }

    private void removeLastFromAlreadyDisplayed() {
        // Takes the tail, which is the ad added to the already-displayed queue most recently.
        Ad ad = adsWithAlreadyDisplayedCachedImage.toArray(new Ad[adsWithAlreadyDisplayedCachedImage.size()])[adsWithAlreadyDisplayedCachedImage.size() - 1];
        adsWithAlreadyDisplayedCachedImage.remove(ad);
    }

    /**
     * First restores ads that are no longer over the cap, then walks the pool from the cursor.
     * Blocked ads are dropped, capped ads move to frequencyCapBlockedAds, and ads over the default
     * preference move to the backup queue. The first ad under the preference is returned and stays
     * in the pool. Removals leave the cursor where it is, so the next ad slides into place.
     * Example: with pool [A, B], cursor 0 and A over the preference, A goes to backup, B is
     * returned and the cursor becomes 1, wrapping to 0 on the next call. With an empty pool, one
     * backup ad is moved back and returned, or null if there is none.
     */
    @Nullable
    synchronized Ad getAdForCaching() {
        updateFrequencyCappedAds();
        while (!adsWithoutCachedImage.isEmpty()) {
            if (cacheCursor >= adsWithoutCachedImage.size()) {
                cacheCursor = 0;
            }
            Ad ad = adsWithoutCachedImage.get(cacheCursor);
            if (adFilter.idfaRestricted(ad)) {
                adsWithoutCachedImage.remove(ad);
            } else if (adFilter.hasReachDeveloperFrequencyCap(ad)) {
                frequencyCapBlockedAds.add(ad);
                adsWithoutCachedImage.remove(ad);
            } else if (!adFilter.hasReachedDefaultFrequencyPreference(ad)) {
                cacheCursor++;
                return ad;
            } else {
                adsWithoutCachedImageBackup.add(ad);
                adsWithoutCachedImage.remove(ad);
            }
        }
        if (!adsWithoutCachedImageBackup.isEmpty()) {
            Ad backupAd = adsWithoutCachedImageBackup.remove();
            adsWithoutCachedImage.add(backupAd);
            return backupAd;
        }
        return null;
    }

    // Moves ads whose frequency cap has expired back into the caching pool
    private void updateFrequencyCappedAds() {
        Iterator<Ad> iterator = frequencyCapBlockedAds.iterator();
        while (iterator.hasNext()) {
            Ad frequencyCapBlockedAd = iterator.next();
            if (!adFilter.hasReachDeveloperFrequencyCap(frequencyCapBlockedAd)) {
                adsWithoutCachedImage.add(frequencyCapBlockedAd);
                iterator.remove();
            }
        }
    }

    @Override
    public String toString() {
        // The total counts only the uncached pool, not cached, backup, capped or failed ads.
        return "AdQueue{" +
                "total number of ads=" + adsWithoutCachedImage.size() +
                ", number of cached ads=" + (adsWithFreshlyCachedImage.size() +
                adsWithAlreadyDisplayedCachedImage.size()) +
                '}';
    }
}
