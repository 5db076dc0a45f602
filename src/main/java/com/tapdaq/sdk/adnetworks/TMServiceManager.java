/*
 * Turns a credentials answer into adapters, per-placement adapter lists for each ad type and a
 * single init-complete report. onReceivedCredentials rolls which account's keys to prefer and
 * picks credentials for each network. It reuses an adapter already registered under that name, or
 * builds a service for the networks that have one, and files the adapter under every placement tag
 * of each of its ad formats. The adapters matched this way go into mPendingServices and are
 * initialised. Their onInitSuccess and onInitFailure callbacks remove them, and when the set is
 * empty, complete reports to the init listener. TMService reads the placement lists through
 * getAllNetworks, which filters them on each call.
 */
package com.tapdaq.sdk.adnetworks;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.sdk.TapdaqError;
import com.tapdaq.sdk.adnetworks.adcolony.ACService;
import com.tapdaq.sdk.adnetworks.applovin.ALService;
import com.tapdaq.sdk.adnetworks.chartboost.CBService;
import com.tapdaq.sdk.common.ServiceBase;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.common.TMServiceAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMInitListenerBase;
import com.tapdaq.sdk.model.launch.TMAdFormat;
import com.tapdaq.sdk.model.launch.TMAdNetwork;
import com.tapdaq.sdk.model.launch.TMNetworkCredentials;
import com.tapdaq.sdk.model.launch.TMTraffic;
import com.tapdaq.sdk.storage.Storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Holds adapters by name, per-placement adapter lists for each ad type, and the set of adapters
 * still initialising. The init listener is told once per init listener set, when that set first
 * drains.
 */
public class TMServiceManager implements TMAdapter.AdapterListener, CredentialsListener
{
    /**
     * Both credential sets are kept per network name, whichever one was picked; a set missing from
     * the answer is stored as null.
     */
    private Map<String, TMNetworkCredentials> mTapdaqKeys;
    private Map<String, TMNetworkCredentials> mPublisherKeys;
    /**
     * Services by name; registerService uses it to build at most one adapter per service name.
     */
    private Map<String, ServiceBase> mServices;
    /**
     * Adapters keyed by getName(); register keeps the first adapter for a name and ignores later
     * ones.
     */
    private Map<String, TMAdapter> mAdapters;
    /**
     * Placement tag to adapters for one ad type. Lists are only appended to here, each time a
     * credentials answer lists the adapter for that tag.
     */
    private Map<String, List<TMAdapter>> mAdapterBannerPlacements;
    private Map<String, List<TMAdapter>> mAdapterStaticPlacements;
    private Map<String, List<TMAdapter>> mAdapterVideoPlacements;
    private Map<String, List<TMAdapter>> mAdapterRewardPlacements;

    /**
     * Keyed by TMMediationNetworks.getName of the adapter's ID, the same key the init callbacks
     * remove; it is changed under its own lock.
     */
    private final Map<String, TMAdapter> mPendingServices;

    private TMInitListenerBase mInitListener;
    /**
     * Set by complete and cleared by setInitListener, so a newly set listener can be told once.
     */
    private boolean mInitReported;

    TMServiceManager()
    {
        mTapdaqKeys = new HashMap<>();
        mPublisherKeys = new HashMap<>();
        mServices = new HashMap<>();
        mAdapters = new HashMap<>();
        mAdapterBannerPlacements = new HashMap<>();
        mAdapterStaticPlacements = new HashMap<>();
        mAdapterVideoPlacements = new HashMap<>();
        mAdapterRewardPlacements = new HashMap<>();
        mPendingServices = new HashMap<>();
    }

    void setInitListener(TMInitListenerBase listener)
    {
        mInitListener = listener;
        // Clearing the flag lets the next time the pending set empties report to the new listener.
        mInitReported = false;
    }

    /**
     * Tells the init listener, unless it was told already: networks that report their init again
     * later (AdColony on each config answer) are not heard by the app.
     */
    private synchronized void complete(Context context, TMAdError error)
    {
        if (!mInitReported && mInitListener != null)
        {
            mInitReported = true;
            mInitListener.setMediationNetworksComplete(context, error);
        }
    }

    /**
     * A null activity stores the adapter without setting this manager as its listener and without
     * initialising it, leaving that to the caller.
     */
    void register(Activity activity, TMAdapter adapter)
    {
        if(adapter != null)
        {
            if(mAdapters.containsKey(adapter.getName()))
            {
                TLog.info("Adapter already registered: " + adapter.getName());
                return;
            }
            else
            {
                mAdapters.put(adapter.getName(), adapter);
            }

            if(activity != null)
            {
                adapter.setAdapterListener(this);
                adapter.initialise(activity);
            }
        }
    }

