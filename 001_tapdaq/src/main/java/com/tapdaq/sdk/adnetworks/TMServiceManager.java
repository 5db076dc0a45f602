/*
 * Registers ad network adapters by name, turns a credentials response into per-adapter settings,
 * starts the configured adapters and tells an init listener when the last pending one has
 * answered. The credentials callback clears every adapter, picks Tapdaq or publisher keys by a
 * random roll against the traffic share, fills a shared pending map, then calls initialise on a
 * copy of that map. The init success and failure callbacks remove entries from the map under its
 * lock and report completion once it is empty. Rewards from the response are kept for lookups by
 * placement tag.
 */
package com.tapdaq.sdk.adnetworks;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.adapters.TMTapdaqAdapter;
import com.tapdaq.adapters.tapdaq.model.TMQueueID;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqError;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMInitListenerBase;
import com.tapdaq.sdk.model.launch.TMAdFormat;
import com.tapdaq.sdk.model.launch.TMAdNetwork;
import com.tapdaq.sdk.model.launch.TMNetworkCredentials;
import com.tapdaq.sdk.model.launch.TMReward;
import com.tapdaq.sdk.model.launch.TMTraffic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class TMServiceManager implements TMAdapter.AdapterListener, CredentialsListener {

    /**
     * Receives per-network errors and the final setup result. Only onFailedToReceiveCredentials
     * checks it for null, so it must be set before the other callbacks arrive.
     */
    TMInitListenerBase mInitListener;
    /**
     * Keyed by adapter name; the first adapter registered under a name is the one kept.
     */
    private Map<String, TMAdapter> mAdapters = new HashMap<>();
    private List<TMReward> mRewards = new ArrayList<>();
    /**
     * Adapters that have been configured or started but have not yet reported back, keyed by name.
     * An empty map after a removal is what signals completion.
     */
    private final Map<String, TMAdapter> mPendingServices = new HashMap<>();

    TMServiceManager(TMInitListenerBase listener){
        mInitListener = listener;
    }

    /**
     * A null adapter is ignored and a duplicate name only logs. Setting this object as listener
     * routes the adapter's init outcomes to onInitSuccess and onInitFailure.
     */
    void register(TMAdapter adapter){
        if(adapter != null){
            if(!mAdapters.containsKey(adapter.getName())){
                mAdapters.put(adapter.getName(), adapter);
                TLog.info(String.format(Locale.ENGLISH, "Registered Adapter: %s. Network SDK Version: %s",
                        adapter.getName(), adapter.getSdkVersion()));
                adapter.setAdapterListener(this);
            }
            else {
                TLog.info("Adapter already registered: " + adapter.getName());
            }
        }
    }

    List<TMAdapter> getAllNetworks()
    {
        return new ArrayList<>(mAdapters.values());
    }

    /**
     * Keeps an adapter only if it is initialised, can show adType and lists placement among its
     * placements (compared with equals).
     */
    List<TMAdapter> getAllNetworks(Context context, int adType, String placement)
    {
        List<TMAdapter> networks = new ArrayList<>();
        for (TMAdapter network : getAllNetworks()) {
            if(network.isInitialised(context)) {
                if (network.canDisplayAdType(context, adType) && Arrays.asList(network.getPlacements()).contains(placement)) {
                    networks.add(network);
                }
            }
        }
        return networks;
    }

    List<String> getAllPlacements()
    {
        // The set merges tags shared by several adapters, so each appears once; the result order
        // is not defined.
        Set<String> placements = new HashSet<>();
        for (TMAdapter network : getAllNetworks()) {
            placements.addAll(new ArrayList<String>(Arrays.asList(network.getPlacements())));
        }
        return new ArrayList<>(placements);
    }

    TMAdapter getAdapter(String name)
    {
        return mAdapters.get(name);
    }

    /**
     * Returns the first reward whose tags contain placementTag, in list order, or null if none
     * does.
     */
    TMReward getReward(String placementTag) {
        for(TMReward reward : mRewards){
            if(reward.containsTag(placementTag)){
                return reward;
            }
        }

        return null;
    }

    /**
     * For a custom_json map of {"reward_id":"gold"} this returns "gold". It returns null when
     * there is no reward, the JSON is not a Map, the key is missing or the value is not a String.
     */
    public String getRewardId(String placementTag) {
        TMReward reward = getReward(placementTag);

        if(reward != null){
            Object customJsonObject = reward.getCustom_json();

            if(customJsonObject instanceof Map){
                Map customJson = (Map) customJsonObject;

                if(customJson.containsKey("reward_id")){
                    Object rewardId = customJson.get("reward_id");
                    if(rewardId instanceof String){
                        return (String) rewardId;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onReceivedCredentials(Activity activity, TMTraffic traffic, List<TMQueueID> queueIds, List<TMAdNetwork> networks, List<TMReward> rewards) {

        // A null list keeps the previous rewards; a non-null list replaces them.
        if(rewards != null){
            mRewards = rewards;
        }

        boolean isTapdaq = false;

        // Every registered adapter is cleared before new settings are applied, including adapters
        // absent from this response.
        for(TMAdapter adapter: getAllNetworks()){
            adapter.clear(activity);
        }

        // The traffic share decides whether Tapdaq's or the publisher's network keys are used
        if(traffic != null){
            Random rand = new Random();
            // nextFloat gives a value in [0, 1). With a Tapdaq share of 0.3, a roll of 0.25
            // selects Tapdaq keys and 0.6 selects publisher keys. Without traffic data, isTapdaq
            // stays false.
            float roll = rand.nextFloat();
            isTapdaq =  roll <= traffic.getTapdaq();
            TLog.debug((isTapdaq ? "Tapdaq" : "Publisher") + "Account Selected");
        }

        if(queueIds != null){
            // Queue IDs go only to the adapter registered as "Tapdaq". It becomes pending and
            // receives every placement tag from the config.
            TMAdapter adapter = mAdapters.get("Tapdaq");

            if(adapter != null && adapter instanceof TMTapdaqAdapter){
                ((TMTapdaqAdapter) adapter).setQueueIds(queueIds);
                mPendingServices.put(adapter.getName(), adapter);
                List<String> placements = Tapdaq.getInstance().config(activity).getPlacementTags();
                adapter.setPlacements(placements.toArray(new String[placements.size()]));
            }
        }

        if(networks != null){
            for(TMAdNetwork network : networks){
                TMNetworkCredentials publisher = network.getCredentials() != null ? network.getCredentials().getPublisher() : null;
                TMNetworkCredentials tapdaq = network.getCredentials() != null ? network.getCredentials().getTapdaq() : null;

                if(publisher != null){
                    publisher.setOwner(true);
                }

                if(tapdaq != null){
                    tapdaq.setOwner(false);
                }

                // Tapdaq keys are used only when the roll chose Tapdaq and they exist. Otherwise
                // publisher keys are used, falling back to Tapdaq keys. For example, if the roll
                // chose the publisher but only Tapdaq keys exist, the Tapdaq keys are used.
                TMNetworkCredentials credentials = isTapdaq && tapdaq != null ? tapdaq :
                        publisher != null ? publisher : tapdaq;

                if(credentials != null ){
                    // An unregistered adapter, or one with a failing version check, is skipped
                    // without becoming pending.
                    TMAdapter adapter = mAdapters.get(TMMediationNetworks.getStylizedName(network.getNetwork()));

                    if (adapter != null && adapter.isAdapterVersionCorrect()) {
                        TLog.debug(String.format(Locale.ENGLISH, "Pending Service: %s", adapter.getName()));
                        synchronized (mPendingServices) {
                            mPendingServices.put(adapter.getName(), adapter);
                        }

                        adapter.setCredentials(credentials);
                        adapter.setRewards(rewards);
                        adapter.setSdkTimeout(network.getSdkTimeout());

                        // Placements are set once per format, each time with that format's tags.
                        // Timeout and suspend time are stored per format type.
                        for(TMAdFormat format : network.getAd_formats()){
                            String type = format.getAd_format();

                            adapter.setPlacements(format.getPlacement_tags().toArray(new String[format.getPlacement_tags().size()]));
                            adapter.setTimeout(type, format.getAdLoadTimeoutInMillis());
                            adapter.setSuspendTime(type, format.getSuspendInMillis());
                        }
                    }
                }
                else {
                    TLog.error("No Credentials found for: " + network.getNetwork());
                }
            }

            if(mPendingServices.size() > 0){
                // The loop runs over a copy because an adapter's init callback can remove entries
                // from mPendingServices while the loop is still running.
                Map<String, TMAdapter> pending = new HashMap<>(mPendingServices);
                TLog.debug("Initialise Adapters");
                for (TMAdapter adapter : pending.values()) {
                    TLog.info("Initialising " + adapter.getName());
                    adapter.initialise(activity);
                }
            }
            else {
                // No adapter became pending, so setup ends at once with a no-adapters error.
                mInitListener.setMediationNetworksComplete(activity, new TMAdError(TapdaqError.NO_ADAPTERS_REGISTERED, TapdaqError.NO_ADAPTERS_REGISTERED_MESSAGE));
            }
        }
        else {
            TLog.error( "No Networks Found");
            mInitListener.setMediationNetworksComplete(activity, new TMAdError(TapdaqError.NO_MEDIATION_CREDENTIALS, TapdaqError.NO_MEDIATION_CREDENTIALS_MESSAGE));
        }
    }

    @Override
    public void onFailedToReceiveCredentials(Context context, TMAdError error) {
        TLog.error(error.getErrorMessage());
        // A failure is reported only when nothing is pending. The response error is attached as
        // the "Response" sub-error.
        if(mPendingServices.isEmpty() && mInitListener != null) {
            TMAdError e = new TMAdError(TapdaqError.NO_MEDIATION_CREDENTIALS, TapdaqError.NO_MEDIATION_CREDENTIALS_MESSAGE);
            e.addSubError("Response", error);
            mInitListener.setMediationNetworksComplete(context, e);
        }
    }

    @Override
    public void onInitSuccess(Activity activity, int networkId) {
        TLog.debug(String.format(Locale.ENGLISH, "onInitSuccess - %s", TMMediationNetworks.getName(networkId)));

        synchronized (mPendingServices){
            // The network's name must equal the adapter name used as the pending key, or the entry
            // stays and completion never fires.
            mPendingServices.remove(TMMediationNetworks.getName(networkId));

            if(mPendingServices.isEmpty()) {
                // A null error reports success.
                mInitListener.setMediationNetworksComplete(activity, null);
            }
        }
    }

    @Override
    public void onInitFailure(Activity activity, int networkId, TMAdError error) {
        TLog.debug(String.format(Locale.ENGLISH, "onInitFailure - %s", TMMediationNetworks.getName(networkId)));

        synchronized (mPendingServices){
            mPendingServices.remove(TMMediationNetworks.getName(networkId));
            // The network's error is recorded before the completion check, so it is on the
            // listener even when setup ends successfully.
            mInitListener.addError(TMMediationNetworks.getName(networkId), error);

            if(mPendingServices.isEmpty()) {
                // Setup counts as a success if any registered adapter is initialised, including
                // one not started in this round. A failure error is reported only when none is.
                for(TMAdapter adapter : mAdapters.values()){
                    if(adapter.isInitialised(activity)){
                        mInitListener.setMediationNetworksComplete(activity, null);
                        return;
                    }
                }

                mInitListener.setMediationNetworksComplete(activity, new TMAdError(TapdaqError.NETWORKS_FAILED_TO_INITIALISE, TapdaqError.NETWORKS_FAILED_TO_INITIALISE_MESSAGE));
            }
        }
    }
}
