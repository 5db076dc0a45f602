package com.tapdaq.sdk.queues;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ads.Ad;
import com.tapdaq.sdk.ads.AdSettings;
import com.tapdaq.sdk.ads.nativead.NativeAd;
import com.tapdaq.sdk.analytics.TDStatsManager;
import com.tapdaq.sdk.cache.CacheIntegrationServiceImpl;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.tasks.TDTaskManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class keeps track of fetched ads while managing them efficiently.
 * <br/><br/>
 * See {@link AdQueueCacheTask} for implementation details.
 */
public class AdQueue {

    final CreativeType creativeType;
    private final AdFrequencyPolicy frequencyPolicy = new AdFrequencyPolicy();
    private final CacheIntegrationServiceImpl cacheService = new CacheIntegrationServiceImpl();
    private String queueId;
    /**
     * Full ad list for the current queue id, walked round-robin by nextIndex. Frequency-capped and
     * impression-capped ads are taken out of it and may be put back later.
     */
    private final List ads = new ArrayList<Ad>();
    /**
     * Ready ads are cached and not yet handed out. Reusable ads were already returned by
     * fetchAdForDisplay, are still cached, and are served only when nothing is ready.
     */
    private final Queue readyAds = new ConcurrentLinkedQueue<Ad>();
    private final Queue reusableAds = new ConcurrentLinkedQueue<Ad>();
    private final Queue impressionCappedAds = new ConcurrentLinkedQueue<Ad>();
    private final Queue frequencyCappedAds = new ConcurrentLinkedQueue<Ad>();
    private final Queue uncachedAds = new ConcurrentLinkedQueue<Ad>();
    private final Queue invalidAds = new ConcurrentLinkedQueue<Ad>();
    /**
     * Index in ads of the next ad to cache. It wraps to 0 once it passes the end of the list.
     */
    private int nextIndex;

    AdQueue(CreativeType creativeType) {

        this.creativeType = creativeType;
        nextIndex = 0;
    }

    void setQueueId(String queueId) {

        this.queueId = queueId;
    }

    /**
     * Remove an {@link Ad} from the ready queue and add it (or another one) to
     * the waiting queue.
     *
     * @param context The application context.
     * @return The {@link Ad} object if there is one ready otherwise null.
     */
    @Nullable
    public Ad fetchAdForDisplay(Context context,
                                TapdaqConfig config,
                                TDStatsManager statsManager,
                                AdSettings adSettings) {

        // Ready ads are preferred over reusable ones. A frequency-capped ad is dropped from both
        // queues and the call recurses. Each recursion removes one element, so it ends once both
        // queues are empty.
        Ad ad = null;
        if (!readyAds.isEmpty()) {
            ad = (Ad) readyAds.remove();

            if (!frequencyPolicy.isNotFrequencyCapped(context, config, ad, statsManager, adSettings)) {
                return fetchAdForDisplay(context, config, statsManager, adSettings);
            }

        } else if (!reusableAds.isEmpty()) {

            ad = (Ad) reusableAds.remove();

            if (!frequencyPolicy.isNotFrequencyCapped(context, config, ad, statsManager, adSettings)) {
                return fetchAdForDisplay(context, config, statsManager, adSettings);
            }
        }

        // A refill is queued on every call, including one that returns null, so an empty queue
        // keeps trying to cache.
        AdQueueCacheTask task = new AdQueueCacheTask(this, context, config, statsManager, adSettings);
        TDTaskManager.getInstance().executeInQueue(task);

        if (ad != null) {
            // An ad whose images were evicted goes to invalidAds so that nextAd recaches it first,
            // and another ad is tried.
            if (!hasCachedImages(ad)) {
                invalidAds.add(ad);
                return fetchAdForDisplay(context, config, statsManager, adSettings);
            }
            // The served ad stays cached and becomes reusable until a newly cached ad evicts it.
            reusableAds.add(ad);
        }

        return ad;
    }

    /**
     * Android has a habit of trashing the cache whenever it wants.
     * This makes sure the creative and icon images are still cached.
     *
     * @param ad The {@link Ad} which cached images we want to verify.
     * @return Whether the creative and icon images for this {@link Ad} are cached.
     */
    private boolean hasCachedImages(Ad ad) {

        // The bitmaps are reread from the cache and attached to the ad, so display uses the images
        // found here.
        Bitmap creativeImage = cacheService.fetchCachedImage(
                ad.getCreative().getImageUrl());

        if (creativeImage != null) {
            ad.getCreative().setImage(creativeImage);
        } else {
            TLog.warning("Android has trashed cached creative image.");
            // An ad no longer in ads is put back at nextIndex, the position nextAd reads next.
            if (!ads.contains(ad)) {
                ads.add(nextIndex, ad);
            }
            return false;
        }

        // Native ads also need their icon. Other ads are checked on the creative image only.
        if (ad instanceof NativeAd) {
            Bitmap iconImage = cacheService.fetchCachedImage(
                    ((NativeAd) ad).getIconUrl());

            if (iconImage != null) {
                ((NativeAd) ad).setIconImage(iconImage);
            } else {
                TLog.warning("Android has trashed cached icon image.");
                if (!ads.contains(ad)) {
                    ads.add(nextIndex, ad);
                }
                return false;
            }
        }
        return true;
    }

