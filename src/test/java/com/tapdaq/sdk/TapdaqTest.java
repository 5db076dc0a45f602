package com.tapdaq.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.ads.nativead.NativeAd;
import com.tapdaq.sdk.ads.nativead.NativeAspectRatio;
import com.tapdaq.sdk.ads.nativead.NativeSize;
import com.tapdaq.sdk.storage.Storage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.tapdaq.sdk.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 2.x API of Tapdaq against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class TapdaqTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private Activity activity;

    @Before
    public void setUp() {
        // The activity is set up and given window focus before any interstitial is displayed on
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        // The store's filter matches ACTION_VIEW in the default category for the market and https
        // schemes, the two kinds of click URL asserted below.
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    private TapdaqConfig config() {
        // Registers a "menu" placement that takes both interstitial orientations and the medium
        // square native type.
        return Tapdaq.tapdaq().initializeWithConfiguration(app)
                .withPlacementTagSupport(TapdaqPlacement.createPlacement(Arrays.asList(CreativeType.INTERSTITIAL_PORTRAIT,
                        CreativeType.INTERSTITIAL_LANDSCAPE, CreativeType.SQUARE_MEDIUM), "menu"));
    }

    private void initialiseAndWait(TapdaqConfig config) throws Exception {
        // The recorder and the config are passed in, so availability callbacks arrive for every
        // queue the config sets up.
        Tapdaq.tapdaq().initialize(app, "demo-app", "demo-key", recorder, config);
        // one callback for each queue cached: the type's queue and one per placement tag
        waitFor(() -> count("portrait") >= 3 && count("landscape") >= 2 && count("native SQUARE_MEDIUM") >= 2
                && !standIn.server.received("/bootup").isEmpty());
    }

    private long count(String event) {
        // Counts exact matches only, so "native SQUARE_MEDIUM" does not count "native
        // SQUARE_SMALL".
        return recorder.events.stream().filter(event::equals).count();
    }

    private Dialog shownDialog() {
        // Fails the test unless the latest dialog Robolectric recorded is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static ViewGroup layoutOf(Dialog dialog) {
        // The interstitial's layout is the first child of the content view: index 0 is the
        // creative image and index 1 the close button, as the click tests use them.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void initializeFetchesQueuesCachesImagesAndPostsBootup() throws Exception {
        Tapdaq.tapdaq().initialize(app, "demo-app", "demo-key", recorder);
        waitFor(() -> recorder.events.contains("portrait") && !standIn.server.received("/bootup").isEmpty());
        // The queue request carries a fixed Basic authorization header for these credentials.
        assertEquals("Basic ZGVtby1hcHA6ZGVtby1rZXk=", standIn.server.received("/queueids").get(0).headers.get("authorization"));
        assertEquals("android", standIn.server.received("/bootup").get(0).json().getAsJsonObject("deviceUser")
                .getAsJsonObject("device").get("operatingSystem").getAsString());
        assertTrue(Tapdaq.tapdaq().IsInitialised(app));
    }

    @Test
    public void emptyCredentialsLeaveTheSdkUninitialised() throws Exception {
        // An empty app id, then a null key: neither call initialises the SDK.
        Tapdaq.tapdaq().initialize(app, "", "demo-key");
        Tapdaq.tapdaq().initialize(app, "demo-app", null, recorder);
        assertFalse(Tapdaq.tapdaq().IsInitialised(app));
        // Gives any stray request time to reach the server before the check.
        Thread.sleep(200);
        assertTrue(standIn.server.received("").isEmpty());
    }

    @Test
    public void isInitialisedReinitialisesFromStoredCredentialsAfterTerminateAndOnlyTheFirstBootupIsFirst() throws Exception {
        Tapdaq.tapdaq().initialize(app, "demo-app", "demo-key");
        waitFor(() -> !standIn.server.received("/bootup").isEmpty());
        // After terminate, IsInitialised first reports false. It then starts again from the stored
        // credentials, which produces the second bootup.
        Tapdaq.tapdaq().onTerminate();

        assertFalse(Tapdaq.tapdaq().IsInitialised(app));
        waitFor(() -> standIn.server.received("/bootup").size() == 2);
        assertTrue(Tapdaq.tapdaq().IsInitialised(app));
        // Only the first bootup is flagged firstBootup; the one from the stored credentials is
        // not.
        assertTrue(standIn.server.received("/bootup").get(0).json().get("firstBootup").getAsBoolean());
        assertFalse(standIn.server.received("/bootup").get(1).json().get("firstBootup").getAsBoolean());
    }

    @Test
    public void configurationRegistersPlacementsAndTestAdvertsUseTheTestServer() throws Exception {
        TapdaqConfig config = config().withTestAdvertsEnabled(true).withMaxNumberOfCachedAdverts(2);
        // "MENU" is refused because a "menu" placement is already registered; "feed" is new.
        assertFalse(config.registerPlacement(TapdaqPlacement.createPlacement(Arrays.asList(CreativeType.SQUARE_SMALL), "MENU")));
        assertTrue(config.registerPlacement(TapdaqPlacement.createPlacement(Arrays.asList(CreativeType.SQUARE_SMALL), "feed")));
        // Three placements: menu, feed, and one more that the config holds.
        assertEquals(3, config.getRegisteredPlacements().size());

        Tapdaq.tapdaq().initialize(app, "demo-app", "demo-key", recorder, config);
        waitFor(() -> !standIn.server.received("/bootup").isEmpty());
        // With test adverts enabled, the queue request goes to the test host.
        assertEquals("test-ads.adsdk.example", standIn.server.received("/queueids").get(0).host);
        String asked = standIn.server.received("/queueids").get(0).query.get("creativeTypesWithTags");
        // The query is the assertion message, so a failure shows what was asked.
        assertTrue(asked, asked.contains("SQUARE_SMALL:feed") && asked.contains(":menu;default"));
    }

    @Test
    public void displayInterstitialShowsTheCreativeAndAClickOpensTheStore() throws Exception {
        initialiseAndWait(config());
        Tapdaq.tapdaq().displayInterstitial(activity);
        Dialog dialog = shownDialog();
        // The creative's image has already loaded when the dialog shows.
        assertNotNull(((ImageView) layoutOf(dialog).getChildAt(0)).getDrawable());
        assertEquals(Arrays.asList("willDisplay", "didDisplay"), recorder.events.subList(recorder.events.size() - 2, recorder.events.size()));
        waitFor(() -> standIn.server.received("/impression").size() == 1);
        // The impression names the first portrait creative.
        assertEquals("cr-portrait-1", standIn.server.received("/impression").get(0).json().get("creativeId").getAsString());

        layoutOf(dialog).getChildAt(0).performClick();
        // The click both closes the dialog and opens the store, and didClick is recorded after
        // didClose.
        assertFalse(dialog.isShowing());
        assertTrue(recorder.events.indexOf("didClick") > recorder.events.indexOf("didClose"));
        // The click-through is a market URL, which the store installed in setUp handles.
        assertEquals("market://details?id=com.example.puzzle", shadowOf(activity).getNextStartedActivity().getDataString());
        waitFor(() -> standIn.server.received("/click").size() == 1);
        assertNotNull(standIn.server.received("/click").get(0).json().get("clickId"));
    }

    @Test
    public void closeButtonAndBackCloseTheInterstitial() throws Exception {
        initialiseAndWait(config());
        Tapdaq.tapdaq().displayInterstitialForPlacementTag(activity, recorder, "menu");
        // Index 1 is the close button; the menu placement's display is closed through it.
        layoutOf(shownDialog()).getChildAt(1).performClick();
        assertEquals("didClose", recorder.events.get(recorder.events.size() - 1));

        Tapdaq.tapdaq().displayOverridePortraitInterstitial(activity);
        // Back also closes the dialog, giving a second didClose.
        shownDialog().onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, count("didClose"));
    }

    @Test
    public void noAdForThePlacementOrNoInitialisationFailsToDisplay() throws Exception {
        // Before initialise, display fails at once with didFail.
        Tapdaq.tapdaq().displayOverridePortraitInterstitial(activity, recorder);
        assertEquals(Arrays.asList("didFail"), recorder.events);
        initialiseAndWait(config());
        // "nowhere" is not a registered placement, so nothing is displayed.
        Tapdaq.tapdaq().displayInterstitial(activity, "nowhere");
        assertEquals("didFail", recorder.events.get(recorder.events.size() - 1));
        // the app's context is no Activity, so no dialog is shown and no impression is sent
        Tapdaq.tapdaq().displayInterstitial(app);
        assertEquals("didFail", recorder.events.get(recorder.events.size() - 1));
        Thread.sleep(200);
        // The sleep gives any impression post time to arrive before asserting that none did.
        assertTrue(standIn.server.received("/impression").isEmpty());
    }

    @Test
    public void frequencyCapsStopAnAdPastItsCap() throws Exception {
        initialiseAndWait(config().withFrequencyCapping(1, 1));
        // the landscape advert carries its own cap of one display a day
        Tapdaq.tapdaq().displayOverrideLandscapeInterstitial(activity, recorder);
        Tapdaq.tapdaq().displayOverrideLandscapeInterstitial(activity);
        // the portrait advert is capped by the config
        Tapdaq.tapdaq().displayOverridePortraitInterstitial(activity);
        Tapdaq.tapdaq().displayOverridePortraitInterstitial(activity);
        // Only events starting with "did" are kept, dropping willDisplay and availability events.
        // Traced: the first landscape display is shown and the second fails, then the same for
        // portrait.
        assertEquals(Arrays.asList("didDisplay", "didFail", "didDisplay", "didFail"),
                recorder.events.stream().filter(e -> e.startsWith("did")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void fetchNativeAdGivesTheAdvertAndReportsDisplayAndClick() throws Exception {
        initialiseAndWait(config());
        // An interstitial type gives no native ad, and no small square advert is held, so both
        // calls return null.
        assertNull(Tapdaq.tapdaq().fetchNativeAd(activity, CreativeType.INTERSTITIAL_PORTRAIT, recorder, null));
        assertNull(Tapdaq.tapdaq().fetchNativeAd(activity, NativeAspectRatio.SQUARE, NativeSize.SMALL, recorder));
        NativeAd ad = Tapdaq.tapdaq().fetchNativeAd(activity, NativeAspectRatio.SQUARE, NativeSize.MEDIUM, recorder);
        assertEquals("Farm Days", ad.getAppName());
        assertEquals("Install", ad.getButtonText());
        // The ad's image is already decoded, 64 pixels wide.
        assertEquals(64, ad.getImage().getWidth());
        assertNotNull(ad.getIconImage());

        ad.triggerDisplay(activity);
        ad.triggerClick(activity);
        // The native click opens the advert's https URL, which the store's filter matches.
        assertEquals("https://farm.example/promo", shadowOf(activity).getNextStartedActivity().getDataString());
        waitFor(() -> standIn.server.received("/impression").size() == 1 && standIn.server.received("/click").size() == 1);
        assertEquals("cr-square-1", standIn.server.received("/click").get(0).json().get("creativeId").getAsString());
    }

    @Test
    public void refusedImpressionsAreKeptAndResent() throws Exception {
        initialiseAndWait(config());
        // The server now refuses analytics with a 500.
        standIn.server.analyticsStatus = 500;
        Tapdaq.tapdaq().displayOverridePortraitInterstitial(activity, recorder);
        waitFor(() -> standIn.server.received("/impression").size() == 1);
        Thread.sleep(200);
        // The refused impression is kept in Storage under unsentImpressionData, listed by its
        // creative id.
        assertTrue(new Storage(app).getString("unsentImpressionData").contains("cr-portrait-1"));

        standIn.server.analyticsStatus = 200;
        // the retry, ten seconds later, is accepted
        waitFor(() -> new Storage(app).getString("unsentImpressionData").isEmpty(), 30000);
        // Exactly two impression posts reached the server: the refused one and the accepted retry.
        assertEquals(2, standIn.server.received("/impression").size());
    }

    @Test
    public void unsentEventsStoredByAnEarlierRunAreSent() throws Exception {
        // Seeds a click that an earlier run left unsent, in Storage's semicolon-joined form.
        new Storage(app).putString("unsentClickData", "adv-9;tgt-9;null;cr-old;SQUARE_SMALL");
        initialiseAndWait(config());
        Tapdaq.tapdaq().displayOverridePortraitInterstitial(activity);
        layoutOf(shownDialog()).getChildAt(0).performClick();
        waitFor(() -> standIn.server.received("/click").size() == 2);
        // The stored click is posted before the new one, so it is first in the received list.
        assertEquals("cr-old", standIn.server.received("/click").get(0).json().get("creativeId").getAsString());
    }

    @Test
    public void pauseStoresTheLastActiveTime() {
        Tapdaq.tapdaq().onPauseActivity(activity);
        long stored = new Storage(activity).getLong(TKEYS.LAST_ACTIVE);
        // The stored time must be within five seconds of now.
        assertTrue(Math.abs(System.currentTimeMillis() - stored) < 5000);
        Tapdaq.tapdaq().onResumeActivity(activity);
    }

    @Test
    public void creativeTypeNamesRoundTripWithTheServersForms() {
        // toEnum takes the server's landscape form with its _FAT suffix, and also the enum's own
        // name.
        assertEquals(CreativeType.INTERSTITIAL_LANDSCAPE, CreativeType.toEnum("INTERSTITIAL_LANDSCAPE_FAT"));
        assertEquals(CreativeType.SQUARE_SMALL, CreativeType.toEnum(CreativeType.SQUARE_SMALL.toString()));
        assertEquals(CreativeType.NEWSFEED_WIDE_LARGE, CreativeType.get(NativeAspectRatio.NEWSFEED_WIDE, NativeSize.LARGE));
        assertEquals(NativeAspectRatio.STRIP_TALL, CreativeType.STRIP_TALL_SMALL.getAspectRatio());
        assertEquals("SQUARE_SMALL", CreativeType.SQUARE_SMALL.toStringForJSON(app));
        // The portrait form gets a SLIM or FAT suffix; the test accepts either one.
        assertTrue(CreativeType.INTERSTITIAL_PORTRAIT.toStringForJSON(app).matches("INTERSTITIAL_PORTRAIT_(SLIM|FAT)"));
    }
}
