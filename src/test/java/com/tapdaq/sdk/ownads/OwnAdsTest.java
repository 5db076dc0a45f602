/*
 * Tests Tapdaq's own adverts (native, interstitial and more-apps) under Robolectric against
 * StandInRule's server, reading both listener events and the posted requests. setUp registers a
 * store viewer for market and https links and declares three placement tags with their creative
 * types. It then initialises and waits for either callback, since the queues are fetched before
 * the launch's networks start and the launch is expected to fail. load, take and ready wrap the
 * native calls for SQUARE_MEDIUM, and the queue state they touch carries over within a test.
 * Robolectric only records started screens, so tests take the Intent, build the activity
 * themselves and search its views with find.
 */
package com.tapdaq.sdk.ownads;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tapdaq.sdk.AppAdapter;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.StandInRule;
import com.tapdaq.sdk.TMInterstitialActivity;
import com.tapdaq.sdk.TMMoreAppsActivity;
import com.tapdaq.sdk.TMNativeAd;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.layout.CloseButton;
import com.tapdaq.sdk.listeners.TMInitListener;
import com.tapdaq.sdk.moreapps.TMMoreAppsConfig;
import com.tapdaq.sdk.moreapps.TMMoreAppsListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import standin.StandInServer;

import static com.tapdaq.sdk.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 4.x line's own ads through Tapdaq and the screens Android starts, against the stand-in's
 * queues (stubs/data/ownads.json: the launch serves no mediation).
 */
@RunWith(RobolectricTestRunner.class)
public class OwnAdsTest {

    @Rule
    public StandInRule standIn = new StandInRule("stubs/data/ownads.json");

    Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A viewer for VIEW intents on market and https data, so the store and web links that
        // clicks open resolve to an activity.
        ComponentName viewer = new ComponentName("com.example.store", "com.example.store.Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        List<CreativeType> square = Collections.singletonList(CreativeType.SQUARE_MEDIUM);
        // Each tag is registered with the creative types it accepts; "menu" accepts SQUARE_MEDIUM
        // and both interstitial types, yet the tests below never get an advert for it.
        Tapdaq.getInstance().initializeWithConfiguration(activity).withPlacementTagSupport(
                TapdaqPlacement.createPlacement(Arrays.asList(CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.INTERSTITIAL_LANDSCAPE, CreativeType.SQUARE_MEDIUM), "menu"),
                TapdaqPlacement.createPlacement(square, "tray-position-2"),
                TapdaqPlacement.createPlacement(square, "tray-position-1"));
        // Both callbacks add the same entry, because setUp only needs the launch to have finished,
        // not to have succeeded.
        final List<String> init = new ArrayList<>();
        Tapdaq.getInstance().initialize(activity, "demo-app", "demo-key", new TMInitListener() {
            @Override
            public void didInitialise() {
                init.add("done");
            }

            @Override
            public void didFailToInitialise(TMAdError error) {
                init.add("done");
            }
        });
        // the queues are fetched before the launch's networks are started (here none: init fails)
        waitFor(() -> !init.isEmpty());
    }

    JsonObject lastPost(String path) {
        List<StandInServer.Request> posts = standIn.server.received(path);
        // Takes the last request on the path, since repeated or retried posts append to the list;
        // it throws if none arrived, so callers wait before reading.
        return posts.get(posts.size() - 1).json();
    }

    AppAdapter.Log load(String tag) throws Exception {
        AppAdapter.Log listener = new AppAdapter.Log();
        Tapdaq.getInstance().loadNativeAdvert(activity, CreativeType.SQUARE_MEDIUM, tag, listener);
        // Returns after the first event, success or failure alike, so callers check which one it
        // was.
        waitFor(() -> !listener.events.isEmpty());
        return listener;
    }

    /**
     * Depth-first search that visits a view before its children, so get(0) on the result is the
     * first match in layout order, starting from the view itself. It adds to the given list and
     * returns that same list.
     */
    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // The instanceof test in the loop condition ends the loop at once for a view that is not a
        // ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    static View content(Activity activity) {
        // android.R.id.content is the root of what the activity shows, so find searches the whole
        // screen from here.
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void nativeAdvertLoadsOnceItsImageIsCachedAndIsTakenWithItsMetadata() throws Exception {
        assertEquals(Collections.singletonList("didLoad"), load("default").events);
        // Readiness holds once the load has reported didLoad.
        assertTrue(Tapdaq.getInstance().isNativeAdvertReady(activity, CreativeType.SQUARE_MEDIUM, "default"));

        TMNativeAd ad = Tapdaq.getInstance().getNativeAdvert(activity, CreativeType.SQUARE_MEDIUM, "default", new AppAdapter.Log());
        assertEquals(Arrays.asList("Farm Days", "Example Studio", "Install", "4.5"),
                Arrays.asList(ad.getAppName(), ad.getDeveloperName(), ad.getCallToActionText(), ad.getAverageReview()));
        // getImage returns the cached bitmap, and its top-left pixel 0xff33aa55 matches the
        // advert's image.
        assertEquals(0xff33aa55, ad.getImage(activity).getPixel(0, 0));

        // "menu" accepts SQUARE_MEDIUM but its queue holds nothing, so the load fails.
        assertEquals(Collections.singletonList("didFailToLoad 0 No Ad Available"), load("menu").events);
    }

