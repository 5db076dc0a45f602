/*
 * Picks an ad network name for a format with an explore/exploit rule, and decides by a random roll
 * whether mediation is used. A roll against the format's trade-off chooses exploit mode or explore
 * mode. Exploit mode takes the settings entry with the highest exploit value. Explore mode draws
 * an entry with probability in proportion to its explore weight. Serving ratios are read from the
 * stored launch settings only by the Context constructor; the no-argument constructor leaves them
 * unset, so useMediation falls back to an even chance.
 */
package com.tapdaq.sdk.adnetworks;

import android.content.Context;

import com.google.gson.Gson;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.launch.TMAdFormat;
import com.tapdaq.sdk.model.launch.TMAdNetworkSettings;
import com.tapdaq.sdk.model.launch.TMAppSettings;
import com.tapdaq.sdk.model.launch.TMServingRatios;
import com.tapdaq.sdk.model.launch.TMTradeOff;
import com.tapdaq.sdk.storage.FileStorage;

import java.util.List;
import java.util.Random;

public class TMNetworkSelector {

    /**
     * Null until loadServingRatios finds stored settings; only useMediation reads it.
     */
    private TMServingRatios mServingRatios;

    public TMNetworkSelector()
    {

    }

    public TMNetworkSelector(Context context)
    {
        loadServingRatios(context);
    }

    public boolean useMediation()
    {
        Random rand = new Random();

        float roll = rand.nextFloat();

        if (mServingRatios != null) {
            // Example: a mediation ratio of 0.8 returns true for rolls in [0, 0.8), which is about
            // 80% of calls.
            return roll < mServingRatios.getMediation();
        }
        else {
            return roll < 0.5f;
        }
    }

    public String getNetworkForAd(TMAdFormat adFormat)
    {
        boolean exploit = useExploitMode(adFormat.getTradeoff()) ;
        return selectNetwork(adFormat.getNetworks(), exploit);
    }

    public String getNetworkForAdFromNetworks(TMAdFormat adFormat, List<TMAdNetworkSettings> networks)
    {
        boolean exploit = useExploitMode(adFormat.getTradeoff()) ;
        return selectNetwork(networks, exploit);
    }

    private boolean useExploitMode(TMTradeOff tradeOff)
    {
        Random rand = new Random();
        float roll = rand.nextFloat();

        // nextFloat is in [0, 1), so an exploit value of 0 never picks exploit mode and a value of
        // 1 or more always does.
        return roll < tradeOff.getExploit();
    }

    private String selectNetwork(List<TMAdNetworkSettings> networks, boolean exploit)
    {
        if (networks != null && networks.size() > 0)
        {
            if (exploit) {
                return getExploitNetwork(networks).getNetwork();
            }
            else {
                return getExploreNetwork(networks).getNetwork();
            }
        }

        TLog.debug("No networks available for selection");

        // Callers such as TMServiceQueue.selectAdapter get null here and then find no adapter.
        return null;
    }

    private TMAdNetworkSettings getExploitNetwork(List<TMAdNetworkSettings> networks)
    {
        TMAdNetworkSettings highestValueNetwork = null;
        for (TMAdNetworkSettings n : networks)
        {
            if (highestValueNetwork == null)
            {
                highestValueNetwork = n;
            }
            else if (n.getExploit() > highestValueNetwork.getExploit())
            {
                highestValueNetwork = n;
            }
            else if (n.getExploit() == highestValueNetwork.getExploit())
            {
                boolean selectNew = new Random().nextBoolean();

                if (selectNew) {
                    highestValueNetwork = n;
                }
            }
        }

        return highestValueNetwork;
    }

    private TMAdNetworkSettings getExploreNetwork(List<TMAdNetworkSettings> networks) {

        Random rand = new Random();
        float roll = rand.nextFloat();
        float total = 0f;
        float max = 0f;

        // Calculate max range value, networks might not add to 1
        for (TMAdNetworkSettings network : networks) {
            max += network.getExplore();
        }

        // Scaling the roll to the weight sum makes the weights relative, so weights 1, 1 and 2
        // give the entries 25%, 25% and 50%.
        roll = roll * max;

        for (TMAdNetworkSettings network: networks)
        {
            total += network.getExplore();

            if (roll < total) {
                return network;
            }
        }

        // Reached when every explore weight is zero, since roll and total both stay 0, or if float
        // rounding leaves the roll at or above the final total.
        return networks.get(0);
    }


    private void loadServingRatios(Context context)
    {
        FileStorage fileStorage = new FileStorage(context);
        // This is the same launch file that TMServiceQueue.getStrategy reads.
        String data = fileStorage.loadFile("Launch", "v3");

        if (data != null)
        {
            Gson gson = new Gson();
            // Load mServingRatios
            TMAppSettings settings = gson.fromJson(data, TMAppSettings.class);
            this.mServingRatios = settings.getServing_ratios();
        }
    }
}
