/*
 * Routes loads and shows of interstitial, video and rewarded video ads through the adapters that
 * TMServiceManager holds. A load asks the manager for the adapters that can serve the type and
 * placement, and lets TMServiceQueue pick one. It records that adapter in mAdAdapters under a
 * type-placement key and posts the adapter's load to the activity's main thread. A show takes the
 * recorded adapter out of the map, sends a stats request and posts the adapter's show, so each
 * show needs an earlier load for the same type and placement and uses it up. Credentials go
 * straight to the manager through getCredentialsListener, and banner choice uses the strategy
 * delivered through StrategyListener.
 */
package com.tapdaq.sdk.adnetworks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.tapdaq.sdk.analytics.TMStatsManager;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdType;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMInitListenerBase;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.launch.TMAdFormat;
import com.tapdaq.sdk.model.launch.TMAdNetworkSettings;
import com.tapdaq.sdk.model.launch.TMStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TMService
{
    /**
     * Picks which one of the manager's filtered candidates a load uses, or none.
     */
    private final TMServiceQueue mServiceQueue;
    private final TMServiceManager mServiceManager;

    /**
     * Null until StrategyListener.onReceived runs; while it is null, selectBannerAdapter returns
     * null.
     */
    private TMStrategy mStrategy;

    /**
     * Key is getAdKey(type, placement) and value is the adapter chosen at load time. A second load
     * for the same key replaces the entry, and a show removes it.
     */
    private Map<String, TMAdapter> mAdAdapters;

    private StrategyListener mStrategyListener = new StrategyListener();

    public StrategyListener getStrategyListener()
    {
        return mStrategyListener;
    }

    /**
     * The manager itself takes the credentials, so the placement lists and pending-init set it
     * builds are the ones that loads and canDisplayAdType read.
     */
    public CredentialsListener getCredentialsListener()
    {
        return mServiceManager;
    }

    /**
     * An inner class, so onReceived writes straight into this service's mStrategy.
     */
    public class StrategyListener
    {
        public void onReceived(TMStrategy strategy)
        {
            mStrategy = strategy;
        }
    }

    public TMService()
    {
        mAdAdapters = new HashMap<>();
        mServiceQueue = new TMServiceQueue();
        mServiceManager = new TMServiceManager();
    }

    public void setInitListener(TMInitListenerBase listener)
    {
        mServiceManager.setInitListener(listener);
    }

    public void registerAdapter(Activity activity, TMAdapter adapter)
    {
        mServiceManager.register(activity, adapter);
    }

    public List<TMAdapter> getAllAdapters()
    {
        return mServiceManager.getAllNetworks();
    }

    public List<String> getAllPlacements()
    {
        return mServiceManager.getAllPlacements();
    }

    /**
     * True when the manager has at least one adapter for the placement that has not failed
     * recently and, for types 1 to 3, says it can display. Unlike hasNetworksAvailable, it does
     * not consult the queue.
     */
    public boolean canDisplayAdType(Context context, int ad_type, String placement)
    {
        List<TMAdapter> allNetworks = mServiceManager.getAllNetworks(context, ad_type, placement);
        return allNetworks.size() > 0;
    }

    /**
     * Only tells whether a load recorded an adapter for the key that no show has taken yet; the
     * entry is stored before the adapter's load runs, so it says nothing about that load's
     * outcome.
     */
    public boolean hasAd(int ad_type, String placement)
    {
        String key = getAdKey(ad_type, placement);
        if(mAdAdapters.containsKey(key))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Runs the manager's candidates through the queue's availability filter as well, and is true
     * when any are left.
     */
    public boolean hasNetworksAvailable(Context context, int ad_type, String placement)
    {
        List<TMAdapter> allNetworks = mServiceManager.getAllNetworks(context, ad_type, placement);
        List<TMAdapter> networks = mServiceQueue.getAvailableNetworks(context, allNetworks, ad_type);
        return !networks.isEmpty();
    }

    private String getAdKey(int ad_type, String placement)
    {
        // For example, type 1 with placement "default" gives TMAdType.getString(1) + "-default". A
        // null or empty placement stands for "default", as in the loads and shows.
        return String.format(Locale.ENGLISH, "%s-%s", TMAdType.getString(ad_type), (placement == null || placement.isEmpty()) ? "default" : placement);
    }

    /**
     * Differs from hasAd only in also requiring a non-null stored value; ad_type is not limited to
     * interstitials.
     */
    public boolean isInterstitialReady(int ad_type, String placement)
    {
        String key = getAdKey(ad_type, placement);
        if(mAdAdapters.containsKey(key))
        {
            TMAdapter adapter = mAdAdapters.get(key);
            return adapter != null;
        }
        else
        {
            return false;
        }
    }

    public void loadInterstitial(final Activity activity, final String placement, final TMAdListenerBase listener)
    {
        // Ad type 1 is the static interstitial, matching the manager's numbering.
        // Null or empty placements load as "default", the placement the shows look up for them.
        final String r_placement = (placement == null || placement.isEmpty()) ? "default" : placement;
        // The manager's list is already filtered for recent failures and display capability; the
        // queue then returns one adapter or null.
        final List<TMAdapter> allNetworks = mServiceManager.getAllNetworks(activity, 1, r_placement);
        final TMAdapter adapter = mServiceQueue.selectAdapter(activity, allNetworks, 1);

        if(adapter != null)
        {
            TLog.debug(String.format(Locale.ENGLISH, "Load Ad With: %s", adapter.getName()));

            // Recorded before the load is posted, so hasAd and showInterstitial see this adapter
            // at once, whatever the load later reports.
            mAdAdapters.put(getAdKey(1, r_placement), adapter);

            // The adapter's load is posted to the activity's main looper instead of running on the
            // calling thread, so it runs after this method returns.
            new Handler(activity.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    adapter.loadInterstitial(activity, r_placement, listener);
                }
            });
        }
        else
        {
            // With a null listener the failure is only logged as a warning.
            if (listener != null)
            {
                TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "No Network Available"));
            }
            else
            {
                TLog.warning("No listener available to inform - No Network Available");
            }
        }
    }

    public void loadVideoInterstitial(final Activity activity, final String placement, final TMAdListenerBase listener)
    {
        // Same flow as loadInterstitial, with ad type 2 and the adapter's loadVideo.
        final String r_placement = (placement == null || placement.isEmpty()) ? "default" : placement;
        final List<TMAdapter> allNetworks = mServiceManager.getAllNetworks(activity, 2, r_placement);
        final TMAdapter adapter = mServiceQueue.selectAdapter(activity, allNetworks, 2);

        if(adapter != null)
        {
            TLog.debug(String.format(Locale.ENGLISH, "Load Ad With: %s", adapter.getName()));

            mAdAdapters.put(getAdKey(2, r_placement), adapter);

            new Handler(activity.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    adapter.loadVideo(activity, r_placement, listener);
                }
            });
        }
        else
        {
            if (listener != null)
            {
                TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "No Network Available"));
            }
            else
            {
                TLog.warning("No listener available to inform - No Network Available");
            }
        }
    }

    public void loadRewardedVideoInterstitial(final Activity activity, final String placement, final TMAdListenerBase listener)
    {
        // Same flow as loadInterstitial, with ad type 3 and the adapter's loadRewardedVideo.
        final String r_placement = (placement == null || placement.isEmpty()) ? "default" : placement;
        final List<TMAdapter> allNetworks = mServiceManager.getAllNetworks(activity, 3, r_placement);
        final TMAdapter adapter = mServiceQueue.selectAdapter(activity, allNetworks, 3);

        if(adapter != null)
        {
            TLog.debug(String.format(Locale.ENGLISH, "Load Ad With: %s", adapter.getName()));

            mAdAdapters.put(getAdKey(3, r_placement), adapter);

            new Handler(activity.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    adapter.loadRewardedVideo(activity, r_placement, listener);
                }
            });
        }
        else
        {
            TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "No Network Available"));
        }
    }

    public void showInterstitial(final Activity activity, final String placement, final TMAdListenerBase listener)
    {
        // Null or empty placements are looked up as "default", as the loads store them.
        final String r_placement = (placement == null || placement.isEmpty()) ? "default" : placement;

        // Matches the key that loadInterstitial stored for the same normalised placement.
        String key = getAdKey(1, r_placement);
        if(mAdAdapters.containsKey(key))
        {
            final TMAdapter adapter = mAdAdapters.get(key);

            // Removed before showing, so one load serves one show; a second show with no new load
            // falls through to the failure call below.
            mAdAdapters.remove(key);

            if(adapter != null)
            {
                //Send stats on ad shown
                TMStatsManager stats = new TMStatsManager(activity);
                // One stats request per show attempt, carrying the adapter's name, the type
                // string, the placement and the adapter's version.
                stats.sendAdRequest(activity, adapter.getName(), TMAdType.getString(1), r_placement, adapter.getVersionID(activity));

                TLog.debug(String.format("Show Interstial for: %s", adapter.getName()));

                new Handler(activity.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adapter.showInterstitial(activity,  r_placement, listener);
                    }
                });

                // Returning here skips the failure call, which otherwise covers both a missing key
                // and a null stored adapter.
                return;
            }
        }

        // A failed show is reported through the load-failure callback, with code 0.
        TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "No Network Available"));
    }


    public void showVideoInterstitial(final Activity activity, final String placement, final TMAdListenerBase listener)
    {
        // Same flow as showInterstitial, with ad type 2 and the adapter's showVideo.
        final String r_placement = (placement == null || placement.isEmpty()) ? "default" : placement;

        String key = getAdKey(2, r_placement);
        if(mAdAdapters.containsKey(key))
        {
            final TMAdapter adapter = mAdAdapters.get(key);

            mAdAdapters.remove(key);

            if(adapter != null)
            {
                //Send stats on ad shown
                TMStatsManager stats = new TMStatsManager(activity);
                stats.sendAdRequest(activity, adapter.getName(), TMAdType.getString(2), r_placement, adapter.getVersionID(activity));

                TLog.debug(String.format("Show Video Interstial for: %s", adapter.getName()));

                new Handler(activity.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adapter.showVideo(activity,  r_placement, listener);
                    }
                });

                return;
            }
        }

        TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "No Network Available"));
    }


    public void showRewardedVideo(final Activity activity, final String placement, final TMRewardAdListenerBase listener)
    {
        // Same flow as showInterstitial, with ad type 3 and a reward listener handed to
        // showRewardedVideo.
        final String r_placement = (placement == null || placement.isEmpty()) ? "default" : placement;

        String key = getAdKey(3, r_placement);

        if(mAdAdapters.containsKey(key))
        {
            final TMAdapter adapter = mAdAdapters.get(key);

            mAdAdapters.remove(key);

            if(adapter != null)
            {
                //Send stats on ad shown
                TMStatsManager stats = new TMStatsManager(activity);
                stats.sendAdRequest(activity, adapter.getName(), TMAdType.getString(3), r_placement, adapter.getVersionID(activity));

                TLog.debug(String.format("Show Rewarded Video Interstial for: %s", adapter.getName()));

                new Handler(activity.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adapter.showRewardedVideo(activity,  r_placement, listener);
                    }
                });

                return;
            }
        }

        TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "No Network Available"));
    }

    public TMAdapter selectBannerAdapter(Activity activity, TMAdSize adSize)
    {
        TMAdapter adapterResult = null;
        // Returns null when no strategy has arrived, the strategy has no banner format, or the
        // selector names no network.
        if(mStrategy != null)
        {
            TMAdFormat format = mStrategy.getAdFormat("banner");
            List<TMAdNetworkSettings> adaptersForStrategy = new ArrayList<>();

            if(format != null)
            {
                // Collects the strategy's banner settings whose network name is contained,
                // ignoring case, in the name of an adapter that can show this size. For example,
                // an adapter named "SomeNetAdapter" matches a setting for "somenet". A setting is
                // added once for each matching adapter, so it may appear more than once.
                for (TMAdapter adapter : getAllAdapters())
                {
                    if(adapter.isBannerAvailable(activity, adSize))
                    {
                        for (TMAdNetworkSettings networkSetting : format.getNetworks())
                        {
                            if (adapter.getName().toLowerCase().contains(networkSetting.getNetwork().toLowerCase()))
                            {
                                adaptersForStrategy.add(networkSetting);
                            }
                        }
                    }
                }

                // The selector chooses only among the settings collected above, never among
                // networks that cannot show this size.
                TMNetworkSelector selector = new TMNetworkSelector();
                String network = selector.getNetworkForAdFromNetworks(format, adaptersForStrategy);

                if(network != null)
                {
                    // The chosen network name is mapped back to the first adapter whose name
                    // contains it, ignoring case; when several do, the order of the manager's
                    // HashMap values decides.
                    for (TMAdapter adapter : getAllAdapters())
                    {
                        if (adapter.getName().toLowerCase().contains(network.toLowerCase()))
                        {
                            adapterResult = adapter;
                            break;
                        }
                    }
                }
            }
        }

        return adapterResult;
    }

}
