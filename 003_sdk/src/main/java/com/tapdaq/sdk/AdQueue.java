/*
 * Keeps a rotating supply of ads of one creative type whose images are already downloaded, so an
 * ad can be handed out without waiting on the network. update() loads the ad list for the queue id
 * and starts a background cache pass. A pass (CacheRunnable) picks ads round-robin through
 * getAdForCaching, downloads them in parallel with CacheSingleAdRunnable, and waits for the shared
 * counter of running downloads to reach zero. fetchAdForDisplay() prefers freshly cached ads, then
 * cycles through already shown ones, attaching bitmaps from the image cache, and starts another
 * cache pass on every call.
 */
package com.tapdaq.sdk;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class AdQueue {
    final CreativeType creativeType;

    private final TapdaqHelper helper = new TapdaqHelper();
    private final AdFilter adFilter = new AdFilter();
    private final QueueService queueService = new QueueServiceImpl();
    private final CacheIntegrationService cacheIntegrationService = new CacheIntegrationServiceImpl();

    private String queueId;

    /**
     * Candidates for caching, walked round-robin by cacheCursor. An ad stays here after being
     * picked, so a later pass can choose it again. Unlike the queues below, this is a plain
     * ArrayList.
     */
    private final List<Ad> adsWithoutCachedImage = new ArrayList<>();
    private final Queue<Ad> adsWithFreshlyCachedImage = new ConcurrentLinkedQueue<>();
    private final Queue<Ad> adsWithAlreadyDisplayedCachedImage = new ConcurrentLinkedQueue<>();

    /**
     * Ads past their default frequency preference; they are used only when no other candidate
     * remains.
     */
    private final Queue<Ad> adsWithoutCachedImageBackup = new ConcurrentLinkedQueue<>();
    /**
     * Ads past their frequency cap. updateFrequencyCappedAds moves them back once the cap no
     * longer applies, and update() does not clear this queue.
     */
    private final Queue<Ad> frequencyCapBlockedAds = new ConcurrentLinkedQueue<>();
    /**
     * Ads whose download failed; the next cache pass retries them first.
     */
    private final Queue<Ad> failedToCache = new ConcurrentLinkedQueue<>();

    private final AtomicBoolean cacheIsCurrentlyOngoing = new AtomicBoolean();
    private volatile boolean repeatCache;

    private int cacheCursor;
    /**
     * Downloads started by cache() and not yet finished; waitUntilCachingIsDone polls this count.
     */
    private final AtomicInteger currentNumberOfCachesOngoing = new AtomicInteger();

    AdQueue(CreativeType creativeType) {
        this.creativeType = creativeType;
        cacheCursor = 0;
    }

    void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    private class CacheRunnable implements Runnable {
        @Override
        public void run() {
            // Only one pass runs at a time. A request that loses this race sets repeatCache, so
            // the running pass does one extra round instead of a second pass starting.
            if (!cacheIsCurrentlyOngoing.compareAndSet(false, true)) {
                repeatCache = true;
                return;
            }
            cacheToTheMax();
            if (repeatCache) {
                cacheToTheMax();
                repeatCache = false;
            }
            cacheIsCurrentlyOngoing.set(false);
        }
    }

    private class CacheSingleAdRunnable implements Runnable {

        private final Ad adForCaching;

        public CacheSingleAdRunnable(Ad adForCaching) {
            this.adForCaching = adForCaching;
        }

        @Override
        public void run() {
            boolean cachedOK = cacheIntegrationService.cache(adForCaching);
            if (!cachedOK) {
                failedToCache.add(adForCaching);
            } else {
                adsWithFreshlyCachedImage.add(adForCaching);
                callCallbackMethodsForFetchedAds();
                // Each successful download also evicts the newest shown ad, so a newly cached ad
                // replaces one that was already displayed.
                if (!adsWithAlreadyDisplayedCachedImage.isEmpty()) {
                    removeLastFromAlreadyDisplayed();
                }
            }
            // The count drops whether or not the download succeeded, which lets
            // waitUntilCachingIsDone return.
            currentNumberOfCachesOngoing.decrementAndGet();
        }
    }

    @Nullable
    Ad fetchAdForDisplay() {
        Ad displayMe = null;
        // A displayed fresh ad joins the tail of the shown queue. When no ad is fresh, the head of
        // the shown queue is taken and put back at its tail, so shown ads rotate. An ad the filter
        // rejects is dropped from both queues, and the next one is tried recursively.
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

        // Every fetch, even one that finds nothing, starts a background pass at minimum priority
        // to refill the fresh queue.
        helper.threadStarter(new CacheRunnable(), Thread.MIN_PRIORITY);

        // If the bitmap cache has evicted the images, the ad leaves the shown queue and goes back
        // for caching, and the next candidate is tried.
        if (displayMe == null || couldAttachImagesFromCache(displayMe)) {
            return displayMe;
        }
        adsWithAlreadyDisplayedCachedImage.remove(displayMe);
        return fetchAdForDisplay();
    }

    /**
     * Looks up the creative image, and for native ads the icon, in the Tapdaq bitmap cache by URL.
     * On a miss the ad is reinserted into adsWithoutCachedImage at cacheCursor, so getAdForCaching
     * picks it next. The creative image may already be attached when the icon lookup fails.
     */
    private boolean couldAttachImagesFromCache(Ad displayMe) {
        Bitmap adImage = Tapdaq.tapdaq().fetchCachedImage(displayMe.getCreative().getImageUrl());
        if (adImage != null) {
            displayMe.getCreative().setImage(adImage);
            if (displayMe instanceof NativeAd) {
                NativeAd displayMeNative = (NativeAd) displayMe;
                Bitmap iconImage = Tapdaq.tapdaq().fetchCachedImage(displayMeNative.getIconUrl());
                if (iconImage == null) {
                    Log.w("TAPDAQ", "Android has trashed cached icon image.");
                    adsWithoutCachedImage.add(cacheCursor, displayMe);
                    return false;
                }
                displayMeNative.setIconImage(iconImage);
            }
            return true;
        }
        Log.w("TAPDAQ", "Android has trashed cached creative image.");
        adsWithoutCachedImage.add(cacheCursor, displayMe);
        return false;
    }

    String getQueueId() {
        return queueId;
    }

    /**
     * setQueueId must be called first. A null or empty list fires the no-ads callbacks and starts
     * no caching. cacheCursor is left where it was.
     */
    void update() {
        List<Ad> ads = queueService.fetchAds(queueId);

        adsWithFreshlyCachedImage.clear();
        adsWithAlreadyDisplayedCachedImage.clear();

        adsWithoutCachedImageBackup.clear();
        failedToCache.clear();

        adsWithoutCachedImage.clear();

        if (ads == null || ads.isEmpty()) {
            callCallbackForMissingAds();
            return;
        }
        adsWithoutCachedImage.addAll(ads);

        helper.threadStarter(new CacheRunnable(), Thread.MIN_PRIORITY);
    }

    /**
     * Retries all failed downloads, then requests enough new ones to reach the configured maximum.
     * Example: a maximum of 5, with 2 fresh ads and 1 earlier failure, gives 5 - 2 - 1 = 2 new
     * ads. A null from getAdForCaching ends the loop early.
     */
    private void cacheToTheMax() {
        int numberOfPreviouslyFailed = failedToCache.size();
        if (!failedToCache.isEmpty()) cachePreviouslyFailed();
        int numberOfAdsNeededToCache = Tapdaq.tapdaq().config().getMaxNumberOfCachedAdverts() - adsWithFreshlyCachedImage.size() - numberOfPreviouslyFailed;

        ArrayList<Ad> correctlyOrderedAdsForCaching = new ArrayList<>();
        for (int i = 0; i < numberOfAdsNeededToCache; i++) {
            Ad adForCaching = getAdForCaching();
            if (adForCaching == null) {
                Log.i("TAPDAQ", "No more valid ads available to cache.");
                break;
            }
            correctlyOrderedAdsForCaching.add(adForCaching);
            cache(adForCaching);
        }

        waitUntilCachingIsDone();

        // Keeps only this pass's successful ads and moves them to the tail of the fresh queue in
        // selection order. Example: the fresh queue is [A] and B then C are requested; C finishes
        // first, giving [A, C, B]. Removing [B, C] and adding it back gives [A, B, C].
        correctlyOrderedAdsForCaching.retainAll(adsWithFreshlyCachedImage);

        adsWithFreshlyCachedImage.removeAll(correctlyOrderedAdsForCaching);
        adsWithFreshlyCachedImage.addAll(correctlyOrderedAdsForCaching);
    }

    /**
     * Each wait adds half the previous one, rounded down: 5, 7, 10, 15, 22 and so on. An interrupt
     * is only logged, and polling goes on.
     */
    private void waitUntilCachingIsDone() {
        int secondsToWait = 5;
        while (currentNumberOfCachesOngoing.get() > 0) {
            waitForSeconds(secondsToWait);
            secondsToWait += (int) (secondsToWait * 0.5);
        }
    }

    private void waitForSeconds(int seconds) {
        try {
            Thread.sleep(seconds);
        } catch (InterruptedException e) {
            Log.e("TAPDAQ", "Timed out while waiting!", e);
        }
    }

    private void cachePreviouslyFailed() {
        Iterator<Ad> iterator = failedToCache.iterator();
        while (iterator.hasNext()) {
            cache(iterator.next());
            iterator.remove();
        }
    }

    /**
     * The count is raised before the thread starts, so waitUntilCachingIsDone cannot see zero
     * while this download is pending.
     */
    private void cache(Ad adForCaching) {
        CacheSingleAdRunnable runnable = new CacheSingleAdRunnable(adForCaching);
        currentNumberOfCachesOngoing.incrementAndGet();

        helper.threadStarter(runnable, Thread.MIN_PRIORITY);
    }

    /**
     * Takes the tail of the shown queue, which is the ad added most recently, and also drops its
     * images from the Tapdaq cache. CacheSingleAdRunnable calls this only when the queue is
     * non-empty.
     */
    private void removeLastFromAlreadyDisplayed() {
        Ad ad = (Ad) adsWithAlreadyDisplayedCachedImage.toArray()[adsWithAlreadyDisplayedCachedImage.size() - 1];
        adsWithAlreadyDisplayedCachedImage.remove(ad);

        Tapdaq.tapdaq().removeFromCache(ad);
    }

    /**
     * The cursor wraps to 0 past the end. Removing the ad at the cursor shifts the next one into
     * its place, so the cursor is not advanced on removal. A backup ad is returned only when no
     * regular candidate is left, and it is put back into the list first. The method returns null
     * when both are empty.
     */
    @Nullable
    Ad getAdForCaching() {
        updateFrequencyCappedAds();

        while (!adsWithoutCachedImage.isEmpty()) {
            if (cacheCursor >= adsWithoutCachedImage.size()) {
                cacheCursor = 0;
            }
            Ad ad = adsWithoutCachedImage.get(cacheCursor);
            if (adFilter.idfaRestricted(ad)) {
                adsWithoutCachedImage.remove(ad);
                continue;
            }
            if (adFilter.hasReachedFrequencyCap(ad)) {
                Log.i("TAPDAQ", "Won't cache, creativeId=" + ad.getCreative().getCreativeId() + " has reached frequency cap.");
                frequencyCapBlockedAds.add(ad);
                adsWithoutCachedImage.remove(ad);
                continue;
            }
            if (adFilter.hasReachedDefaultFrequencyPreference(ad)) {
                adsWithoutCachedImageBackup.add(ad);
                adsWithoutCachedImage.remove(ad);
                continue;
            }
            cacheCursor++;
            return ad;
        }
        if (!adsWithoutCachedImageBackup.isEmpty()) {
            Ad backupAd = adsWithoutCachedImageBackup.remove();
            adsWithoutCachedImage.add(backupAd);
            return backupAd;
        }
        return null;
    }

    /**
     * Returns parked ads to the end of the candidate list as soon as the filter stops reporting
     * their cap as reached.
     */
    private void updateFrequencyCappedAds() {
        Iterator<Ad> iterator = frequencyCapBlockedAds.iterator();
        while (iterator.hasNext()) {
            Ad frequencyCapBlockedAd = iterator.next();
            if (!adFilter.hasReachedFrequencyCap(frequencyCapBlockedAd)) {
                adsWithoutCachedImage.add(frequencyCapBlockedAd);
                iterator.remove();
            }
        }
    }

    @Override
    public String toString() {
        return "AdQueue{" +
                "total number of ads=" + adsWithoutCachedImage.size() +
                ", number of cached ads=" + (adsWithFreshlyCachedImage.size() + adsWithAlreadyDisplayedCachedImage.size()) +
                '}';
    }

    /**
     * Always fires the generic callback for the type, plus one interstitial callback for portrait
     * or landscape, or one keyed by aspect ratio and size for other types.
     */
    private void callCallbackMethodsForFetchedAds() {
        Tapdaq.tapdaq().callbacks().hasAdsAvailable(creativeType);

        if (creativeType == CreativeType.INTERSTITIAL_PORTRAIT) {
            Tapdaq.tapdaq().callbacks().hasPortraitInterstitialAvailable();
        } else if (creativeType == CreativeType.INTERSTITIAL_LANDSCAPE) {
            Tapdaq.tapdaq().callbacks().hasLandscapeInterstitialAvailable();
        } else {
            Tapdaq.tapdaq().callbacks().hasAdsAvailable(creativeType.getAspectRatio(), creativeType.getSize());
        }
    }

    /**
     * Mirrors callCallbackMethodsForFetchedAds with the no-ads callbacks; update() calls it when
     * the fetched list is null or empty.
     */
    private void callCallbackForMissingAds() {
        Tapdaq.tapdaq().callbacks().hasNoAdsAvailable(creativeType);

        if (creativeType == CreativeType.INTERSTITIAL_PORTRAIT) {
            Tapdaq.tapdaq().callbacks().hasNoPortraitInterstitialAvailable();
        } else if (creativeType == CreativeType.INTERSTITIAL_LANDSCAPE) {
            Tapdaq.tapdaq().callbacks().hasNoLandscapeInterstitialAvailable();
        } else {
            Tapdaq.tapdaq().callbacks().hasNoAdsAvailable(creativeType.getAspectRatio(), creativeType.getSize());
        }
    }

}
