/*
 * Keeps, for each ad type, the name of one adapter chosen ahead of time, and starts that adapter
 * loading so an ad is ready when asked for. Selection keeps only the adapters that can show the
 * type and have not failed recently. It matches them against the stored strategy's network
 * settings for that format and lets TMNetworkSelector pick one. The chosen name goes into the
 * queue map at once, and the load is posted to the main thread. Taking a name out through
 * getInterstitialNetwork queues and loads the next choice right away, and ServiceError stores the
 * failure times that later filtering reads.
 */
package com.tapdaq.sdk.adnetworks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.tapdaq.sdk.common.TMAdType;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.launch.TMAdFormat;
import com.tapdaq.sdk.model.launch.TMAdNetworkSettings;
import com.tapdaq.sdk.model.launch.TMAppSettings;
import com.tapdaq.sdk.model.launch.TMStrategy;
import com.tapdaq.sdk.storage.FileStorage;
import com.tapdaq.sdk.storage.Storage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * TMServiceQueue is responsbile for managing the sequence
 * of how adaptors load as well as getting the next network to display when it
 * gets called upon by the mediation controller.
 */
public class TMServiceQueue {

    /**
     * The name of the adapter currently queued for each ad type
     */
    private Map<String, String> mNetworkStrategyQueue = new HashMap<>();

    /**
     * Removes the network from the queue (usually after it has been used)
     * @param type
     * @return
     */
    String removeNetworkFromQueue(int type)
    {
        // Returns null when nothing is queued for the type, for example after a selection that
        // found no adapter.
        if (this.mNetworkStrategyQueue.containsKey(TMAdType.getString(type))) {
            String name = this.mNetworkStrategyQueue.get(TMAdType.getString(type));
            this.mNetworkStrategyQueue.remove(TMAdType.getString(type));
            return name;
        }

        return null;
    }

     /**
     * Takes the queued network for the type and immediately
     * starts loading the next one
     */
    String getInterstitialNetwork(Activity activity, List<TMAdapter> adapters, int type) {
        String name = this.removeNetworkFromQueue(type);

        // Runs after the removal, so the name returned is the one queued before; if no adapter is
        // selected now, the type stays unqueued until the next generate call.
        this.generateInterstitial(activity, adapters, type);

        return name;
    }

    void generate(Activity activity, List<TMAdapter> allAdapters) {
        TLog.debug("generate queues");

        // Types 1, 2 and 3 are the static, video and rewarded formats handled by the load switch
        // below.
        this.generateInterstitial(activity,allAdapters, 1);
        this.generateInterstitial(activity, allAdapters, 2);
        this.generateInterstitial(activity, allAdapters, 3);
    }