    /**
     * Returns null when a service of that name already exists, so callers must treat null as
     * already registered. Otherwise it wraps the service in a TMServiceAdapter with this manager
     * as listener and stores the adapter by name.
     */
    private TMAdapter registerService(Context context, ServiceBase service)
    {
        TMAdapter adapter = null;
        if(!mServices.containsKey(service.getName()))
        {
            mServices.put(service.getName(), service);

            adapter = new TMServiceAdapter(context, service);
            adapter.setAdapterListener(this);

            register(null, adapter);
            mAdapters.put(adapter.getName(), adapter);
        }
        else
        {
            TLog.info(String.format("%s service already registered", service.getName()));
        }

        return adapter;
    }

    /**
     * A new list of all adapters, in HashMap order; changing it does not touch the manager.
     */
    List<TMAdapter> getAllNetworks()
    {
        return new ArrayList<TMAdapter>(this.mAdapters.values());
    }

    /**
     * Ad types outside 0 to 3 find no list and give an empty result. Banners (0) are filtered only
     * by recent failure, because no capability check matches type 0.
     */
    List<TMAdapter> getAllNetworks(Context context, int ad_type, String placement)
    {
        List<TMAdapter> registered = null;

        // 0 = banner, 1 = static interstitial, 2 = video, 3 = rewarded video
        switch (ad_type)
        {
            case 1:
                registered = mAdapterStaticPlacements.get(placement);
                break;

            case 2:
                registered = mAdapterVideoPlacements.get(placement);
                break;

            case 3:
                registered = mAdapterRewardPlacements.get(placement);
                break;

            case 0:
                registered = mAdapterBannerPlacements.get(placement);
                break;
        }

        // An unknown placement gives a new empty list, never null, so callers can test size or
        // isEmpty directly.
        if(registered == null)
        {
            return new ArrayList<>();
        }

        // Filtering works on a copy so the loop is not disturbed. remove(Object) drops
        // one occurrence per call, so an adapter listed twice can survive a failed check.
        List<TMAdapter> allNetworks = new ArrayList<TMAdapter>(registered);

        for (TMAdapter adapter : registered)
        {
            // Both checks run for each adapter; removing one that is already gone does nothing.
            if(adapter.hasFailedRecently(context, ad_type))
            {
                allNetworks.remove(adapter);
            }

            if(ad_type == 1)
            {
                if(!adapter.canDisplayInterstitial(context))
                {
                    allNetworks.remove(adapter);
                }
            }
            else if(ad_type == 2)
            {
                if(!adapter.canDisplayVideo(context))
                {
                    allNetworks.remove(adapter);
                }
            }
            else if(ad_type == 3)
            {
                if(!adapter.canDisplayRewardedVideo(context))
                {
                    allNetworks.remove(adapter);
                }
            }
        }

        return allNetworks;
    }

    /**
     * The union of placement tags across all four types, without duplicates and in no set order.
     */
    List<String> getAllPlacements()
    {
        Set<String> placements = new HashSet<>();
        placements.addAll(mAdapterBannerPlacements.keySet());
        placements.addAll(mAdapterStaticPlacements.keySet());
        placements.addAll(mAdapterVideoPlacements.keySet());
        placements.addAll(mAdapterRewardPlacements.keySet());

        return new ArrayList<>(placements);
    }

    TMAdapter getAdapter(String name)
    {
        return mAdapters.get(name);
    }

