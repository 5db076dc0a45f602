/*
 * Drives Tapdaq's Chartboost mediation under Robolectric and checks both the listener events and
 * the requests that StandInRule's server received. Every test calls initialise first, which
 * records the launch's callbacks in init. The ChartboostStandIn flags are set before initialise
 * when the launch itself must fail, or after it when only later requests should. show goes through
 * load, show, the CBWebActivity Intent that Android is asked to start and the building of that
 * activity, then returns its WebView. page plays the page's script against that WebView's chrome
 * client, so a test can script clicks, video progress and closing as the page would.
 */
package com.tapdaq.sdk.adnetworks.chartboost;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tapdaq.sdk.AppAdapter;
import com.tapdaq.sdk.InstalledApp;
import com.tapdaq.sdk.StandInRule;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMInitListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.ChartboostStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chartboost's jobs through Tapdaq: a launch naming it, its loads, CBWebActivity and the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class ChartboostTest {

    /**
     * The rule loads the named data and owns standIn.server; every count and body asserted below
     * is read from that server's received requests.
     */
    @Rule
    public StandInRule standIn = new StandInRule("stubs/data/chartboost.json");

    private Activity activity;
    /**
     * Filled only by initialise, with entries such as "didInitialise" or "didFailToInitialise 42".
     */
    private final List<String> init = new ArrayList<>();
    /**
     * Shared by show and most tests; its events pile up over a test's loads and shows, so the
     * assertions compare whole sequences.
     */
    private final Log listener = new Log();

    /** Also writes down a declined reward. */
    static class Log extends AppAdapter.Log {
        @Override
        public void onUserDeclined() {
            events.add("onUserDeclined");
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set once here because listener is handed to every load and show in the class; the extra
        // Log in loadsFetchTheAdvertAndItsAssets gets the same setting.
        listener.setAutoRetry(false);
    }

    private void initialise() throws Exception {
        init.addAll(StandInRule.initialise(activity, "demo-key"));
    }

    private boolean available(int type) {
        // Only the "default" placement is checked; 1 and 3 are the same type codes that show uses
        // for interstitial and rewarded.
        return Tapdaq.getInstance().getMediationService().canDisplayAdType(activity, type, "default");
    }

    private int posts(String path) {
        // Counts every request on the path since the test began, so 1 means exactly one so far,
        // not one since the last check.
        return standIn.server.received(path).size();
    }

    private JsonObject post(String path) {
        // Only the first request is read; callers make sure one arrived first, since get(0) on an
        // empty list throws IndexOutOfBoundsException.
        return standIn.server.received(path).get(0).json();
    }

    /** Loads and shows the ad of the type (1 interstitial, 3 rewarded); returns the screen Android starts. */
    private WebView show(int type) throws Exception {
        if (type == 1) {
            Tapdaq.getInstance().loadInterstitial(activity, "default", listener);
        } else {
            Tapdaq.getInstance().loadRewardedVideo(activity, "default", listener);
        }
        // The show waits for didLoad so it finds the loaded ad rather than racing the load.
        StandInRule.waitFor(() -> listener.events.contains("didLoad"));
        if (type == 1) {
            Tapdaq.getInstance().showInterstitial(activity, "default", listener);
        } else {
            Tapdaq.getInstance().showRewardedVideo(activity, "default", listener);
        }
        // Robolectric records started activities instead of launching them; peek leaves the Intent
        // queued so the next line can take it.
        StandInRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CBWebActivity.class.getName(), intent.getComponent().getClassName());
        // Building and setting up the activity from that Intent is what runs CBWebActivity;
        // didDisplay and the /interstitial/show post are awaited only after this.
        CBWebActivity screen = Robolectric.buildActivity(CBWebActivity.class, intent).setup().get();
        StandInRule.waitFor(() -> listener.events.contains("didDisplay") && posts("/interstitial/show") == 1);
        // The WebView is taken as the first child of the content view, so a change to how
        // CBWebActivity lays out its content breaks this cast.
        return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the page's script does: prompt(JSON.stringify({eventType, eventArgs})). */
    private static void page(WebView view, String eventType, String eventArgs) {
        // eventArgs goes in unquoted and must be JSON text: page(view, "close", "{}") sends
        // {"eventType": "close", "eventArgs": {}}.
        String message = "{\"eventType\": \"" + eventType + "\", \"eventArgs\": " + eventArgs + "}";
        // The result's callback does nothing, so only the chrome client's handling of the message
        // is tested.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///", message, "", new JsPromptResult(result -> { }));
    }

    @Test
    public void launchNamingChartboostConfiguresPrefetchesTemplatesAndInitialises() throws Exception {
        initialise();

        assertEquals(Collections.singletonList("didInitialise"), init);
        // Each step of the launch posts exactly once: config, install, prefetch, then the
        // template.
        assertEquals(1, posts("/api/config"));
        assertEquals(1, posts("/api/install"));
        assertEquals(1, posts("/webview/v2/prefetch"));
        assertEquals(1, posts("/templates/card.html"));
        JsonObject config = post("/api/config");
        assertEquals("cb-app-1", config.get("app").getAsString());
        // The identity field is Base64 of UTF-8 JSON, and the decoded object must carry a uuid
        // key.
        String identity = new String(Base64.decode(config.get("identity").getAsString(), Base64.DEFAULT), "UTF-8");
        assertTrue(JsonParser.parseString(identity).getAsJsonObject().has("uuid"));
        assertTrue(available(1));
        assertTrue(available(3));
    }

    @Test
    public void failedPrefetchFailsTheInitWhenChartboostIsTheOnlyNetwork() throws Exception {
        // With a 500 on prefetch the launch reports error 42 and no template is fetched, so the
        // template fetch depends on a good prefetch.
        ChartboostStandIn.prefetchStatus = 500;
        initialise();

        assertEquals(Collections.singletonList("didFailToInitialise 42"), init);
        assertFalse(available(1));
        assertEquals(0, posts("/templates/card.html"));
    }

    @Test
    public void prefetchWithoutTemplatesFailsTheInitWhenChartboostIsTheOnlyNetwork() throws Exception {
        // A prefetch that answers but brings no templates fails the launch the same way, leaving
        // neither ad type available.
        ChartboostStandIn.prefetchTemplates = false;
        initialise();

        assertEquals(Collections.singletonList("didFailToInitialise 42"), init);
        assertFalse(available(1));
        assertFalse(available(3));
    }

    @Test
    public void loadsFetchTheAdvertAndItsAssets() throws Exception {
        initialise();
        Log rewarded = new Log();
        rewarded.setAutoRetry(false);

        Tapdaq.getInstance().loadInterstitial(activity, "default", listener);
        Tapdaq.getInstance().loadRewardedVideo(activity, "default", rewarded);
        // The two listeners may answer in either order, so the wait is on their combined count.
        StandInRule.waitFor(() -> listener.events.size() + rewarded.events.size() == 2);

        assertEquals(Collections.singletonList("didLoad"), listener.events);
        assertEquals(Collections.singletonList("didLoad"), rewarded.events);
        assertEquals(1, posts("/webview/v2/interstitial/get"));
        assertEquals(1, posts("/webview/v2/reward/get"));
        assertEquals(1, posts("/assets/3366cc.png"));
        assertEquals(1, posts("/assets/cc6633.png"));
        // There is still one template request after two loads, so the loads fetch no template of
        // their own.
        assertEquals(1, posts("/templates/card.html"));
    }

    @Test
    public void noAdFailsTheLoadAndTheShow() throws Exception {
        initialise();
        // Turned off only after the launch, so initialisation succeeds and just the advert
        // requests come back empty.
        ChartboostStandIn.fill = false;

        Tapdaq.getInstance().loadInterstitial(activity, "default", listener);
        StandInRule.waitFor(() -> listener.events.size() == 1);
        Tapdaq.getInstance().showInterstitial(activity, "default", listener);
        StandInRule.waitFor(() -> listener.events.size() == 2);

        // The failed load reports "No Fill"; the show then finds no ad and reports that through
        // didFailToLoad as well, with its own message, and nothing is posted to
        // /interstitial/show.
        assertEquals(Arrays.asList("didFailToLoad 0 No Fill", "didFailToLoad 0 Chartboost No Ad"), listener.events);
        assertEquals(0, posts("/interstitial/show"));
    }

    @Test
    public void interstitialShowsItsPageAndReportsClickAndClose() throws Exception {
        initialise();
        WebView page = show(1);

        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<p>Puzzle Days</p>"));
        // Image sources in the HTML are local file URLs under a Chartboost directory, not the
        // server's asset paths.
        assertTrue(html, html.contains("src=\"file:/") && html.contains("/Chartboost/"));
        assertEquals("cb-int-1", post("/interstitial/show").get("ad_id").getAsString());
        // a prompt that is no event is still answered, so the page's script goes on
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(page).getWebChromeClient().onJsPrompt(page, "file:///", "ready", "", prompt);
        // wasCancelled shows that the answer given to the prompt was a cancel.
        assertTrue(shadowOf(prompt).wasCancelled());

        page(page, "click", "{}");
        // A click raises didClick and posts /api/click carrying the same ad id as the show post.
        StandInRule.waitFor(() -> listener.events.contains("didClick") && posts("/api/click") == 1);
        assertEquals("cb-int-1", post("/api/click").get("ad_id").getAsString());
        page(page, "close", "{}");
        StandInRule.waitFor(() -> listener.events.contains("didClose"));

        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClick", "didClose"), listener.events);
    }

    @Test
    public void rewardedVideoWatchedToTheEndCompletesAndIsVerified() throws Exception {
        initialise();
        WebView page = show(3);

        page(page, "videoPlaying", "{}");
        // The durations sent here come back in the completion post as playback_time 29.8 and
        // total_time 30.0, and with them the reward is verified as 10 gems before the close.
        page(page, "totalVideoDuration", "{\"duration\": 30}");
        page(page, "currentVideoDuration", "{\"duration\": 29.8}");
        page(page, "videoCompleted", "{}");
        page(page, "close", "{}");
        StandInRule.waitFor(() -> listener.events.contains("didClose") && posts("/api/video-complete") == 1);

        assertEquals(Arrays.asList("didLoad", "didDisplay", "didComplete", "didVerify gems 10.0", "didClose"), listener.events);
        JsonObject complete = post("/api/video-complete");
        assertEquals(29.8, complete.get("playback_time").getAsDouble(), 0);
        assertEquals(30.0, complete.get("total_time").getAsDouble(), 0);
    }

    @Test
    public void rewardedVideoCompletedWithoutDurationsEarnsNothingAndBackIsADecline() throws Exception {
        initialise();
        WebView page = show(3);
        CBWebActivity screen = (CBWebActivity) page.getContext();

        page(page, "videoPlaying", "{}");
        screen.onBackPressed();
        // Back while the video plays is refused, and the screen stays open.
        assertFalse(screen.isFinishing());
        page(page, "videoCompleted", "{}");
        // After videoCompleted, back closes the screen; because no durations were sent, total_time
        // is posted as 0, no reward is verified and the close is reported as onUserDeclined
        // instead of didClose.
        screen.onBackPressed();
        StandInRule.waitFor(() -> listener.events.contains("onUserDeclined") && posts("/api/video-complete") == 1);

        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didComplete", "onUserDeclined"), listener.events);
        assertEquals(0.0, post("/api/video-complete").get("total_time").getAsDouble(), 0);
    }
}
