package com.tapdaq.sdk;

import android.app.Activity;

import com.tapdaq.sdk.adnetworks.TMService;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.listeners.TMInitListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The mediation's jobs through Tapdaq, with the app's own adapters, against the stand-in's launch. */
@RunWith(RobolectricTestRunner.class)
public class MediationTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    private Activity activity;
    private AppAdapter admob;
    private AppAdapter facebook;
    /**
     * Holds what the init listener heard, copied from the list that StandInRule.initialise
     * returns.
     */
    private final List<String> init = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        // A real set-up activity, because the SDK calls take an Activity for registration, loads,
        // shows and banners.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        admob = new AppAdapter(activity, "AdMob", 0);
        facebook = new AppAdapter(activity, "Facebook", 1);
    }

    private void initialise(String clientKey, AppAdapter... adapters) throws Exception {
        for (AppAdapter adapter : adapters) {
            // Registration has to happen before initialise so the launch can pick these adapters.
            Tapdaq.getInstance().getMediationService().registerAdapter(activity, adapter);
        }
        // Blocks, idling the main looper, until the listener has heard once, and fails after ten
        // seconds.
        init.addAll(StandInRule.initialise(activity, clientKey));
    }

    @Test
    public void initialiseLaunchesAndStartsTheRegisteredAdapters() throws Exception {
        initialise("demo-key", admob, facebook);

        assertEquals(Collections.singletonList("didInitialise"), init);
        StandInServer.Request launch = standIn.server.received("/v3/launch").get(0);
        // The launch request carries the SDK version in its own header.
        assertEquals("android-sdk_4.10.0", launch.headers.get("tapdaq-sdk-version"));
        assertTrue(launch.json().getAsJsonObject("app").getAsJsonObject("placements").has("default"));
        // traffic_ratios.tapdaq is 0: the publisher's keys
        assertEquals(Collections.singletonList("init pub-app-1"), admob.calls);
        // Each adapter is initialised once, with its own publisher key from the launch data.
        assertEquals(Collections.singletonList("init pub-app-2"), facebook.calls);
    }

    @Test
    public void refusedLaunchFailsToInitialise() throws Exception {
        initialise("wrong-key", admob);

        // A refused key ends in code 50, and the adapter is never initialised.
        assertEquals(Collections.singletonList("didFailToInitialise 50"), init);
        assertTrue(admob.calls.isEmpty());
    }

    @Test
    public void launchNamingNoRegisteredAdapterFailsToInitialise() throws Exception {
        initialise("demo-key");

        // No adapters are registered here, so the launch names only networks that the SDK cannot
        // use.
        assertEquals(Collections.singletonList("didFailToInitialise 41"), init);
    }

    @Test
    public void loadsAndShowsEachFormatWithTheNetworkTheStrategyPicks() throws Exception {
        initialise("demo-key", admob, facebook);
        AppAdapter.Log interstitial = new AppAdapter.Log();
        AppAdapter.Log video = new AppAdapter.Log();
        AppAdapter.Log rewarded = new AppAdapter.Log();

        Tapdaq.getInstance().loadInterstitial(activity, "default", interstitial);
        // no placement, as an empty one, stands for "default"
        Tapdaq.getInstance().loadVideo(activity, null, video);
        Tapdaq.getInstance().loadRewardedVideo(activity, "default", rewarded);
        // The three loads each add one event, so a total of three means every load has answered.
        StandInRule.waitFor(() -> interstitial.events.size() + video.events.size() + rewarded.events.size() == 3);
        // null, "" and "default" all reach the same placement, as the show calls below also prove.
        Tapdaq.getInstance().showInterstitial(activity, null, interstitial);
        Tapdaq.getInstance().showVideo(activity, "", video);
        Tapdaq.getInstance().showRewardedVideo(activity, "default", rewarded);
        // Also waits for the three ad_request stats posts, so the assertions only run once every
        // show has reported.
        StandInRule.waitFor(() -> rewarded.events.contains("didClose") && standIn.server.received("/v3/stats/ad_request").size() == 3);

        assertEquals(Arrays.asList("didLoad", "willDisplay", "didDisplay", "didClick", "didClose"), interstitial.events);
        assertEquals(Arrays.asList("didLoad", "willDisplay", "didDisplay", "didComplete", "didClose"), video.events);
        assertEquals(Arrays.asList("didLoad", "willDisplay", "didDisplay", "didVerify coins 5.0", "didClose"), rewarded.events);
        // The strategy sent all three formats to AdMob, in load order, and each show reached AdMob
        // too. Facebook only saw its init.
        assertEquals(Arrays.asList("init pub-app-1", "load 1", "load 2", "load 3", "show", "show", "show"), admob.calls);
        assertEquals(Collections.singletonList("init pub-app-2"), facebook.calls);

        AppAdapter.Log again = new AppAdapter.Log();
        // The interstitial was used up by the show above, so this show finds nothing to display.
        Tapdaq.getInstance().showInterstitial(activity, "default", again);
        // neither adapter serves offerwalls
        Tapdaq.getInstance().loadOfferwall(activity, again);
        // Both failures report the same error code and message.
        assertEquals(Collections.nCopies(2, "didFailToLoad 0 No Network Available"), again.events);
    }

    @Test
    public void failedNetworkIsMarkedAndTheLoadRetriedWithoutIt() throws Exception {
        initialise("demo-key", admob, facebook);
        admob.fail = true;
        facebook.fail = true;
        AppAdapter.Log retried = new AppAdapter.Log();
        AppAdapter.Log once = new AppAdapter.Log();
        // once turns auto-retry off; retried keeps the default, which retries.
        once.setAutoRetry(false);

        Tapdaq.getInstance().loadInterstitial(activity, "default", retried);
        Tapdaq.getInstance().loadVideo(activity, "default", once);
        StandInRule.waitFor(() -> retried.events.size() + once.events.size() == 2);

        // Traced: AdMob fails load 1, then the retry goes to Facebook, which fails too, and no
        // network is left. The video fails on AdMob and, with no retry, reports no fill (code 7).
        assertEquals(Collections.singletonList("didFailToLoad 0 No Network Available"), retried.events);
        assertEquals(Collections.singletonList("didFailToLoad 7 no fill"), once.events);
        assertEquals(Arrays.asList("init pub-app-1", "load 1", "load 2"), admob.calls);
        assertEquals(Arrays.asList("init pub-app-2", "load 1"), facebook.calls);
        // Only AdMob's type 1 failure is marked, even though its type 2 load also failed; that
        // load did not retry.
        assertTrue(admob.hasFailedRecently(activity, 1));
        assertFalse(admob.hasFailedRecently(activity, 2));
    }

    @Test
    public void bannerViewShowsTheChosenAdaptersBannerAndDestroysIt() throws Exception {
        initialise("demo-key", admob, facebook);
        AppAdapter.Log listener = new AppAdapter.Log();
        TMBannerAdView banner = new TMBannerAdView(activity);

        banner.load(activity, TMBannerAdSizes.STANDARD, listener);
        // The banner adds the adapter's view as its single child, so a child count of one means
        // the load finished.
        StandInRule.waitFor(() -> banner.getChildCount() == 1);
        assertEquals(Collections.singletonList("didLoad"), listener.events);
        assertTrue(admob.calls.contains("banner Standard"));

        // destroy removes the child view and passes the destroy on to the adapter that served the
        // banner.
        banner.destroy(activity);
        StandInRule.waitFor(() -> banner.getChildCount() == 0);
        assertTrue(admob.calls.contains("destroy"));
    }

    @Test
    public void bannerWithoutABannerNetworkFailsToLoad() throws Exception {
        // Only Facebook is registered, and it serves no banners in this test.
        initialise("demo-key", facebook);
        AppAdapter.Log listener = new AppAdapter.Log();

        new TMBannerAdView(activity).load(activity, TMBannerAdSizes.STANDARD, listener);
        // Any event ends the wait, and the assertion then checks that it was a failure.
        StandInRule.waitFor(() -> !listener.events.isEmpty());

        assertEquals(Collections.singletonList("didFailToLoad 0 No Ad Network Available"), listener.events);
    }

    @Test
    public void readinessAndListingFollowTheLaunchAndTheLoads() throws Exception {
        initialise("demo-key", admob, facebook);
        TMService service = Tapdaq.getInstance().getMediationService();

        // Both the listed placements and the listed adapters are compared as sets, so their order
        // does not matter.
        assertEquals(new HashSet<>(Arrays.asList("default", "menu")), new HashSet<>(service.getAllPlacements()));
        assertEquals(new HashSet<>(Arrays.asList(admob, facebook)), new HashSet<>(service.getAllAdapters()));
        // The menu placement has a network for type 1 but none for type 3.
        assertTrue(service.hasNetworksAvailable(activity, 1, "menu"));
        assertFalse(service.hasNetworksAvailable(activity, 3, "menu"));
        assertTrue(service.canDisplayAdType(activity, 2, "default"));
        // Nothing has been loaded yet, so type 1 is not ready even though a network can serve it.
        assertFalse(service.isInterstitialReady(1, "default"));

        Tapdaq.getInstance().loadInterstitial(activity, "default", new AppAdapter.Log());
        // Checked with no waitFor, so the load has already completed by the time loadInterstitial
        // returns.
        assertTrue(service.hasAd(1, "default"));
        assertTrue(service.isInterstitialReady(1, "default"));
        Tapdaq.getInstance().showInterstitial(activity, "default", new AppAdapter.Log());
        // Showing uses up the loaded ad.
        assertFalse(service.hasAd(1, "default"));
    }
}
