package com.tapdaq.sdk.adnetworks.adcolony;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tapdaq.sdk.AppAdapter;
import com.tapdaq.sdk.StandInRule;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMInitListener;
import com.tapdaq.sdk.storage.FileStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.AdColonyStandIn;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The AdColony network's jobs through Tapdaq and its screens, against the stand-in's AdColony server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AdColonyTest {

    /**
     * Base of the ad's media and page addresses. The media player entry in setUp and the page
     * assertions are built from it, so they must match what the stub data serves.
     */
    static final String HOST = "https://androidads23.adcolony.com";

    @Rule
    public StandInRule standIn = new StandInRule("stubs/data/adcolony.json");

    private Activity activity;
    private final Log log = new Log();
    /**
     * Kept so a test can check after its load that the app heard its initialisation only once.
     */
    private List<String> init;

    /** Records didEngagement too. */
    static class Log extends AppAdapter.Log {
        @Override
        public void didEngagement() {
            events.add("didEngagement");
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a four-second video, prepared at once
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + "/video/ac-ad-1.mp4"), new ShadowMediaPlayer.MediaInfo(4000, 0));
        log.setAutoRetry(false);
    }

    private void initialise() throws Exception {
        // Returns the events the init listener heard.
        init = StandInRule.initialise(activity, "demo-key");
        assertEquals(Collections.singletonList("didInitialise"), init);
    }

    private void load() throws Exception {
        initialise();
        Tapdaq.getInstance().loadVideo(activity, "default", log);
        // The load's outcome arrives asynchronously, so the test polls until the listener has
        // heard anything.
        StandInRule.waitFor(() -> !log.events.isEmpty());
    }

    /**
     * Starts the next screen the SDK asked for, from its Intent, as Android would: created and
     * started, not drawn (with frames paused, a drawn window's layout pass would hold back the main
     * looper's messages).
     */
    private <T extends Activity> T next(Class<T> screen) throws Exception {
        StandInRule.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the Intent off the queue, so the next call sees the screen
        // started after this one; the class check fails the test if the SDK opened a different
        // screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).create().start().get();
    }

    private ACVideoActivity showVideo() throws Exception {
        load();
        Tapdaq.getInstance().showVideo(activity, "default", log);
        // Robolectric would run view animations (the countdown ring lasts as long as the video) to
        // their end at each idle, and the clock with them: the test moves the clock on itself
        ShadowChoreographer.setPaused(true);
        ACVideoActivity video = next(ACVideoActivity.class);
        // Every caller starts from a video the listener has already heard displayed.
        StandInRule.waitFor(() -> log.events.contains("didDisplay"));
        return video;
    }

    private static void play(long millis) {
        // Runs every main looper task due within millis, moving the clock with them; with the
        // four-second video, play(4500) takes it past its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void waitForPosts(String... paths) throws Exception {
        // Done only when each path has at least one request, whatever order they arrived in.
        StandInRule.waitFor(() -> Arrays.stream(paths).allMatch(path -> !standIn.server.received(path).isEmpty()));
    }

    @SuppressWarnings("unchecked")
    static <V> V field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared on the screen class itself; the unchecked cast fails at the caller if
        // the field holds another type.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (V) field.get(owner);
    }

    private static void click(Object screen, String button) throws Exception {
        View view = field(screen, button);
        // performClick returns true only when a click listener is set, so a button left unwired
        // fails with its field name.
        assertTrue(button, view.performClick());
    }

    private static void navigate(WebView web, String url) {
        // Calls the SDK's WebViewClient directly, as the WebView would for a tapped link, with a
        // request marked main frame, GET and user gesture; nothing is actually loaded.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test
    public void launchNamingAdColonyCreatesAndInitialisesTheService() throws Exception {
        initialise();

        // The first configure request carries the app and zone ids from the launch.
        StandInServer.Request configure = standIn.server.received("/configure").get(0);
        assertEquals("androidads23.adcolony.com", configure.host);
        assertEquals("ac-app-1", configure.json().get("app_id").getAsString());
        assertEquals("ac-zone-1", configure.json().get("zone_id").getAsString());
        waitForPosts("/session_start", "/install", "/third_party/install");
        // The configure answer is saved, holding the ad with uuid ac-ad-1.
        assertTrue(new FileStorage(activity).loadFile("Configure", "AdColony").contains("\"uuid\":\"ac-ad-1\""));
        assertTrue(Tapdaq.getInstance().getMediationService().canDisplayAdType(activity, 2, "default"));
    }

    @Test
    public void loadVideoGivesDidLoad() throws Exception {
        load();

        assertEquals(Collections.singletonList("didLoad"), log.events);
        // the ad queued at init serves the load
        assertEquals(1, standIn.server.received("/configure").size());
    }

    @Test
    public void loadWithNoAdForTheZoneFailsToLoadAndTheAppHearsItsInitOnce() throws Exception {
        AdColonyStandIn.fill = false;
        load();

        assertEquals(Collections.singletonList("didFailToLoad 0 No ads"), log.events);
        assertEquals(2, standIn.server.received("/configure").size());
        // the second config answer starts AdColony again, which the app does not hear
        assertEquals(Collections.singletonList("didInitialise"), init);
    }

    @Test
    public void showVideoPlaysItToTheEndAndPostsItsProgress() throws Exception {
        ACVideoActivity video = showVideo();
        // The request for the zone and the start trackers are posted before any time passes.
        waitForPosts("/request", "/track/start", "/third_party/start");
        assertEquals("ac-zone-1", standIn.server.received("/request").get(0).query.get("zone"));

        // 500 ms beyond the four-second length, so the video completes.
        play(4500);

        waitForPosts("/track/first_quartile", "/track/midpoint", "/track/third_quartile", "/track/complete", "/third_party/complete");
        StandInRule.waitFor(() -> log.events.contains("didComplete"));
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didComplete"), log.events);
        assertTrue(video.isFinishing());
        // peek leaves the end card Intent queued: after completion the SDK starts ACWebActivity.
        assertEquals(ACWebActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closingTheVideoPostsTheSkip() throws Exception {
        ACVideoActivity video = showVideo();
        // Two of the four seconds, so the close comes before completion and is posted as a skip.
        play(2000);

        click(video, "mCloseBtn");

        waitForPosts("/track/skip", "/third_party/skip");
        StandInRule.waitFor(() -> log.events.contains("didClose"));
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClose"), log.events);
        assertTrue(video.isFinishing());
    }

    @Test
    public void endCardShowsThePageReplaysAndClosesWithContinueAndAssets() throws Exception {
        ACVideoActivity video = showVideo();
        play(4500);
        // The end card is the screen the SDK starts once the video has completed.
        ACWebActivity card = next(ACWebActivity.class);
        WebView web = field(card, "mWebView");

        waitForPosts("/track/card_shown", "/mraid.js");
        // The page URL is loaded asynchronously, so the test waits for it instead of reading it at
        // once.
        StandInRule.waitFor(() -> (HOST + "/page/end/ac-ad-1").equals(shadowOf(web).getLastLoadedUrl()));
        // the skip, replay and close images, each reported as an asset
        StandInRule.waitFor(() -> ((ImageButton) field(video, "mCloseBtn")).getDrawable() != null
                && ((ImageButton) field(card, "mReplayBtn")).getDrawable() != null && ((ImageButton) field(card, "mCloseBtn")).getDrawable() != null);

        click(card, "mReplayBtn");
        waitForPosts("/track/replay", "/third_party/replay");
        // Replay starts ACVideoActivity again with the REPLAY extra set; taking the Intent off the
        // queue keeps it out of later checks.
        Intent replay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ACVideoActivity.class.getName(), replay.getComponent().getClassName());
        assertTrue(replay.getBooleanExtra("REPLAY", false));

        click(card, "mCloseBtn");
        // Closing the card posts continue and the asset report, and the listener hears didClose.
        waitForPosts("/track/continue", "/third_party/continue", "/assets");
        StandInRule.waitFor(() -> log.events.contains("didClose"));
        assertEquals(3, standIn.server.received("/assets").get(0).json().getAsJsonArray("assets").size());
    }

    @Test
    public void endCardOfAnAdWithoutTheMraidScriptStillShowsThePage() throws Exception {
        showVideo();
        play(4500);
        StandInRule.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The end card Intent is taken instead of started, its AD_INFO is rewritten with mraid_js
        // disabled, and the card is started from the changed Intent, so the page must load without
        // the script.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        JsonObject ad = JsonParser.parseString(intent.getStringExtra("AD_INFO")).getAsJsonObject();
        ad.getAsJsonObject("companion_ad").getAsJsonObject("html5").getAsJsonObject("mraid_js").addProperty("enabled", false);
        ACWebActivity card = Robolectric.buildActivity(ACWebActivity.class, intent.putExtra("AD_INFO", ad.toString())).create().start().get();

        assertEquals(HOST + "/page/end/ac-ad-1", shadowOf((WebView) field(card, "mWebView")).getLastLoadedUrl());
    }

    @Test
    public void engagementPostsAndOpensTheClickActionPageWithWorkingButtons() throws Exception {
        ACVideoActivity video = showVideo();
        // One second into the video.
        play(1000);

        click(video, "mEngageBtn");
        waitForPosts("/page/click/ac-ad-1", "/third_party/in_video_engagement");
        ACWebActivity page = next(ACWebActivity.class);
        WebView web = field(page, "mWebView");
        StandInRule.waitFor(() -> (HOST + "/page/click/ac-ad-1").equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(View.VISIBLE, ((View) field(page, "mWebNav")).getVisibility());
        // Neither back nor reload has been called yet, so the counts below come only from the
        // button clicks.
        assertEquals(0, shadowOf(web).getGoBackInvocations() + shadowOf(web).getReloadInvocations());

        // Two history entries give the back and forward buttons somewhere to go.
        shadowOf(web).pushEntryToHistory(HOST + "/page/click/ac-ad-1");
        shadowOf(web).pushEntryToHistory(HOST + "/page/click/next");
        click(page, "mWebBackBtn");
        click(page, "mWebForwardBtn");
        click(page, "mWebRefreshBtn");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // An mraid open link with an encoded address is reported as didClick and opens the decoded
        // address in another activity.
        navigate(web, "mraid://open?url=" + Uri.encode("https://example.com/store"));
        StandInRule.waitFor(() -> log.events.contains("didClick"));
        assertEquals("https://example.com/store", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        click(page, "mWebCloseBtn");
        StandInRule.waitFor(() -> log.events.contains("didClose"));
        // didEngagement comes between didDisplay and didClick, and only this class's Log records
        // it.
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didEngagement", "didClick", "didClose"), log.events);
    }

    @Test
    public void customEventFromThePageIsPosted() throws Exception {
        showVideo();
        play(4500);
        ACWebActivity card = next(ACWebActivity.class);

        // A custom_event link sends its event name to the tracking endpoint.
        navigate(field(card, "mWebView"), "mraid://custom_event?event=level_up");

        waitForPosts("/track/custom_event");
        assertEquals("level_up", standIn.server.received("/track/custom_event").get(0).json().get("event").getAsString());
    }

    @Test
    public void theLaunchZoneServesWhereverItStandsAndEachLoadIsHeardOnce() throws Exception {
        // an answer with a banner zone first and the launch's zone, with two adverts, second
        standIn.server.stop();
        // The rule's server is stopped and replaced, and the test then reaches the replacement
        // through the same field.
        standIn.server = StandInServer.start("stubs/data/adcolony-zones.json");
        initialise();
        // Each pass loads and shows once, and the second pass must get the zone's second advert,
        // so one ad is not shown twice.
        for (String ad : new String[]{"ac-ad-1", "ac-ad-2"}) {
            Tapdaq.getInstance().loadVideo(activity, "default", log);
            Tapdaq.getInstance().showVideo(activity, "default", log);
            StandInRule.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            // The started screen is taken off the queue each time, so the next pass waits for a
            // new one.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("AD_INFO").contains("\"uuid\":\"" + ad + "\""));
        }
        StandInRule.waitFor(() -> standIn.server.received("/request").size() == 2);
        // Both shows request the launch's zone even though it is not first in the answer.
        assertTrue(standIn.server.received("/request").stream().allMatch(request -> "ac-zone-1".equals(request.query.get("zone"))));

        // the zone's adverts have played: this load goes to the network
        Tapdaq.getInstance().loadVideo(activity, "default", log);
        // Two configure requests in all: only this third load went back to the network, and each
        // load was heard once.
        StandInRule.waitFor(() -> standIn.server.received("/configure").size() == 2 && log.events.size() >= 3);
        assertEquals(Arrays.asList("didLoad", "didLoad", "didLoad"), log.events);

        // a launch zone that the answer lacks, on a cold start from the saved answer
        ACService other = new ACService(activity, "ac-app-1", "ac-zone-none", "v-3");
        other.init(activity);
        Log missing = new Log();
        other.fetchVideo(activity, "default", missing);
        StandInRule.waitFor(() -> !standIn.server.received("/v3/stats/did_fail_to_load").isEmpty());
        assertEquals(Collections.singletonList("didFailToLoad 0 No ads"), missing.events);
        // The failure is posted to the stats endpoint with reason No Fill, while the listener
        // hears No ads.
        assertEquals("No Fill", standIn.server.received("/v3/stats/did_fail_to_load").get(0).json().get("reason").getAsString());
    }

    // the rules the jobs rest on

    @Test
    public void loadAfterAShowSendsThePlayedAdAsHistoryAndPlaying() throws Exception {
        showVideo();
        // A fresh listener keeps this load's events apart from the shown ad's.
        Tapdaq.getInstance().loadVideo(activity, "default", new Log());
        StandInRule.waitFor(() -> standIn.server.received("/configure").size() == 2);

        com.google.gson.JsonObject config = standIn.server.received("/configure").get(1).json();
        // The second configure body carries an empty queue, with the shown ad under its zone as
        // both playing and history.
        assertEquals("{}", config.get("queue").toString());
        assertEquals("{\"ac-zone-1\":[\"ac-ad-1\"]}", config.get("playing").toString());
        assertEquals("{\"ac-zone-1\":[\"ac-ad-1\"]}", config.get("history").toString());
    }

    @Test
    public void serviceWithoutAdapterListenerLoadsAndAColdStartLoadsFromTheSavedConfig() throws Exception {
        // Built with the ids passed in, not from a launch.
        ACService service = new ACService(activity, "ac-app-1", "ac-zone-1", "v-3");
        service.init(activity);
        service.fetchVideo(activity, "default", log);
        StandInRule.waitFor(() -> log.events.contains("didLoad"));

        // the next start names no ids: they and the ads come from what the first one stored
        ACService again = new ACService(activity, null, null, null);
        // With null ids, init still succeeds from the ids and ads saved by the first service.
        again.init(activity);
        assertTrue(again.isInitialised(activity));
        Log cold = new Log();
        again.fetchVideo(activity, "default", cold);
        StandInRule.waitFor(() -> cold.events.contains("didLoad"));
        // Only one configure request: the cold start loaded from the saved answer without calling
        // the network.
        assertEquals(1, standIn.server.received("/configure").size());
    }

    @Test
    public void videoScreenWithoutAnAdFinishes() {
        // An empty AD_INFO gives the video screen no ad, and it finishes during create or start.
        Intent intent = new Intent(activity, ACVideoActivity.class).putExtra("AD_INFO", "");

        assertTrue(Robolectric.buildActivity(ACVideoActivity.class, intent).create().start().get().isFinishing());
    }
}