    String getQueueId() {
        return queueId;
    }


    /**
     * Set the new {@link Ad}s to this queue.
     *
     * @param newAds        The newly fetched {@link Ad}s.
     * @param context       The application context.
     * @param config        Tapdaq configuration.
     * @param statsManager  Stats engine.
     */
    void updateAds(Context context,
                   TapdaqConfig config,
                   List newAds,
                   TDStatsManager statsManager,
                   AdSettings adSettings) {
        // Everything is reset for the new list except frequencyCappedAds and invalidAds. Capped
        // ads rejoin ads once their cap clears. Invalid ads that are not in the new list are
        // dropped by nextAd.
        readyAds.clear();
        reusableAds.clear();
        impressionCappedAds.clear();
        uncachedAds.clear();
        ads.clear();

        // A null or empty list fires the no-ads callbacks instead of queuing a fill.
        if (newAds != null && !newAds.isEmpty()) {
            ads.addAll(newAds);
            AdQueueCacheTask task = new AdQueueCacheTask(this, context, config, statsManager, adSettings);
            TDTaskManager.getInstance().executeInQueue(task);
        } else {
            notifyNoAdsAvailable(context);
        }
    }

    /**
     * If the caching failed the {@link Ad} gets skipped and pushed to
     * the uncachedAds queue.
     *
     * @param context The application context.
     * @param ad      The {@link Ad} to cache the creative as well as icon (if {@link NativeAd}) .
     */
    private void cacheAd(Context context, Ad ad) {

        // Every success fires the availability callbacks, so caching three ads in one fill fires
        // them three times.
        if (cacheService.cache(context, ad)) {
            readyAds.add(ad);
            notifyAdsAvailable(context);
            // Each newly ready ad evicts one reusable ad from the queue and the cache.
            if (!reusableAds.isEmpty()) {
                evictLastReusableAd();
            }

        } else {
            // Uncached ads are tried again on the next fill of the cache.
            uncachedAds.add(ad);
        }
    }

    /**
     * Removes the last {@link Ad} of the reusable queue from the queue and
     * from the cache, making room for a newly cached one.
     */
    private void evictLastReusableAd() {

        // Takes the element at the tail of reusableAds, the one added most recently, and deletes
        // its images from the cache too.
        Object[] adsArray = reusableAds.toArray();
        if (adsArray.length > 0) {
            Ad lastReusableAd = (Ad) adsArray[adsArray.length - 1];
            reusableAds.remove(lastReusableAd);
            cacheService.removeFromCache(lastReusableAd);
        }
    }

    /**
     * Fills the queue of ready ads until maximum threshold is reached.
     *
     * @param context       The application context.
     * @param config        Tapdaq configuration.
     * @param statsManager  Stats engine.
     */
    final void fillCache(Context context,
                         TapdaqConfig config,
                         TDStatsManager statsManager,
                         AdSettings adSettings) {

        // Failed ads are retried first. Ads still uncached count against the limit, as do ready
        // ads. With a maximum of 5, 2 ready and 1 uncached, up to 2 new ads are cached. A zero or
        // negative result caches nothing new.
        if (!uncachedAds.isEmpty()) {
            cacheUncachedAds(context);
        }

        int availableSpaceInQueue = config.getMaxNumberOfCachedAdverts()
                - readyAds.size() - uncachedAds.size();

        List ads = new ArrayList<>();
        for (int i = 0; i < availableSpaceInQueue; i++) {

            Ad ad = nextAd(context, config, statsManager, adSettings);

            if (ad == null) {
                TLog.info("No more valid ads available to cache.");
                break;
            } else {
                ads.add(ad);
                cacheAd(context, ad);
            }
        }

        // Keeps only the ads from this pass that cached successfully. They end up at the tail of
        // readyAds in the order they were picked.
        ads.retainAll(readyAds);
        readyAds.removeAll(ads);
        readyAds.addAll(ads);
    }

    /**
     * Tries to cache the pushed out {@link Ad}s once more.
     */
    private void cacheUncachedAds(Context context) {
        // Each ad is taken off uncachedAds after its attempt. cacheAd appends it again if caching
        // fails; the loop walks a copy, so an appended ad waits for the next fill.
        Iterator<Ad> iter = new ArrayList<Ad>(uncachedAds).iterator();
        while (iter.hasNext()) {
            Ad ad = iter.next();
            cacheAd(context, ad);
            uncachedAds.remove(ad);
        }
    }

