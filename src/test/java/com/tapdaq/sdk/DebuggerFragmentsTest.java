/*
 * Hosts the debugger fragments, TMDebuggerMediateFragment and TMDebuggerAdapterFragment, in a
 * plain Activity and drives them with DebugScreensTest's static helpers. Before each test, setUp
 * registers a NativeNetwork under admob, registers a plain Network under facebook, declares two
 * tray placements and initialises. host() commits the fragment synchronously and keeps its
 * Activity in the shared host field, which log(), spinner(), button lookups and started() all
 * read. Logs are compared oldest first because log() reverses the adapter's list. tapAndWait takes
 * the total number of log lines expected after each tap, not the number added.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.tapdaq.adapters.TMTapdaqAdapter;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediatedNativeAd;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.debug.TMDebugAdapater;
import com.tapdaq.sdk.debug.TMDebuggerAdapterFragment;
import com.tapdaq.sdk.debug.TMDebuggerMediateFragment;
import com.tapdaq.sdk.layout.CloseButton;
import com.tapdaq.sdk.layout.NativeAdTemplateLayout;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.storage.TMCache;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.tapdaq.sdk.DebugScreensTest.button;
import static com.tapdaq.sdk.DebugScreensTest.choose;
import static com.tapdaq.sdk.DebugScreensTest.find;
import static com.tapdaq.sdk.DebugScreensTest.tap;
import static com.tapdaq.sdk.DebugScreensTest.texts;
import static com.tapdaq.sdk.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 6.4 debugger fragments, each hosted by a plain Activity as an app hosts it, against the
 * stand-in (stubs/data/debugger.json: AdMob serves "default", Facebook "menu"; own adverts for
 * "default" and the More Apps trays), on a screen of density 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class DebuggerFragmentsTest {

    @Rule
    public StandInRule standIn = new StandInRule("stubs/data/debugger.json");

    Activity app;
    /**
     * Set by host(); null until a test hosts a fragment, so helpers that read it must come after
     * host().
     */
    Activity host;
    /**
     * Kept as a field so tests can assert on its calls; the facebook adapter isn't kept, and its
     * calls are never checked.
     */
    NativeNetwork admob;

    /** The app's adapter, which also serves mediated native ads and offerwalls and notes each banner's width. */
    static class NativeNetwork extends DebugScreensTest.Network {
        NativeNetwork(Activity activity, String name, int id) {
            super(activity, name, id);
        }

        @Override
        public boolean canDisplayNative(Context context) {
            // Native and offerwall ads are offered only once isInitialised holds, which means once
            // any call has been recorded.
            return isInitialised(context);
        }

        @Override
        public void loadNativeAd(Activity activity, TDAdRequest request) {
            // Records the request's start-muted option; every native load the fragments make is
            // expected to log "native muted true".
            calls.add("native muted " + request.getOptions().isStartVideoMuted());
            // Answers synchronously on the caller's thread with a fixed name and description,
            // which the native template later shows.
            request.getListener().didLoad(new TDMediatedNativeAd("Farm Days", "Grow your own farm"));
        }

        @Override
        public boolean canDisplayOfferwall(Context context) {
            return isInitialised(context);
        }

        @Override
        public void loadOfferwall(Activity activity, TDAdRequest request) {
            calls.add("offerwall " + request.getAdType());
            request.getListener().didLoad();
        }

        @Override
        public void showOfferwall(Activity activity, TDAdRequest request) {
            calls.add("show offerwall");
            request.getListener().didDisplay();
        }

        @Override
        public ViewGroup loadAd(Activity activity, TMAdSize adSize, TMAdListenerBase listener) {
            // Records each banner as size name plus width, e.g. "Smart 320"; the tests collect
            // these to check every size's width.
            calls.add(adSize.name + " " + adSize.width);
            return new FrameLayout(activity);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = Robolectric.buildActivity(Activity.class).setup().get();
        InstalledApp.start(app);
        admob = new NativeNetwork(app, "AdMob", 0);
        List<CreativeType> square = Collections.singletonList(CreativeType.SQUARE_MEDIUM);
        Tapdaq.getInstance().initializeWithConfiguration(app).withCreativeTypesSupport(CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.SQUARE_MEDIUM)
                .withPlacementTagSupport(TapdaqPlacement.createPlacement(square, "tray-position-2"), TapdaqPlacement.createPlacement(square, "tray-position-1"));
        Tapdaq.getInstance().getMediationService().registerAdapter(app, admob);
        Tapdaq.getInstance().getMediationService().registerAdapter(app, new DebugScreensTest.Network(app, "Facebook", 1));
        // Uses the shared static helper, so every test starts after a successful initialisation.
        DebugScreensTest.initialise(app);
    }

    void host(Fragment fragment) throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views exist as soon as host()
        // returns.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        waitFor(() -> true);
    }

    View screen() {
        return host.getWindow().getDecorView();
    }

    /** The log, oldest line first. */
    List<String> log() {
        // Here the first ListView in tree order is the log.
        List<String> log = ((TMDebugAdapater) find(screen(), ListView.class).get(0).getAdapter()).getItems();
        Collections.reverse(log);
        return log;
    }

    /**
     * logSize is the total expected. For example, the third Load (i = 2) waits for 2 * 2 + 2 = 6
     * lines, one request line and one didLoad per row.
     */
    void tapAndWait(String text, int nth, int logSize) throws Exception {
        tap(button(host, text, nth));
        waitFor(() -> log().size() == logSize);
    }

    Spinner spinner(int nth) {
        return find(screen(), Spinner.class).get(nth);
    }

    Intent started(Class<?> screen) {
        // Consumes the next intent that host recorded and checks its target class. If nothing was
        // started, the null intent throws.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void mediateRowsGoThroughTapdaqWithTheChosenPlacementsAndEveryCallbackReachesTheLog() throws Exception {
        host(new TMDebuggerMediateFragment());
        choose(spinner(3), "menu");
        choose(spinner(4), "menu");
        choose(spinner(5), "default");
        choose(spinner(1), "default");

        for (int i = 0; i < 3; i++) {
            // Interstitial, video and rewarded loads each add two lines: 2, 4, then 6.
            tapAndWait("Load", i, 2 * i + 2);
        }
        // A show adds five lines: 6 + 5 = 11, then 16 and 21 for the next two.
        tapAndWait("Show Interstitial", 0, 11);
        tapAndWait("Show Video Interstitial", 0, 16);
        tapAndWait("Show Rewarded", 0, 21);
        // Load 3 is the offerwall row and adds two lines; its show adds two more, reaching 25.
        tapAndWait("Load", 3, 23);
        tapAndWait("Show Offerwall", 0, 25);
        tapAndWait("Load", 4, 27);
        // The More Apps show adds three lines, 27 + 3 = 30, and starts TMMoreAppsActivity, which
        // started() confirms.
        tapAndWait("Show MoreApps", 0, 30);
        started(TMMoreAppsActivity.class);
        tapAndWait("Load", 6, 32);
        // The cross-promo show logs its label first; its didDisplay line arrives only once the
        // advert screen is built, taking the log to 34.
        tapAndWait("Show Native CP", 0, 33);
        Activity advert = Robolectric.buildActivity(TMTestNativeActivity.class, started(TMTestNativeActivity.class)).setup().get();
        assertTrue(texts(advert.getWindow().getDecorView()).contains("Name: Farm Days"));
        waitFor(() -> log().size() == 34);
        // Smart is the screen's width (640 px) in dp
        choose(spinner(0), "Smart");
        // The banner logs "Load Banner", the 35th line, while admob records the width.
        tap(button(host, "Banner", 0));
        waitFor(() -> admob.calls.contains("Smart 320"));
        // Load 5 is the mediated native row, taking the log to 37; showing it adds one more line,
        // making 38.
        tapAndWait("Load", 5, 37);
        tapAndWait("Show Native", 0, 38);

        assertEquals(Arrays.asList("Load Interstitial", "didLoad", "Load Video Interstitial", "didLoad", "Load Rewarded Interstitial", "didLoad",
                "Show Interstitial", "willDisplay", "didDisplay", "didClick", "didClose",
                "Show Video Interstitial", "willDisplay", "didDisplay", "didComplete", "didClose",
                "Show Reward Interstitial", "willDisplay", "didDisplay", "didVerify. Location:  - Value: 5.0 coins", "didClose",
                "Load Offerwall", "didLoad", "Show Ofterwall", "didDisplay",
                "Load MoreApps", "didLoad", "Show MoreApps", "willDisplay", "didDisplay",
                "Load CP Native Ad", "didLoad", "Show CP Native Ad", "didDisplay", "Load Banner",
                "Load Native Ad", "didLoad", "Show Native Ad"), log());
        // admob only sees the rows that were routed to it, in this order.
        assertEquals(Arrays.asList("init pub-app-1", "load 3", "show", "offerwall 5", "show offerwall", "Smart 320", "native muted true"), admob.calls);
        NativeAdTemplateLayout template = find(screen(), NativeAdTemplateLayout.class).get(0);
        // Show Native reveals the overlay that contains the template, filled with the loaded ad's
        // name and description.
        assertEquals(View.VISIBLE, ((View) template.getParent()).getVisibility());
        assertEquals(Arrays.asList("Farm Days", "Grow your own farm"), texts(template));
    }

    @Test
    public void adapterFragmentShowsTheAdapterRunsItsRowsEveryBannerSizeAndTheNativeOverlay() throws Exception {
        TMDebuggerAdapterFragment fragment = new TMDebuggerAdapterFragment();
        fragment.setAdapter(admob);
        host(fragment);
        // The header shows the adapter's name, its version string and its Ready state.
        assertTrue(texts(screen()).containsAll(Arrays.asList("AdMob", "android-sdk_4.10.0", "Ready")));
        // A plain network adapter hides the More Apps and cross-promo rows.
        for (String hidden : Arrays.asList("Show MoreApps", "Show Native CP")) {
            assertEquals(hidden, View.GONE, button(host, hidden, 0).getVisibility());
        }

        // Load 0 adds two lines, and Show Interstitial adds five more to reach 7.
        tapAndWait("Load", 0, 2);
        tapAndWait("Show Interstitial", 0, 7);
        assertEquals(Arrays.asList("Load Interstitial with: AdMob", "didLoad", "Show Interstitial with: AdMob",
                "willDisplay", "didDisplay", "didClick", "didClose"), log());

        List<String> widths = new ArrayList<>();
        for (int i = 0; i < spinner(0).getCount(); i++) {
            choose(spinner(0), (String) spinner(0).getItemAtPosition(i));
            tap(button(host, "Banner", 0));
            // admob already holds three calls (init, load, show), so the first banner is ready at
            // 4 calls, the second at 5, and so on.
            waitFor(() -> admob.calls.size() == 3 + widths.size() + 1);
            // The newest call is the banner's "name width" entry.
            widths.add(admob.calls.get(admob.calls.size() - 1));
        }
        // Smart is the screen's width (640 px) in dp
        assertEquals(Arrays.asList("Standard 320", "Large 320", "Medium Rect 300", "Leaderboard 728", "Full 468", "Smart 320",
                "Skyscraper 120"), widths);
        // After all seven loads, the banner holds a single child, so each new load replaces the
        // previous one.
        TMBannerAdView banner = find(screen(), TMBannerAdView.class).get(0);
        assertEquals(1, banner.getChildCount());
        tap(button(host, "Clear", 0));
        waitFor(() -> banner.getChildCount() == 0 && admob.calls.contains("destroy"));

        // Counts the lines logged so far; Load 5 is the native row and adds its request and
        // didLoad lines.
        int logged = log().size();
        tapAndWait("Load", 5, logged + 2);
        assertTrue(admob.calls.contains("native muted true"));
        tap(button(host, "Show Native Ad", 0));
        NativeAdTemplateLayout template = find(screen(), NativeAdTemplateLayout.class).get(0);
        View overlay = (View) template.getParent();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(Arrays.asList("Farm Days", "Grow your own farm"), texts(template));
        // Tapping the overlay hides it and empties both template texts.
        tap(overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(Arrays.asList("", ""), texts(template));
    }

    @Test
    public void tapdaqAdapterShowsItsOwnInterstitialMoreAppsOfEachTrayOnceAndCrossPromoNative() throws Exception {
        TMDebuggerAdapterFragment fragment = new TMDebuggerAdapterFragment();
        fragment.setAdapter(new TMTapdaqAdapter(app));
        host(fragment);
        assertTrue(texts(screen()).containsAll(Arrays.asList("Tapdaq", "Ready")));
        // The Tapdaq adapter's panel hides the Banner control.
        assertEquals(View.GONE, button(host, "Banner", 0).getVisibility());

        tapAndWait("Load", 4, 2);
        // Gives any late second answer time to arrive; the log must still hold one didLoad, so the
        // trays are loaded only once.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(Arrays.asList("Load MoreApps", "didLoad"), log());
        tapAndWait("Show MoreApps", 0, 5);
        // The Ads extra is a JSON array of TMNativeAd with one advert per tray, in the order
        // asserted.
        TMNativeAd[] ads = new Gson().fromJson(started(TMMoreAppsActivity.class).getStringExtra("Ads"), TMNativeAd[].class);
        assertEquals(Arrays.asList("Space Race", "Farm Days"), Arrays.asList(ads[0].getAppName(), ads[1].getAppName()));

        tapAndWait("Load", 0, 7);
        tapAndWait("Show Interstitial", 0, 10);
        Intent interstitial = started(TMInterstitialActivity.class);
        // The interstitial screen receives the placement tag through its Tag extra.
        assertEquals("default", interstitial.getStringExtra("Tag"));
        // Backing out of the interstitial screen reports didClose, the 11th line.
        Robolectric.buildActivity(TMInterstitialActivity.class, interstitial).setup().get().onBackPressed();
        waitFor(() -> log().size() == 11);

        tapAndWait("Load", 6, 13);
        tapAndWait("Show Native CP", 0, 14);
        // The cross-promo screen gets the advert as JSON in its Ad extra.
        assertEquals("Farm Days", new Gson().fromJson(started(TMTestNativeActivity.class).getStringExtra("Ad"), TMNativeAd.class).getAppName());
        assertEquals(Arrays.asList("Load MoreApps", "didLoad", "Show MoreApps", "willDisplay", "didDisplay",
                "Load Interstitial with: Tapdaq", "didLoad", "Show Interstitial with: Tapdaq", "willDisplay", "didDisplay", "didClose",
                "Load CP Native Ad", "didLoad", "Show CP Native Ad"), log());
    }

    @Test
    public void tapdaqAdapterPlaysAVideoAdvertInTheVideoScreenOrShowsItAsAnImageWithoutThatScreen() throws Exception {
        // Registers an Activity that handles https VIEW intents, so the advert's click link can be
        // resolved and started.
        ComponentName viewer = new ComponentName("com.example.store", "com.example.store.Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, https);
        TMTapdaqAdapter tapdaq = new TMTapdaqAdapter(app);
        AppAdapter.Log video = new AppAdapter.Log();
        tapdaq.loadInterstitial(app, new TDAdRequest(null, 1, "video", video));
        // Waits for didLoad; the video advert has to be loaded before showInterstitial is called.
        waitFor(() -> !video.events.isEmpty());
        tapdaq.showInterstitial(app, new TDAdRequest(null, 1, "video", video));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TMVideoInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        String url = new Gson().fromJson(intent.getStringExtra("Ad"), TMAd.class).getVideoUrl();
        // The video file was cached during the load, and its cached copy is 16 bytes long.
        File cached = new TMCache().getCachedVideo(app, url);
        assertEquals(16, cached.length());
        // Tells the media player shadow that this file runs 3000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        TMVideoInterstitialActivity screen = Robolectric.buildActivity(TMVideoInterstitialActivity.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // A click on the layout sends the click and impression requests and opens the promo link.
        layout.performClick();
        waitFor(() -> video.events.contains("didClick") && !standIn.server.received("/v3/click").isEmpty()
                && !standIn.server.received("/v3/stats/impression").isEmpty());
        assertEquals("https://racer.example/promo", shadowOf(screen).getNextStartedActivity().getDataString());
        // Advancing the main looper 4 s takes playback past its 3 s length, so didComplete fires
        // before close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        find(layout, CloseButton.class).get(0).performClick();
        waitFor(() -> video.events.contains("didClose"));
        assertEquals(Arrays.asList("didLoad", "willDisplay", "didDisplay", "didClick", "didComplete", "didClose"), video.events);
        // The impression body carries the video creative's id at its top level.
        assertEquals("cr-video-1", standIn.server.received("/v3/stats/impression").get(0).json().get("creative_id").getAsString());

        // With the video screen unregistered, the same video advert is shown through
        // TMInterstitialActivity instead.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, TMVideoInterstitialActivity.class));
        AppAdapter.Log image = new AppAdapter.Log();
        tapdaq.loadInterstitial(app, new TDAdRequest(null, 1, "video", image));
        waitFor(() -> !image.events.isEmpty());
        tapdaq.showInterstitial(app, new TDAdRequest(null, 1, "video", image));
        assertEquals(TMInterstitialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adapterFragmentWithoutAnAdapterResumesEmpty() throws Exception {
        host(new TMDebuggerAdapterFragment());
        // A fragment resumed without an adapter hides its root view.
        assertEquals(View.GONE, ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0).getVisibility());
    }
}