    @Override
    public void onReceivedCredentials(Activity activity, TMTraffic traffic, List<TMAdNetwork> networks)
    {
        // With no traffic the roll is skipped, the flag stays false and publisher credentials are
        // preferred.
        boolean useTapdaqAccount = false;

        if(traffic != null)
        {
            Random rand = new Random();

            // nextFloat lies in [0, 1). With a tapdaq share of 0.3, a roll of 0.25 picks those
            // keys and 0.31 does not, so they are chosen about 30% of the time; a share of 1
            // always picks them.
            float roll = rand.nextFloat();
            useTapdaqAccount = roll <= traffic.getTapdaq();

            Storage storage = new Storage(activity);
            // The roll's outcome is persisted under USE_TAPDAQ_KEYS.
            storage.putBoolean("USE_TAPDAQ_KEYS", useTapdaqAccount);

            TLog.debug((useTapdaqAccount ? "Tapdaq" : "Publisher") + "Account Selected" );
        }

        if(networks != null)
        {
            for(TMAdNetwork network : networks)
            {
                TMNetworkCredentials publisher = null;
                TMNetworkCredentials tapdaq = null;
                TMNetworkCredentials credentials;

                if(network.getCredentials() != null)
                {
                    publisher = network.getCredentials().getPublisher();
                    tapdaq =  network.getCredentials().getTapdaq();
                }

                // For each network: the rolled account's keys if present, else the publisher keys,
                // else the tapdaq keys, which may still be null.
                if(useTapdaqAccount && tapdaq != null)
                {
                    credentials = tapdaq;
                }
                else if(publisher != null)
                {
                    credentials = publisher;
                }
                else
                {
                    credentials = tapdaq;
                }

                TMAdapter adapter = null;
                ServiceBase service = null;

                String networkName = network.getNetwork();
                mPublisherKeys.put(networkName, publisher);
                mTapdaqKeys.put(networkName, tapdaq);

                // A network with neither set of credentials is only logged and gets no adapter, no
                // placements and no pending entry.
                if(credentials != null)
                {
                    // Network names are matched case-insensitively to registered adapter names.
                    // Three of them build a service from the credentials when no adapter of that
                    // name exists; any other name gets neither an adapter nor a service.
                    if(networkName.equalsIgnoreCase("AdMob"))
                    {
                        adapter = mAdapters.get("AdMob");
                    }
                    else if(networkName.equalsIgnoreCase("Facebook"))
                    {
                        adapter = mAdapters.get("Facebook");
                    }
                    else if(networkName.equalsIgnoreCase("UnityAds"))
                    {
                        adapter = mAdapters.get("UnityAds");
                    }
                    else if(networkName.equalsIgnoreCase("Vungle"))
                    {
                        adapter = mAdapters.get("Vungle");
                    }
                    else if(networkName.equalsIgnoreCase("AdColony"))
                    {
                        adapter = mAdapters.get("AdColony");

                        if(adapter == null)
                        {
                            service = new ACService(activity, credentials.getApp_id(), credentials.getVideo_id(), credentials.getVersion_id());
                        }
                    }
                    else if(networkName.equalsIgnoreCase("Chartboost"))
                    {
                        adapter = mAdapters.get("Chartboost");

                        if(adapter == null)
                        {
                            service = new CBService(activity, credentials.getApp_id(), credentials.getApp_key(), credentials.getVersion_id());
                        }
                    }
                    else if(networkName.equalsIgnoreCase("AppLovin"))
                    {
                        adapter = mAdapters.get("AppLovin");

                        if(adapter == null)
                        {
                            service = new ALService(activity, credentials.getApp_key(), credentials.getVersion_id());
                        }
                    }

                    if(adapter != null)
                    {
                        TLog.debug(String.format(Locale.ENGLISH, "Pending Service: %s", adapter.getName()));
                        synchronized (mPendingServices)
                        {
                            // An adapter that was already registered is marked pending and
                            // receives the chosen credentials; it is initialised in the loop
                            // further down.
                            mPendingServices.put(TMMediationNetworks.getName(adapter.getID()), adapter);
                        }

                        adapter.setCredentials(credentials);
                    }

                    if(service != null)
                    {
                        // registerService gives null when a service of that name is already
                        // stored; the network then gets no pending entry and no placements.
                        adapter = registerService(activity, service);
                        if(adapter != null)
                        {
                            TLog.debug(String.format(Locale.ENGLISH, "Pending Service: %s", adapter.getName()));
                            synchronized (mPendingServices)
                            {
                                mPendingServices.put(TMMediationNetworks.getName(adapter.getID()), adapter);
                            }
                        }
                        else
                        {
                            TLog.debug("Unable to add service, Adapter &  Service null");
                        }
                    }

                    if(adapter != null)
                    {
                        TLog.info("Pending " + adapter.getName());

                        // Each of the network's formats adds this adapter to the lists for its
                        // placement tags; a format name outside the four known ones adds nothing.
                        for (TMAdFormat format : network.getAd_formats())
                        {
                            String type = format.getAd_format();

                            adapter.setPlacements(format.getPlacement_tags().toArray(new String[format.getPlacement_tags().size()]));

                            if(type.equalsIgnoreCase("banner"))
                            {
                                for(String placement : format.getPlacement_tags())
                                {
                                    List<TMAdapter> adapterList = mAdapterBannerPlacements.get(placement);

                                    if(adapterList == null)
                                    {
                                        adapterList = new ArrayList<>();
                                    }

                                    // A new list is put back into the map, while an existing list
                                    // is added to in place.
                                    adapterList.add(adapter);

                                    mAdapterBannerPlacements.put(placement, adapterList);
                                }
                            }
                            else if(type.equalsIgnoreCase("static_interstitial"))
                            {
                                for(String placement : format.getPlacement_tags())
                                {
                                    List<TMAdapter> adapterList = mAdapterStaticPlacements.get(placement);

                                    if(adapterList == null)
                                    {
                                        adapterList = new ArrayList<>();
                                    }

                                    adapterList.add(adapter);

                                    mAdapterStaticPlacements.put(placement, adapterList);
                                }
                            }
                            else if(type.equalsIgnoreCase("video_interstitial"))
                            {
                                for(String placement : format.getPlacement_tags())
                                {
                                    List<TMAdapter> adapterList = mAdapterVideoPlacements.get(placement);

                                    if(adapterList == null)
                                    {
                                        adapterList = new ArrayList<>();
                                    }

                                    adapterList.add(adapter);

                                    mAdapterVideoPlacements.put(placement, adapterList);
                                }
                            }
                            else if(type.equalsIgnoreCase("rewarded_video_interstitial"))
                            {
                                for(String placement : format.getPlacement_tags())
                                {
                                    List<TMAdapter> adapterList = mAdapterRewardPlacements.get(placement);

                                    if(adapterList == null)
                                    {
                                        adapterList = new ArrayList<>();
                                    }

                                    adapterList.add(adapter);

                                    mAdapterRewardPlacements.put(placement, adapterList);
                                }
                            }
                        }
                    }
                }
                else
                {
                    TLog.error("No Credentials found for: " + network.getNetwork());
                }
            }

            // Iterates a copy because an adapter that reports init success or failure
            // synchronously removes itself from mPendingServices during the loop. This also
            // re-initialises adapters still pending from an earlier callback. The copy is taken
            // under the map's lock, as the callbacks change it.
            Map<String, TMAdapter> pending;
            synchronized (mPendingServices)
            {
                pending = new HashMap<>(mPendingServices);
            }

            if (pending.isEmpty())
            {
                // No registered adapter or service matched the networks, so none will report back.
                complete(activity, new TMAdError(TapdaqError.NO_ADAPTERS_REGISTERED, TapdaqError.NO_ADAPTERS_REGISTERED_MESSAGE));
            }

            // Completion comes later, from each adapter's onInitSuccess or onInitFailure.
            for(TMAdapter adapter : pending.values())
            {
                TLog.info("Initialising " + adapter.getName());
                adapter.initialise(activity);
            }
        }
        else
        {
            TLog.error("No Networks Found");
            // A null network list also reports completion, with a missing-credentials error.
            complete(activity, new TMAdError(TapdaqError.NO_MEDIATION_CREDENTIALS, TapdaqError.NO_MEDIATION_CREDENTIALS_MESSAGE));
        }
    }