    /**
     * Find and return the next {@link Ad} in the queue that
     * has not been frequency capped and return it.
     * <br/><br/>
     * We throw away impression capped {@link Ad}s but save them to impressionCappedAds
     * queue so we have the ability to serve impression capped ads if the caller
     * still wants to request more ads.
     * <br/><br/>
     * {@link Ad}s that has been frequency capped ARE NOT thrown away but pushed to
     * frequencyCappedAds queue and restored once the frequency cap
     * duration has expired.
     *
     * @param context       The application context.
     * @param config        Tapdaq configuration.
     * @param statsManager  Stats engine.
     * @return The next {@link Ad} to cache, or null if there is none.
     */
    @Nullable
    Ad nextAd(Context context,
              TapdaqConfig config,
              TDStatsManager statsManager,
              AdSettings adSettings) {

        // We'll restore the frequency capped ads to the queue.
        restoreFrequencyCappedAds(context, config, statsManager, adSettings);

        while (!ads.isEmpty()) {

            Ad ad;
            boolean wasPreviouslyInvalid = false;
            if (nextIndex >= ads.size()) {
                // No more ads, start from the beginning.
                nextIndex = 0;
            }

            // Ads whose images were evicted take priority. An invalid ad that is no longer in ads,
            // for example after updateAds, is discarded, and the next ad in order is used.
            if (invalidAds.isEmpty() || !ads.contains((ad = (Ad) invalidAds.poll()))) {
                // No usable invalid ad, take the next one in order.
                ad = (Ad) ads.get(nextIndex);
            } else {
                wasPreviouslyInvalid = true;
            }

            // Removing an ad shifts later ads left, so nextIndex stays as it is and already points
            // at the following ad.
            if (frequencyPolicy.isFrequencyCapped(context, config, ad, statsManager, adSettings)) {
                TLog.info("Won't cache, creativeId=" + ad.getCreative().getCreativeId()
                        + " has reached frequency cap.");

                frequencyCappedAds.add(ad);

                // This ad has reached frequency cap so remove it from the queue.
                ads.remove(ad);
                continue;

            } else if (frequencyPolicy.hasReachedDisplayLimit(context, config, ad, statsManager)) {
                // Keep these ads in case the integration keeps on requesting ads.
                impressionCappedAds.add(ad);

                // Remove the ad from the queue.
                ads.remove(ad);
                continue;
            }

            // Ads taken from invalidAds do not move the round-robin position.
            if (!wasPreviouslyInvalid) {
                ++nextIndex;
            }

            return ad;
        }

        // Before we return null, check if we've got any previously
        // viewed or impression capped ads to show.
        if (!impressionCappedAds.isEmpty()) {

            // Once every ad is capped, impression-capped ads are served again one per call. Each
            // is put back into ads for later rounds.
            Ad impressionCappedAd = (Ad) impressionCappedAds.remove();
            ads.add(impressionCappedAd);

            return impressionCappedAd;

        } else {
            // There are just no more ads to show.
            return null;
        }
    }

    private void restoreFrequencyCappedAds(Context context,
                                           TapdaqConfig config,
                                           TDStatsManager statsManager,
                                           AdSettings adSettings) {
        Ad ad;
        for (Iterator it = frequencyCappedAds.iterator(); it.hasNext(); ) {

            // Ads whose cap has cleared go back to the end of ads. The rest stay parked.
            if (!frequencyPolicy.isFrequencyCapped(context, config, (ad = (Ad) it.next()), statsManager, adSettings)) {
                ads.add(ad);
                it.remove();
            }
        }
    }

    @Override
    public String toString() {

        StringBuilder adQueueInfo = new StringBuilder();
        adQueueInfo.append("AdQueue{");
        adQueueInfo.append("total number of ads=").append(ads.size()).append(", ");
        // Counts ready plus reusable ads. Uncached and capped ads are not included.
        adQueueInfo.append("number of cached ads=").append(readyAds.size() + reusableAds.size());
        adQueueInfo.append('}');
        return adQueueInfo.toString();
    }

    private void notifyAdsAvailable(Context context) {
        Tapdaq.tapdaq().callbacks().hasAdsAvailable(creativeType);

        // The generic per-type callback always fires first. Interstitials then get the orientation
        // callback, and other types get the aspect ratio and size variant.
        if (creativeType == CreativeType.INTERSTITIAL_PORTRAIT) {
            Tapdaq.tapdaq().callbacks().hasPortraitInterstitialAvailable();
        } else if (creativeType == CreativeType.INTERSTITIAL_LANDSCAPE) {
            Tapdaq.tapdaq().callbacks().hasLandscapeInterstitialAvailable();
        } else {
            Tapdaq.tapdaq().callbacks().hasAdsAvailable(creativeType.getAspectRatio(), creativeType.getSize());
        }
    }

    private void notifyNoAdsAvailable(Context context) {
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
