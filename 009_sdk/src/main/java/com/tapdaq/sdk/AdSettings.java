/*
 * Keeps ad filtering state: excluded targeting ids and display trackers keyed by subscription
 * frequency-cap id. Callers test an ad with targetingIdIsExcluded and hasReachedFrequencyCap, then
 * call trackNewDisplay when it is shown. That call creates or updates the ad's tracker and queues
 * its cap id for extractIdsForUpdate to drain.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AdSettings {
    private final Map<String, DisplayTracker> frequencyCapTracker;
    private final List<String> excludedTargetingIds;
    private final List<String> updatedDisplayTrackers;
    private boolean excludedTargetingIdsHaveBeenPersisted;

    /**
     * Stores the given list and map themselves, not copies, so the list must support clear and
     * addAll, and the caller's references see later changes.
     */
    public AdSettings(List<String> excludedTargetingIds, Map<String, DisplayTracker> frequencyCapTracker) {
        this.excludedTargetingIds = excludedTargetingIds;
        this.frequencyCapTracker = frequencyCapTracker;
        this.updatedDisplayTrackers = new ArrayList<String>();
        excludedTargetingIdsHaveBeenPersisted = false;
    }

    public void updateExcludedTargetingIds(List<String> excludedTargetingIds) {
        if (hasDifferentContent(excludedTargetingIds))
        {
            this.excludedTargetingIds.clear();
            this.excludedTargetingIds.addAll(excludedTargetingIds);
            // Marks the ids as changed; the flag stays true until
            // excludedTargetingIdsHaveBeenPersisted(false) resets it.
            excludedTargetingIdsHaveBeenPersisted = true;
        }
    }

    public boolean targetingIdIsExcluded(Ad ad) {
        return excludedTargetingIds.contains(ad.getTargetingId());
    }

    public boolean hasReachedFrequencyCap(Ad ad)
    {
        // An ad with no tracker yet is never capped, and the containsKey check keeps get from
        // being dereferenced when no tracker exists.
        return ad.isTrackingDisplays()
                && (frequencyCapTracker.containsKey(ad.getSubscriptionFrequencyCapId()))
                && !frequencyCapTracker.get(ad.getSubscriptionFrequencyCapId()).isAllowedToDisplay();
    }

    public void trackNewDisplay(Ad ad)
    {
        if (ad.isTrackingDisplays())
        {
            String subscriptionFrequencyCapId = ad.getSubscriptionFrequencyCapId();
            DisplayTracker displayTracker;

            // Trackers are created on first display, taking the cap and duration from that ad;
            // later ads with the same cap id reuse it.
            if (!frequencyCapTracker.containsKey(subscriptionFrequencyCapId))
            {
                displayTracker = new DisplayTracker(ad.getFrequencyCap(), ad.getFrequencyCapDurationInDays());
                frequencyCapTracker.put(subscriptionFrequencyCapId, displayTracker);
            }
            else
            {
                displayTracker = frequencyCapTracker.get(subscriptionFrequencyCapId);
            }

            displayTracker.addDisplayAndUpdate(ad);
            // The id is added on every display, so it can appear several times before the next
            // extractIdsForUpdate.
            updatedDisplayTrackers.add(subscriptionFrequencyCapId);
        }
    }

    public List<String> getExcludedTargetingIds() {
        return excludedTargetingIds;
    }

    public List<String> extractIdsForUpdate()
    {
        // Copies and then clears, so each queued id is handed out once and later displays go into
        // the next batch.
        List<String> extractedIdsForUpdate = new ArrayList<String>(updatedDisplayTrackers);
        updatedDisplayTrackers.clear();

        return extractedIdsForUpdate;
    }

    @Nullable
    public DisplayTracker getDisplayTracker(String id)
    {
        if (frequencyCapTracker.containsKey(id))
        {
            return frequencyCapTracker.get(id);
        }

        return null;
    }

    public boolean excludedTargetingIdsHaveBeenUpdatedSinceLastPersist()
    {
        return excludedTargetingIdsHaveBeenPersisted;
    }

    /**
     * Order is ignored: current [a, b] and new [b, a] match in size and containment, so nothing is
     * replaced, while [a, b] against [a, c] fails containsAll and triggers replacement.
     */
    private boolean hasDifferentContent(List<String> excludedTargetingIds)
    {
        return this.excludedTargetingIds.size() != excludedTargetingIds.size()
                || !this.excludedTargetingIds.containsAll(excludedTargetingIds);
    }

    public void excludedTargetingIdsHaveBeenPersisted(boolean excludedTargetingIdsHaveBeenPersisted)
    {
        this.excludedTargetingIdsHaveBeenPersisted = excludedTargetingIdsHaveBeenPersisted;
    }
}