    @Override
    public void onFailedToReceiveCredentials(Context context, TMAdError error)
    {
        TLog.error(error.getErrorMessage());

        if(mPendingServices.isEmpty())
        {
            complete(context, error);
        }
    }

    @Override
    public void onInitSuccess(Activity activity, int networkId)
    {
        TLog.debug(String.format(Locale.ENGLISH, "onInitSuccess - %s", TMMediationNetworks.getName(networkId)));
        synchronized (mPendingServices)
        {
            mPendingServices.remove(TMMediationNetworks.getName(networkId));
            if (mPendingServices.isEmpty())
            {
                complete(activity, null);
            }
        }
    }

    @Override
    public void onInitFailure(Activity activity, int networkId, TMAdError error)
    {
        TLog.debug(String.format(Locale.ENGLISH, "onInitFailure - %s", TMMediationNetworks.getName(networkId)));
        synchronized (mPendingServices)
        {
            // A failed network is removed just like a successful one, so one failure does not hold
            // back completion. Once nothing is pending, one initialised adapter is enough for
            // success; 42 is sent only when none initialised.
            mPendingServices.remove(TMMediationNetworks.getName(networkId));
            if (mPendingServices.isEmpty())
            {
                // Searches every registered adapter, including ones that were never pending, for
                // one that reports itself initialised.
                for (TMAdapter adapter : mAdapters.values())
                {
                    if (adapter.isInitialised(activity))
                    {
                        complete(activity, null);
                        return;
                    }
                }
                complete(activity, new TMAdError(TapdaqError.NETWORKS_FAILED_TO_INITIALISE, TapdaqError.NETWORKS_FAILED_TO_INITIALISE_MESSAGE));
            }
        }
    }
}