    @Test
    public void nativeDisplayAndClickReachTheListenerAndTheServerAndOpenTheStore() throws Exception {
        load("tray-position-2");
        AppAdapter.Log listener = new AppAdapter.Log();
        TMNativeAd ad = Tapdaq.getInstance().getNativeAdvert(activity, CreativeType.SQUARE_MEDIUM, "tray-position-2", listener);

        ad.triggerDisplay(activity);
        ad.triggerClick(activity);
        // Display and click each raise a listener event and a post, to /v3/stats/impression and
        // /v3/click; all three are awaited so the later reads don't race the posts.
        waitFor(() -> listener.events.size() == 2 && !standIn.server.received("/v3/click").isEmpty()
                && !standIn.server.received("/v3/stats/impression").isEmpty());

        assertEquals(Arrays.asList("didDisplay", "didClick"), listener.events);
        JsonObject impression = lastPost("/v3/stats/impression");
        // Fields are joined into one string so that a failure shows them all at once; 64 is the
        // width in the impression's ad_size.
        assertEquals("native tray-position-2 cr-square-1 64", impression.get("ad_format").getAsString() + " "
                + impression.get("placement_tag").getAsString() + " " + impression.get("creative_id").getAsString() + " "
                + impression.getAsJsonObject("ad_size").get("width").getAsInt());
        JsonObject advert = lastPost("/v3/click").getAsJsonObject("advert");
        assertEquals("tray-position-2 adv-3 sub-3", advert.get("placement_tag").getAsString() + " "
                + advert.get("advertiser_id").getAsString() + " " + advert.get("promotion_id").getAsString());
        // The click opens the store link, which the viewer registered in setUp can take.
        assertEquals("market://details?id=com.example.farm", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    TMNativeAd take(CreativeType type, String tag, AppAdapter.Log listener) {
        return Tapdaq.getInstance().getNativeAdvert(activity, type, tag, listener);
    }

    boolean ready(String tag) {
        return Tapdaq.getInstance().isNativeAdvertReady(activity, CreativeType.SQUARE_MEDIUM, tag);
    }

    @Test
    public void readinessPeeksAtTheQueueAndTakingPopsItRoundItsAdverts() throws Exception {
        assertFalse(ready("default"));
        // The sleep lets any request the readiness check might have sent reach the server before
        // asserting that none did.
        Thread.sleep(300);
        assertTrue("readiness checks record no ad request", standIn.server.received("/v3/stats/ad_request").isEmpty());
        load("default");
        // Repeated readiness checks only peek and leave the advert queued.
        assertTrue(ready("default") && ready("default"));
        // Taking pops Farm Days; the next advert, Space Race, isn't ready until another load
        // caches its image.
        assertEquals("Farm Days", take(CreativeType.SQUARE_MEDIUM, "default", null).getAppName());
        // the next advert's image is not cached yet
        assertFalse(ready("default"));

        load("default");
        assertEquals("Space Race", take(CreativeType.SQUARE_MEDIUM, "default", null).getAppName());
        // After Space Race the queue comes round to Farm Days again.
        assertEquals("Farm Days", take(CreativeType.SQUARE_MEDIUM, "default", null).getAppName());
    }

    @Test
    public void queuesAreKeyedByCreativeTypeAndTagWithDefaultForNone() throws Exception {
        // A null tag loads the "default" queue, and the empty tag on the next line takes from it
        // too.
        assertEquals(Collections.singletonList("didLoad"), load(null).events);
        assertEquals("Farm Days", take(CreativeType.SQUARE_MEDIUM, "", null).getAppName());
        // The "tray-position-1" queue has its own order, starting with Space Race.
        assertEquals("Space Race", take(CreativeType.SQUARE_MEDIUM, "tray-position-1", null).getAppName());
        assertNull(take(CreativeType.SQUARE_MEDIUM, "menu", null));

        AppAdapter.Log unsupported = new AppAdapter.Log();
        AppAdapter.Log interstitial = new AppAdapter.Log();
        assertNull(take(CreativeType.SQUARE_SMALL, "default", unsupported));
        // A creative type the tag doesn't take, or an interstitial type, gives null, and the
        // listener gets "No Ad Available".
        assertNull(take(CreativeType.INTERSTITIAL_PORTRAIT, "default", interstitial));
        assertEquals(Collections.singletonList("didFailToLoad 0 No Ad Available"), unsupported.events);
        assertEquals(Collections.singletonList("didFailToLoad 0 No Ad Available"), interstitial.events);
        assertFalse(Tapdaq.getInstance().isNativeAdvertReady(activity, CreativeType.INTERSTITIAL_PORTRAIT, "default"));

        Tapdaq.getInstance().showInterstitial(activity, null, new AppAdapter.Log());
        // A null tag reaches the interstitial screen as "default" in its "Tag" extra.
        assertEquals("default", shadowOf(activity).getNextStartedActivity().getStringExtra("Tag"));
    }

    Activity showInterstitial(AppAdapter.Log listener) throws Exception {
        Tapdaq.getInstance().showInterstitial(activity, "default", listener);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TMInterstitialActivity.class.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(TMInterstitialActivity.class, started).setup().get();
        // The screen shows its images after creation, so the test waits until two ImageViews
        // exist; the creative is the first one found.
        waitFor(() -> find(content(screen), ImageView.class, new ArrayList<>()).size() == 2);
        return screen;
    }

    @Test
    public void crossPromoInterstitialShowsTheCreativeAndReportsTapCloseAndBack() throws Exception {
        AppAdapter.Log tapped = new AppAdapter.Log();
        Activity screen = showInterstitial(tapped);
        ImageView creative = find(content(screen), ImageView.class, new ArrayList<>()).get(0);
        // The top-left pixel 0xff3366cc of the shown bitmap matches the advert's interstitial
        // image.
        assertEquals(0xff3366cc, ((BitmapDrawable) creative.getDrawable()).getBitmap().getPixel(0, 0));

        // One tap clicks through and closes the screen: the listener gets didDisplay, didClick and
        // didClose, the promo link starts from the screen, and the screen finishes.
        creative.performClick();
        waitFor(() -> tapped.events.contains("didClose") && !standIn.server.received("/v3/click").isEmpty());
        assertEquals(Arrays.asList("didDisplay", "didClick", "didClose"), tapped.events);
        assertEquals("https://puzzle.example/promo", shadowOf(screen).getNextStartedActivity().getDataString());
        // The click post names the creative type static_interstitial and the "default" tag.
        assertEquals("static_interstitial default", lastPost("/v3/click").getAsJsonObject("advert").get("creative_type").getAsString()
                + " " + lastPost("/v3/click").getAsJsonObject("advert").get("placement_tag").getAsString());
        assertTrue(screen.isFinishing());

        AppAdapter.Log closed = new AppAdapter.Log();
        Activity again = showInterstitial(closed);
        // Back closes the screen with no click, so only didDisplay and didClose arrive.
        again.onBackPressed();
        waitFor(() -> closed.events.contains("didClose"));
        assertEquals(Arrays.asList("didDisplay", "didClose"), closed.events);

        AppAdapter.Log none = new AppAdapter.Log();
        // No wait is needed, because the failure for "menu" reaches the listener before
        // showInterstitial returns.
        Tapdaq.getInstance().showInterstitial(activity, "menu", none);
        assertEquals(Collections.singletonList("didFailToLoad 0 No Network Available"), none.events);
    }

    @Test
    public void frequencyCountsTheDisplaysOfTheAdvertInThePromoStats() throws Exception {
        showInterstitial(new AppAdapter.Log());
        showInterstitial(new AppAdapter.Log());
        waitFor(() -> standIn.server.received("/v3/stats/impression").size() >= 2);

        // Two displays of the same advert: ad_request posts count the earlier displays (0, then
        // 1), impressions count this one as well (1, then 2).
        assertEquals(Arrays.asList(0, 1), frequencyCounts("/v3/stats/ad_request"));
        assertEquals(Arrays.asList(1, 2), frequencyCounts("/v3/stats/impression"));
    }

    /** The counts posted (a post Volley retried comes twice). */
    List<Integer> frequencyCounts(String path) {
        // The TreeSet drops duplicates and sorts ascending, so a retried post and the order of
        // arrival don't change the result.
        Set<Integer> counts = new TreeSet<>();
        for (StandInServer.Request request : standIn.server.received(path)) {
            counts.add(request.json().get("frequency_count").getAsInt());
        }
        return new ArrayList<>(counts);
    }

    /**
     * Records more-apps callbacks as strings in a synchronized list, which waitFor reads while
     * callbacks add to it.
     */
    static class MoreAppsLog extends TMMoreAppsListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void didLoad() {
            events.add("didLoad");
        }

        @Override
        public void didFailToLoad(TMAdError error) {
            events.add("didFailToLoad " + error.getErrorMessage());
        }

        @Override
        public void willDisplay() {
            events.add("willDisplay");
        }

        @Override
        public void didDisplay() {
            events.add("didDisplay");
        }

        @Override
        public void didClose() {
            events.add("didClose");
        }
    }

    @Test
    public void moreAppsLoadsShowsItsPlacementsInOrderAndCloses() throws Exception {
        MoreAppsLog listener = new MoreAppsLog();
        // The header text and colour set here are checked on the screen below.
        Tapdaq.getInstance().loadMoreApps(activity, new TMMoreAppsConfig().setHeaderText("Our Games").setHeaderColor(0xff112233), listener);
        waitFor(() -> !listener.events.isEmpty());
        Tapdaq.getInstance().showMoreApps(activity, listener);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(TMMoreAppsActivity.class, started).setup().get();

        // The first TextView in the tree is the header title, and its parent's background carries
        // the header colour.
        TextView title = find(content(screen), TextView.class, new ArrayList<>()).get(0);
        assertEquals("Our Games", title.getText().toString());
        assertEquals(0xff112233, ((android.graphics.drawable.ColorDrawable) ((View) title.getParent()).getBackground()).getColor());
        ListView list = find(content(screen), ListView.class, new ArrayList<>()).get(0);
        // Rows follow the placement number: row 0 comes from "tray-position-1", as its click post
        // shows, and that queue starts with Space Race.
        assertEquals(Arrays.asList("Space Race", "Farm Days"), Arrays.asList(
                ((TMNativeAd) list.getAdapter().getItem(0)).getAppName(), ((TMNativeAd) list.getAdapter().getItem(1)).getAppName()));

        View row = list.getAdapter().getView(0, null, list);
        // The second TextView in a row is its call-to-action button, labelled "Get" here.
        TextView button = find(row, TextView.class, new ArrayList<>()).get(1);
        assertEquals("Get", button.getText().toString());
        button.performClick();
        waitFor(() -> !standIn.server.received("/v3/click").isEmpty());
        assertEquals("tray-position-1", lastPost("/v3/click").getAsJsonObject("advert").get("placement_tag").getAsString());

        // Closing with the close button finishes the screen and ends the sequence with didClose.
        find(content(screen), CloseButton.class, new ArrayList<>()).get(0).performClick();
        waitFor(() -> listener.events.contains("didClose"));
        assertEquals(Arrays.asList("didLoad", "willDisplay", "didDisplay", "didClose"), listener.events);
        assertTrue(screen.isFinishing());
        // without a listener the screen still opens
        Tapdaq.getInstance().showMoreApps(activity, null);
        assertEquals(TMMoreAppsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreAppsWithoutAdsOrWithoutItsScreenFails() throws Exception {
        MoreAppsLog listener = new MoreAppsLog();
        // The "shelf-" prefix matches no declared placement, so the load fails at once with "No
        // Fill" and the show fails with "No Ad Available"; both arrive before the calls return,
        // hence no wait.
        Tapdaq.getInstance().loadMoreApps(activity, new TMMoreAppsConfig().setPlacementPrefix("shelf-"), listener);
        Tapdaq.getInstance().showMoreApps(activity, listener);
        assertEquals(Arrays.asList("didFailToLoad No Fill", "didFailToLoad No Ad Available"), listener.events);

        MoreAppsLog undeclared = new MoreAppsLog();
        Tapdaq.getInstance().loadMoreApps(activity, new TMMoreAppsConfig(), undeclared);
        waitFor(() -> !undeclared.events.isEmpty());
        // With the activity removed from the package manager, the show fails after a good load
        // with a message naming the manifest.
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, TMMoreAppsActivity.class));
        Tapdaq.getInstance().showMoreApps(activity, undeclared);
        assertEquals(Arrays.asList("didLoad", "didFailToLoad TMMoreAppsActivity missing from AndroidManifest.xml"), undeclared.events);
    }
}