    void generateInterstitial(Activity activity, List<TMAdapter> adapters, int type)
    {
        final TMAdapter adapter = this.selectAdapter(activity, adapters, type);

        if (adapter != null) {

            // Remember the selected adapter for this ad type
            this.mNetworkStrategyQueue.put(TMAdType.getString(type), adapter.getName());

            final int adType = type;
            // Call load on a handler to ensure it runs on the UI thread
            Handler refresh = new Handler(Looper.getMainLooper());
            // The map entry is written before this posted load runs, so the queue already names
            // the adapter while it is still loading.
            refresh.post(new Runnable() {
                @Override
                public void run() {

                    // Any type other than 1, 2 or 3 loads nothing, though its map entry is still
                    // set.
                    switch (adType)
                    {
                        case 1: {
                            TLog.debug("Loading Static Interstitial with " + adapter.getName());
                            adapter.loadInterstitial(activity, null, null);
                            break;
                        }
                        case 2: {
                            TLog.debug("Loading Video Interstitial with " + adapter.getName());
                            adapter.loadVideo(activity, null, null);
                            break;
                        }
                        case 3: {
                            TLog.debug("Loading Reward Interstitial with " + adapter.getName());
                            adapter.loadRewardedVideo(activity, null, null);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Records a network's failure for the ad type; TMAdapter.hasFailedRecently reads it back.
     */
    public static void ServiceError(Activity activity, String network, int adType)
    {
        // Key example: a network named Demo and type 2 give Failed_Demo_2, which holds the failure
        // time in epoch milliseconds; Locale.ENGLISH keeps the digits ASCII whatever the device
        // locale is.
        new Storage(activity).putLong(String.format(Locale.ENGLISH, "Failed_%s_%d", network, adType), new Date().getTime());
    }

    List<TMAdapter> getAvailableNetworks(Context context, List<TMAdapter> adapters, int ad_type)
    {
        List<TMAdapter> availableNetworks = new ArrayList<>();
        // An adapter that fails the check for its type is left out, and so is every adapter when
        // the type is not 1, 2 or 3, so the result may be empty.
        for (TMAdapter adapter : adapters) {
            if(ad_type == 1 && adapter.canDisplayInterstitial(context) && !adapter.hasFailedRecently(context, ad_type)) {
                availableNetworks.add(adapter);
            } else if(ad_type == 2 && adapter.canDisplayVideo(context) && !adapter.hasFailedRecently(context, ad_type)) {
                availableNetworks.add(adapter);
            } else if(ad_type == 3 && adapter.canDisplayRewardedVideo(context) && !adapter.hasFailedRecently(context, ad_type)) {
                availableNetworks.add(adapter);
            }
        }
        return availableNetworks;
    }

    TMAdapter selectAdapter(Context context, List<TMAdapter> adapters, int ad_type)
    {
        String network = "";

        List<TMAdapter> availableNetworks = getAvailableNetworks(context, adapters, ad_type);

        TMStrategy strategy =  getStrategy(context);

        if (strategy != null)
        {
            // Only the first format whose type matches is used, because of the break after it.
            for (TMAdFormat format : strategy.getAd_formats())
            {
                // Make sure the ad type matches what we're requesting
                if (format.getAdFormatType() != ad_type)
                {
                    continue;
                }

                // Keep only the network settings whose adapters are currently available
                List<TMAdNetworkSettings> networks = new ArrayList<>();
                for (TMAdNetworkSettings n : format.getNetworks()) {
                    for (TMAdapter adapter : availableNetworks) {
                        String name = adapter.getName();
                        // An adapter name such as Demo_Adapter is compared as Demo, ignoring case,
                        // against the network names in the settings.
                        if (name.contains("_Adapter")) {
                            name = name.replace("_Adapter","");
                        }
                        if (n.getNetwork().equalsIgnoreCase(name)) {
                            // Settings keep the strategy's order, and an entry is added once for
                            // each available adapter whose reduced name equals it.
                            networks.add(n);
                        }
                    }
                }

                // Built without a Context, so no serving ratios are loaded; only the network
                // choice is used here.
                TMNetworkSelector networkSelector = new TMNetworkSelector();

                network = networkSelector.getNetworkForAdFromNetworks(format, networks);
                break;
            }

            // Searches the full adapter list, not just the available ones, and returns the first
            // adapter whose name contains the chosen network, ignoring case; a null or empty
            // choice matches nothing.
            for (TMAdapter adapter : adapters)
            {
                if (network != null && !network.equalsIgnoreCase(""))
                {
                    if (adapter.getName().toLowerCase().contains(network.toLowerCase())) {
                        return adapter;
                    }
                }
            }

        }

        // Also reached when there is no strategy or no format of this type.
        return null;
    }

    private TMStrategy getStrategy(Context context)
    {
        TMStrategy strategy = null;
        FileStorage fileStorage = new FileStorage(context);
        String data = fileStorage.loadFile("Launch", "v3");

        if (data != null)
        {
            // Parse errors are logged and leave strategy null, so callers see the same result as
            // for a missing file.
            try {
                Gson gson = new Gson();
                // Load the app settings
                TMAppSettings app = gson.fromJson(data, TMAppSettings.class);

                if (app == null) {
                    // No settings could be read from the file
                    return null;
                }
                else
                {
                    strategy = app.getStrategy();
                }
            }
            catch (Exception e)
            {
                TLog.error(e);
            }
        }

        return strategy;
    }
}
