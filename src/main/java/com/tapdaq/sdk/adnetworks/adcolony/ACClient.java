/*
 * Loads the AdColony configure response, keeps a queue of ad uuids for each zone, serves the ad at
 * the head of a zone's queue, and sends tracking POSTs for one ad's lifecycle. requestConfig first
 * reads the configure JSON cached on disk, then either answers from a queued ad or POSTs a new
 * configure request; parseConfigure fills mConfig and the queues in both cases. requestRequest
 * dequeues the shown ad and creates the impression id that each later tracking call attaches to
 * its body. Every tracking call reads URLs from mConfig or from the ad, so requestConfig has to
 * succeed first; requestSessionStart made before that is held back until the configure response
 * arrives.
 */
package com.tapdaq.sdk.adnetworks.adcolony;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.tapdaq.sdk.adnetworks.adcolony.model.ACAsset;
import com.tapdaq.sdk.adnetworks.adcolony.model.ACAssetSession;
import com.tapdaq.sdk.adnetworks.adcolony.model.ACCardSession;
import com.tapdaq.sdk.adnetworks.adcolony.model.ACConfig;
import com.tapdaq.sdk.adnetworks.adcolony.model.ACEventSession;
import com.tapdaq.sdk.adnetworks.adcolony.model.ACSession;
import com.tapdaq.sdk.adnetworks.adcolony.model.ACSessionRequest;
import com.tapdaq.sdk.adnetworks.adcolony.model.ACVideoSession;
import com.tapdaq.sdk.adnetworks.adcolony.model.response.ACAd;
import com.tapdaq.sdk.adnetworks.adcolony.model.response.ACResponse;
import com.tapdaq.sdk.adnetworks.adcolony.model.response.ACZone;
import com.tapdaq.sdk.analytics.TMStatsManager;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdType;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.common.TMServiceErrorHandler;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.network.HttpClientBase;
import com.tapdaq.sdk.network.TClient;
import com.tapdaq.sdk.storage.FileStorage;
import com.tapdaq.sdk.storage.Storage;
import com.tapdaq.sdk.storage.StorageBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ACClient
{
    /**
     * Joined with CONFIG_URL to form the configure endpoint that requestConfig POSTs to.
     */
    private static String BASE_URL = "https://androidads23.adcolony.com/";
    private static String CONFIG_URL = "configure";

    /**
     * Directory and file name that FileStorage uses to cache the configure response between runs.
     */
    private static String FILE_DIRECTORY = "AdColony";
    private static String FILE_CONFIGURE = "Configure";

    /**
     * Parsed configure response, replaced on every parseConfigure; null until a configure JSON has
     * been parsed, and most request methods do nothing or defer while it is null.
     */
    private ACResponse mConfig;

    /**
     * Zone uuid to the ad uuids still waiting in that zone, head first; getAd serves the head and
     * requestRequest removes it. This map and the next two are handed to ACConfig when a new
     * configure request is built.
     */
    private HashMap<String, String[]> mAdQueue = new HashMap<>();
    /**
     * Zone uuid to every ad uuid requestRequest has served there, oldest first.
     */
    private HashMap<String, String[]> mAdHistory = new HashMap<>();
    /**
     * Zone uuid to a one-element array holding the ad most recently served in that zone.
     */
    private HashMap<String, String[]> mAdPlaying = new HashMap<>();
    /**
     * Ad uuid to the impression id made in requestRequest; serving the same uuid again overwrites
     * it, so tracking always carries the latest impression.
     */
    private HashMap<String, String> mAdImpressionIds = new HashMap<>();
    /**
     * Assets collected through addAsset until requestAssets posts them and clears the list.
     */
    private List<ACAsset> mAssets = new ArrayList<>();

    /**
     * Returns the ad whose uuid heads the zone's queue, or null when the queue is empty or no
     * config is loaded. The ad is looked up in the config's zone of that uuid.
     */
    public ACAd getAd(String zoneID) {
        if (mAdQueue != null && mAdQueue.containsKey(zoneID) && mAdQueue.get(zoneID).length > 0) {

            ACZone zone = getZone(zoneID);
            if (zone != null && zone.ads.length > 0) {

                String adID = mAdQueue.get(zoneID)[0];

                // Find the ad at the head of the zone's queue
                for (ACAd ad : zone.ads) {
                    // Matching ignores case here, while getZone compares zone uuids exactly.
                    if (ad.uuid.equalsIgnoreCase(adID)) {
                        return ad;
                    }
                }
            }
        }

        return null;
    }

    // The config's zone whose uuid is zoneID, or null.
    private ACZone getZone(String zoneID) {
        if (mConfig != null && mConfig.app != null) {
            for (ACZone zone : mConfig.app.zones) {
                if (zone.uuid.equals(zoneID)) {
                    return zone;
                }
            }
        }
        return null;
    }

    public void addAsset(ACAsset asset) {
        mAssets.add(asset);
    }

    /**
     * Told of configure success or failure by requestConfig.
     */
    private TMAdapter.AdapterListener mAdapterListener;
    public void setAdapterListener(TMAdapter.AdapterListener listener) {
        mAdapterListener = listener;
    }

    /**
     * Routes events to listeners registered under an ad uuid, as done in requestConfig and
     * parseConfigure.
     */
    private TMListenerHandler mListenerHandler;
    public void setListenerHandler(TMListenerHandler listenerHandler) {
        mListenerHandler = listenerHandler;
    }

    // Session Start Boolean
    private boolean mStartSession = false;

    // Constructor
    ACClient(Context context)
    {
        // Local storage
        StorageBase storage = new Storage(context);
        // Each client construction starts a new stored session: a fresh id, the session count
        // raised by one (a stored 4 becomes 5), the start time set to now and the impression count
        // reset to 0.
        storage.putString("AC_SESSION_ID", TMDevice.getUUID());

        int count = storage.getInt("AC_SESSION_COUNT");
        storage.putInt("AC_SESSION_COUNT", count + 1);

        storage.putLong("AC_SESSION_START", new Date().getTime());
        storage.putInt("AC_SESSION_IMP_COUNT", 0);
    }

    // Config
    void requestConfig(final Activity activity,
                       final String placementTag,
                       final TMAdListenerBase listener,
                       String appID,
                       final String zoneID,
                       final String versionId)
    {
        // Use Local JSON if no Config
        final FileStorage storage = new FileStorage(activity);
        // On a cold start the last saved configure response is loaded from disk, so queued ads
        // exist before the network answers. versionId and the listener are passed as null, so this
        // local parse sends no stats events and the load is answered once, below.
        if (mConfig == null && storage.exists(FILE_CONFIGURE, FILE_DIRECTORY)) {
            String json = storage.loadFile(FILE_CONFIGURE, FILE_DIRECTORY);
            if (json != null) {
                parseConfigure(activity, json ,placementTag, zoneID, null, null);
            }
        }

        // A zone with a non-empty queue is answered from memory with no network call; an empty or
        // missing queue falls through to a fresh configure request.
        if (mAdQueue.containsKey(zoneID) && mAdQueue.get(zoneID).length != 0) {
            if (mAdQueue != null && mAdQueue.containsKey(zoneID)) {

                // The head uuid keys the listener, so the onLoad event and later events for that
                // ad reach this caller.
                final String adImpressionId = mAdQueue.get(zoneID)[0];

                if (mListenerHandler != null) {
                    mListenerHandler.addListener(listener, adImpressionId);
                    mListenerHandler.handleEvent(activity, "onLoad", adImpressionId, null);
                }

                if (mAdapterListener != null) {
                    mAdapterListener.onInitSuccess(activity, 3);
                }
            } else {
                if (mAdapterListener != null) { mAdapterListener.onInitFailure(activity, 3, new TMAdError(0, "Config Request Fail")); }
            }
        } else {
            // The request is built from the current queue, playing and history maps.
            ACConfig config = new ACConfig(activity,
                    appID,
                    zoneID,
                    mAdQueue,
                    mAdPlaying,
                    mAdHistory);

            final String requestURL = String.format("%s%s", BASE_URL, CONFIG_URL);
            final Map<String, String> headers = getHeaders();
            final JSONObject data = config.getJSONObject();

            TClient.getInstance().executePOST(requestURL, headers, data, new HttpClientBase.ResponseHandler()
            {
                @Override
                public void onSuccess(JSONObject response)
                {
                    TLog.debug("AC Response");

                    // Unlike the cold-start parse, this passes versionId and the listener, so load
                    // callbacks and stats fire for the network result.
                    parseConfigure(activity, response.toString() ,placementTag, zoneID, versionId, listener);

                    // Replays a session start that requestSessionStart deferred because no config
                    // existed yet; install is sent along with it and the flag is cleared so
                    // neither repeats.
                    if (mStartSession) {
                        requestSessionStart(activity);
                        requestInstall(activity);
                        mStartSession= false;
                    }

                    if (mConfig != null) {
                        if (mAdapterListener != null) { mAdapterListener.onInitSuccess(activity, 3); }
                        // The cached copy is refreshed only after a successful parse, so a failed
                        // response leaves the last good file on disk.
                        storage.saveFile(FILE_CONFIGURE, FILE_DIRECTORY, mConfig.toString(), false);
                    } else {
                        // A response that left no config is routed through the same failure path
                        // as a network error.
                        onError(new Exception());
                    }
                }

                @Override
                public void onError(Exception ex)
                {
                    TLog.warning("AC Response ERROR");

                    TMAdError error = new TMAdError(0, "Ad Colony Failed to load");
                    if (mAdapterListener != null) { mAdapterListener.onInitFailure(activity, 3, new TMAdError(0, "Config Request Fail")); }
                    // The error service also receives the placement tag and listener, so the
                    // caller is informed of the failed load.
                    TMServiceErrorHandler.ServiceError(activity, "AdColony", 2, placementTag, error, listener);
                }
            });
        }
    }

    // Session Start
    void requestSessionStart(Context context)
    {
        // Without a config there is no session URL, so the request is flagged and sent later by
        // requestConfig's success handler.
        if (mConfig != null) {
            final String requestURL = mConfig.app.tracking.session_start;
            final Map<String, String> headers = getHeaders();
            // A session time of zero is sent for the session start.
            final JSONObject data = new ACSession(context, .0).getJSONObject();
            TClient.getInstance().executePOST(requestURL, headers, data, null);
        } else {
            mStartSession = true;
        }
    }

    // Install
    void requestInstall(Context context)
    {
        // With no config nothing is sent and nothing is deferred here; deferral happens only
        // through the session start flag.
        if (mConfig != null) {
            List<String> urls = new ArrayList<>();

            urls.add(mConfig.app.tracking.install);
            // The same body goes to the first-party install URL and then to each third-party
            // install URL.
            urls.addAll(Arrays.asList(mConfig.app.third_party_tracking.install));

            final Map<String, String> headers = getHeaders();
            final JSONObject data = new ACSession(context, .0).getJSONObject();
            for (final String url : urls) {
                TClient.getInstance().executePOST(url, headers, data, null);
            }
        }
    }

    void requestRequest(Context context, ACAd ad, String zoneID, double session_time)
    {
        // A new impression id is made for each serve; every later tracking call for this ad uuid
        // sends it.
        mAdImpressionIds.put(ad.uuid, TMDevice.getUUID());

        // Remove Ad from queue
        String[] queue = mAdQueue.get(zoneID);
        String[] newQueue = new String[0];
        if (queue != null) {
            // The head of the queue is dropped whichever ad was passed: a queue of a, b, c becomes
            // b, c.
            newQueue = Arrays.copyOfRange(queue, 1, queue.length);
        }
        // An emptied queue is removed, so getAd returns null and the next requestConfig for the
        // zone fetches a new configure response.
        if (newQueue.length == 0) {
            mAdQueue.remove(zoneID);
        } else {
            mAdQueue.put(zoneID, newQueue);
        }

        // Add Ad to Playing list
        mAdPlaying.put(zoneID, new String[]{ad.uuid});

        // add Ad to history
        String[] history = mAdHistory.get(zoneID);
        // History grows by one at the end: a, b becomes a, b, c for ad c.
        String[] newHistory = (history == null) ? null : new String[history.length + 1];
        if (newHistory == null) {
            newHistory = new String[1];
        } else {
            System.arraycopy(history, 0, newHistory, 0, history.length);
        }
        newHistory[newHistory.length-1] = ad.uuid;
        mAdHistory.put(zoneID, newHistory);

        // Request
        final String requestURL = getZone(zoneID).tracking.request;

        // The request URL comes from the zone's tracking block of the current config, so the
        // config must still contain this zone.
        if (requestURL != null) {
            final Map<String, String> headers = getHeaders();
            final JSONObject data = new ACSessionRequest(context, session_time, mAdImpressionIds.get(ad.uuid)).getJSONObject();
            TClient.getInstance().executePOST(requestURL, headers, data, null);
        }

        // Update Local Config
        new FileStorage(context).saveFile(FILE_CONFIGURE, FILE_DIRECTORY, mConfig.toString(), false);
    }

    // Video Progress
    void requestVideoProgress(Context context, ACAd ad, int playhead, double session_time, int imp_count, boolean replay)
    {
        List<String> urls = new ArrayList<>();
        // Playhead values 0 to 4 map to start, the three quartiles and complete; any other value
        // leaves the list empty and nothing is posted.
        switch (playhead) {
            case 0:
                urls.add(ad.ad_tracking.start);
                urls.addAll(Arrays.asList(ad.third_party_tracking.start));
                break;
            case 1:
                urls.add(ad.ad_tracking.first_quartile);
                urls.addAll(Arrays.asList(ad.third_party_tracking.first_quartile));
                break;
            case 2:
                urls.add(ad.ad_tracking.midpoint);
                urls.addAll(Arrays.asList(ad.third_party_tracking.midpoint));
                break;
            case 3:
                urls.add(ad.ad_tracking.third_quartile);
                urls.addAll(Arrays.asList(ad.third_party_tracking.third_quartile));
                break;
            case 4:
                urls.add(ad.ad_tracking.complete);
                urls.addAll(Arrays.asList(ad.third_party_tracking.complete));
                break;
            default:
            break;
        }

        // One session object serves all URLs of this event, and its JSON is rebuilt for each POST.
        final ACVideoSession videoSession = new ACVideoSession(context, session_time, imp_count, replay, mAdImpressionIds.get(ad.uuid));
        final Map<String, String> headers = getHeaders();

        for (final String url : urls) {
            TClient.getInstance().executePOST(url, headers, videoSession.getJSONObject(), null);
        }
    }

    // Engagement
    void requestEngagement(Context context, ACAd ad, double session_time, int imp_count, boolean replay)
    {
        List<String> urls = new ArrayList<>();
        // The first-party URL is the in-video click action from the ad's video data, followed by
        // the third-party engagement URLs.
        urls.add(ad.video.in_video_engagement.click_action);
        urls.addAll(Arrays.asList(ad.third_party_tracking.in_video_engagement));

        final ACVideoSession videoSession = new ACVideoSession(context, session_time, imp_count, replay, mAdImpressionIds.get(ad.uuid));
        final Map<String, String> headers = getHeaders();

        for (final String url : urls) {
            TClient.getInstance().executePOST(url, headers, videoSession.getJSONObject(), null);
        }
    }

    // Skip
    void requestSkip(Context context, ACAd ad, double session_time, int imp_count, boolean replay)
    {
        List<String> urls = new ArrayList<>();
        urls.add(ad.ad_tracking.skip);
        urls.addAll(Arrays.asList(ad.third_party_tracking.skip));

        final ACVideoSession videoSession = new ACVideoSession(context, session_time, imp_count, replay, mAdImpressionIds.get(ad.uuid));
        final Map<String, String> headers = getHeaders();

        for (final String url : urls) {
            TClient.getInstance().executePOST(url, headers, videoSession.getJSONObject(), null);
        }
    }

    // Replay
    void requestReplay(Context context, ACAd ad, double session_time, int imp_count)
    {
        List<String> urls = new ArrayList<>();
        urls.add(ad.ad_tracking.replay);
        urls.addAll(Arrays.asList(ad.third_party_tracking.replay));

        // The replay flag is always true here, whatever the earlier replay state was.
        final ACVideoSession videoSession = new ACVideoSession(context, session_time, imp_count, true, mAdImpressionIds.get(ad.uuid));
        final Map<String, String> headers = getHeaders();

        for (final String url : urls) {
            TClient.getInstance().executePOST(url, headers, videoSession.getJSONObject(), null);
        }
    }

    // Continue
    void requestContinue(Context context, ACAd ad, double session_time, int imp_count, boolean replay, boolean loading_started, boolean loading_ended,
                         double loading_time, boolean loading_timeout, double endcard_timespent, boolean endcard_dissolved)
    {
        List<String> urls = new ArrayList<>();
        urls.add(ad.ad_tracking.continuee);
        urls.addAll(Arrays.asList(ad.third_party_tracking.continuee));

        // The card session carries end-card loading and dwell data next to the shared session
        // fields.
        final ACCardSession cardSession = new ACCardSession(context, session_time, imp_count, replay, loading_started,
                loading_ended, loading_time, loading_timeout, endcard_timespent, endcard_dissolved, mAdImpressionIds.get(ad.uuid));
        final Map<String, String> headers = getHeaders();

        for (final String url : urls) {
            TClient.getInstance().executePOST(url, headers, cardSession.getJSONObject(), null);
        }

        // After the continue event, all collected assets are flushed with the same session time.
        requestAssets(context, mAssets.toArray(new ACAsset[mAssets.size()]), session_time);
    }

    // Card Shown
    void requestCardShown(Context context, ACAd ad, double session_time, int imp_count, boolean replay)
    {
        List<String> urls = new ArrayList<>();
        urls.add(ad.ad_tracking.card_shown);
        urls.addAll(Arrays.asList(ad.third_party_tracking.card_shown));

        final ACVideoSession videoSession = new ACVideoSession(context, session_time, imp_count, replay, mAdImpressionIds.get(ad.uuid));
        final Map<String, String> headers = getHeaders();

        for (final String url : urls) {
            TClient.getInstance().executePOST(url, headers, videoSession.getJSONObject(), null);
        }
    }

    // Assets
    void requestAssets(Context context, ACAsset[] assets, double session_time)
    {
        // Without an assets URL the POST is skipped and the collected assets stay for a later
        // call.
        if (mConfig != null
                && mConfig.app != null
                && mConfig.app.tracking != null
                && mConfig.app.tracking.assets != null) {

            final String requestURL = mConfig.app.tracking.assets;
            final ACAssetSession eventSession = new ACAssetSession(context, assets, session_time);
            final Map<String, String> headers = getHeaders();
            final JSONObject data = eventSession.getJSONObject();
            TClient.getInstance().executePOST(requestURL, headers, data, null);
            // The list is cleared once the POST is dispatched, without waiting for its response.
            mAssets.clear();
        }
    }

    // Custom Event
    void requestCustomEvent(Context context, ACAd ad, String event, double session_time)
    {
        final String requestURL = ad.ad_tracking.custom_event;
        final ACEventSession eventSession = new ACEventSession(context, event, 0, session_time);
        final Map<String, String> headers = getHeaders();
        final JSONObject data = eventSession.getJSONObject();

        // An ad without a custom-event URL sends nothing, although the body has already been
        // built.
        if (requestURL != null) {
            TClient.getInstance().executePOST(requestURL, headers, data, null);
        }
    }

    // Headers
    private Map<String, String> getHeaders()
    {
        // Every POST in this class goes out with this empty header map.
        return new HashMap<>();
    }

    /**
     * Parses the configure JSON into mConfig and rebuilds each zone's queue from its ads, in
     * order. An ad in the zone zoneID gives didLoad; none gives didFailToLoad with "No ads". Stats
     * are sent only when versionId is non-null.
     */
    private void parseConfigure(Activity activity, String json, String placementTag, String zoneID, String versionId, TMAdListenerBase listener) {

        try {
            Gson gson = new Gson();
            // A new parse replaces the previous config even if the steps below then fail.
            mConfig = gson.fromJson(json, ACResponse.class);

            boolean foundAds = false;

            if (mConfig.app != null && mConfig.app.zones != null) {
                // Only zones present in the response get new queues; zones missing from it keep
                // their old queues.
                for (ACZone zone : mConfig.app.zones) {

                    List<String> adsList = new ArrayList<>();

                    for (ACAd ad : zone.ads) {
                        // Duplicate uuids within a zone are dropped while order is kept: a, b, a
                        // becomes a, b.
                        if (!adsList.contains(ad.uuid)) {
                            adsList.add(ad.uuid);

                            // Only ads in the requested zone count; ads in other zones fill queues
                            // but cannot make the load succeed.
                            foundAds |= zone.uuid.equals(zoneID);

                            if (mListenerHandler != null) {
                                if (listener != null) {
                                    // The listener is registered per ad uuid so later events for
                                    // that impression reach it.
                                    mListenerHandler.addListener(listener, ad.uuid);
                                }
                            }
                        }
                    }

                    // A zone with no ads stores an empty queue, which requestConfig treats as no
                    // queued ad.
                    mAdQueue.put(zone.uuid, adsList.toArray(new String[adsList.size()]));
                }
            }

            if (foundAds) {
                TMListenerHandler.DidLoad(listener);
                if (versionId != null) {
                    new TMStatsManager(activity).sendDidLoad(activity, "AdColony", TMAdType.getString(2), placementTag, versionId);
                }
            } else {
                TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "No ads"));
                if (versionId != null) {
                    new TMStatsManager(activity).sendDidFailToLoad(activity, "AdColony", TMAdType.getString(2), placementTag, versionId, "No Fill");
                }
            }
        } catch (Exception ex) {
            TLog.error(ex);
            // Malformed JSON or a missing field ends here, reported to the listener as a parse
            // failure and to stats as an invalid response.
            TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "Exception parsing Config"));
            if (versionId != null) {
                new TMStatsManager(activity).sendDidFailToLoad(activity, "AdColony", TMAdType.getString(2), placementTag, versionId, "Invalid Response");
            }
        }
    }
}
