/*
 * Drives the debug screen TMTestActivity under Robolectric the way an app's debug menu would.
 * setUp registers two Network adapters with the Tapdaq singleton, and most tests then call
 * initialise() before opening the screen through a real startActivity intent. Views are found by a
 * depth-first walk of the window, so every "nth" index counts in tree order. Taps are real touch
 * events sent to the window root rather than performClick calls. open() stores the
 * ActivityController in a shared field; log() and the rotation test read the current screen
 * through it, so open() must run before either of them.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.debug.TMDebugAdapater;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMInitListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static com.tapdaq.sdk.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The debug screens as an app's debug menu starts them, tapped as a user would, against the
 * stand-in's launch (stubs/data/debug.json: AdMob serves "default", Facebook "menu" and no rewarded video).
 */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    /**
     * Tests read standIn.server to check which requests the SDK sent, such as the /v3/click body
     * in the native test.
     */
    @Rule
    public StandInRule standIn = new StandInRule("stubs/data/debug.json");

    /**
     * The plain Activity acting as the app; Tapdaq is configured and initialised from it, and
     * open() starts every debug screen from it.
     */
    Activity app;
    AppAdapter admob;
    AppAdapter facebook;
    /**
     * Set only by open(); after a configuration change it returns the recreated TMTestActivity,
     * which is why log() goes through it instead of through a stored screen.
     */
    ActivityController<TMTestActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = Robolectric.buildActivity(Activity.class).setup().get();
        InstalledApp.start(app);
        admob = new Network(app, "AdMob", 0);
        facebook = new Network(app, "Facebook", 1);
        // Only two creative types are declared, and the native test expects exactly one type row,
        // SQUARE_MEDIUM, from this.
        Tapdaq.getInstance().initializeWithConfiguration(app).withCreativeTypesSupport(CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.SQUARE_MEDIUM);
        // Both adapters are registered before any test calls initialise(), so the launch can hand
        // them their keys; admob is later seen initialising with "init pub-app-1" and facebook
        // with "init pub-app-2".
        Tapdaq.getInstance().getMediationService().registerAdapter(app, admob);
        Tapdaq.getInstance().getMediationService().registerAdapter(app, facebook);
    }

    /** AppAdapter, initialised once the launch gave it keys. */
    static class Network extends AppAdapter {
        Network(Activity activity, String name, int id) {
            super(activity, name, id);
        }

        @Override
        public boolean isInitialised(Context context) {
            // Any recorded call counts here, not only an init entry, so the first call AppAdapter
            // records flips the network row to Initialised.
            return !calls.isEmpty();
        }

        /** Where set, an interstitial load waits here until the test lets the network answer it. */
        boolean hold;
        /**
         * Only the latest held load is kept; aLoadAnsweredOnTheNetworksOwnThread runs it on a
         * Thread of its own so the answer arrives off the main thread.
         */
        Runnable held;

        @Override
        public void loadInterstitial(Activity activity, String placement, TMAdListenerBase listener) {
            if (hold) {
                // The lambda captures activity, placement and listener, so running held later
                // performs exactly the load that was asked for, with the same listener.
                held = () -> super.loadInterstitial(activity, placement, listener);
            } else {
                super.loadInterstitial(activity, placement, listener);
            }
        }
    }

    void initialise() throws Exception {
        initialise(app);
    }

    /** Initialises Tapdaq from the app's Activity and waits for the launch's networks. */
    static void initialise(Activity app) throws Exception {
        // The list only records which callback fired. The assert below needs exactly one
        // didInitialise, so a failure, or a second callback arriving before the check, fails the
        // test.
        List<String> init = new ArrayList<>();
        Tapdaq.getInstance().initialize(app, "demo-app", "demo-key", new TMInitListener() {
            @Override
            public void didInitialise() {
                init.add("done");
            }

            @Override
            public void didFailToInitialise(TMAdError error) {
                init.add("failed");
            }
        });
        waitFor(() -> !init.isEmpty());
        assertEquals(Arrays.asList("done"), init);
    }

    TMTestActivity open() {
        app.startActivity(new Intent(app, TMTestActivity.class));
        // getNextStartedActivity consumes the intent that startActivity just recorded, so the
        // screen is built from that intent with its extras; each open() therefore needs its own
        // startActivity.
        controller = Robolectric.buildActivity(TMTestActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return controller.get();
    }

    /**
     * The parent is added before its children, and a matching ViewGroup still has its children
     * searched. For example, a Spinner is returned, and so is any TextView inside it.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Collects text from every TextView subclass, Buttons included, in tree order; row() and the
     * assertions on rows rely on that order.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : find(view, TextView.class)) {
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /**
     * Matches the exact displayed text, and nth picks among equal labels in tree order. In the
     * mediate panel, "Load" 0, 1 and 2 are the three load rows; asking for more than exist throws
     * IndexOutOfBoundsException.
     */
    static Button button(Activity screen, String text, int nth) {
        List<Button> found = new ArrayList<>();
        for (Button button : find(screen.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(text)) {
                found.add(button);
            }
        }
        return found.get(nth);
    }

    /** A finger's tap at the view's centre, as the window dispatches it. */
    static void tap(View view) throws Exception {
        // Calls the rule's wait with a condition that is already met before and after the gesture,
        // so each tap gets the same wait step as any other waitFor call.
        waitFor(() -> true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre in window coordinates. For example, a view at (100, 40) that is 200 wide and 60
        // high is tapped at (200, 70).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        // Sending the events to the root makes them go through the window's hit testing, so a view
        // that is GONE or covered doesn't receive the tap as it would with performClick. DOWN and
        // UP share one down time and are 10 ms apart, which reads as a tap rather than a long
        // press.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }

    ListView list(Activity screen, int nth) {
        // As the tests use them, ListView 0 is the network list, 1 the log and 2 the native types
        // list.
        return find(screen.getWindow().getDecorView(), ListView.class).get(nth);
    }

    Spinner spinner(Activity screen, int nth) {
        return find(screen.getWindow().getDecorView(), Spinner.class).get(nth);
    }

    /** The visible row that shows the text. */
    static View row(ListView list, String text) {
        // Only rows that are laid out are children of the ListView, so a row scrolled out of view
        // isn't found; callers scroll with setSelection first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not shown");
    }

    /** The log lines, newest first. */
    List<String> log() {
        // Reads the log ListView of whatever screen the controller currently holds.
        return ((TMDebugAdapater) list(controller.get(), 1).getAdapter()).getItems();
    }

    /** Opens the spinner with a tap and picks the value in its drop-down. */
    static void choose(Spinner spinner, String value) throws Exception {
        tap(spinner);
        // The latest ListPopupWindow is the drop-down that this tap opened. Every position whose
        // item equals value is clicked, and the assert below fails when none matched.
        ListPopupWindow dropDown = ShadowListPopupWindow.getLatestListPopupWindow();
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(value)) {
                dropDown.performItemClick(i);
            }
        }
        waitFor(() -> true);
        assertEquals(value, spinner.getSelectedItem());
    }

    @Test
    public void networkListShowsEveryAdapterAndAPlaceholderForEachFreeIdAndRefreshRedrawsIt() throws Exception {
        TMTestActivity screen = open();
        ListView services = list(screen, 0);
        List<String> rows = new ArrayList<>();
        // Rows are built through the adapter's getView for every position rather than read from
        // children, so rows below the visible area are counted too.
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            rows.add(String.join(" ", texts(services.getAdapter().getView(i, null, services))));
        }
        // Compared as sets, so the order of the rows isn't checked.
        assertEquals(new HashSet<>(Arrays.asList("AdMob Not Initialised", "Facebook Not Initialised", "Chartboost Not Initialised",
                "AdColony Not Initialised", "AppLovin Not Initialised", "UnityAds Not Initialised", "Vungle Not Initialised")), new HashSet<>(rows));

        initialise();
        // Initialising does not redraw the list by itself; the row keeps its old status until
        // Refresh is chosen.
        assertTrue(texts(row(services, "AdMob")).contains("Not Initialised"));
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.getItem(0);
        assertEquals("Refresh", refresh.getTitle().toString());
        screen.onOptionsItemSelected(refresh);
        waitFor(() -> true);
        // After Refresh the row reads Initialised, because Network.isInitialised now sees the
        // recorded init call.
        assertEquals(Arrays.asList("AdMob", "Initialised"), texts(row(services, "AdMob")));
        // Refresh redraws the rows but doesn't add any: there are still seven.
        assertEquals(7, services.getAdapter().getCount());
    }

    @Test
    public void mediatePanelLoadsAndShowsThroughTapdaqWithTheChosenPlacementsAndLogsEveryCallback() throws Exception {
        initialise();
        TMTestActivity screen = open();
        tap(button(screen, "Mediate", 0));
        assertEquals("All", screen.getTitle().toString());
        // Spinners 1 to 3 choose the placements for the interstitial, video and rewarded rows. The
        // calls below show the first two going to facebook as "load 1" and "load 2", and "default"
        // going to admob as "load 3".
        choose(spinner(screen, 1), "menu");
        choose(spinner(screen, 2), "menu");
        choose(spinner(screen, 3), "default");

        for (int i = 0; i < 3; i++) {
            tap(button(screen, "Load", i));
        }
        // Each of the three loads logs exactly one didLoad line.
        waitFor(() -> log().size() == 3);
        tap(button(screen, "Show Interstitial", 0));
        tap(button(screen, "Show Video Interstitial", 0));
        tap(button(screen, "Show Rewarded", 0));
        // Each show adds its label plus four callbacks, so 3 + 3 * 5 = 18 lines.
        waitFor(() -> log().size() == 3 + 3 * 5);

        // facebook shows twice, once for the interstitial and once for the video, while admob
        // shows only the rewarded one.
        assertEquals(Arrays.asList("init pub-app-2", "load 1", "load 2", "show", "show"), facebook.calls);
        assertEquals(Arrays.asList("init pub-app-1", "load 3", "show"), admob.calls);
        List<String> log = new ArrayList<>(log());
        // The log is newest first, so it is reversed to compare in order of arrival.
        Collections.reverse(log);
        assertEquals(Arrays.asList("didLoad", "didLoad", "didLoad",
                "Show Interstitial", "willDisplay", "didDisplay", "didClick", "didClose",
                "Show Video Interstitial", "willDisplay", "didDisplay", "didComplete", "didClose",
                "Show Reward Interstitial", "willDisplay", "didDisplay", "didVerify. Location:  - Value: 5.0 coins", "didClose"), log);
    }

    @Test
    public void networkRowOpensItsPanelWhoseControlsLoadWithoutRetryAndShowTheChosenBanner() throws Exception {
        initialise();
        TMTestActivity screen = open();
        ListView services = list(screen, 0);
        // The last row starts below the visible area. Scrolling to position 6 lays it out, and the
        // first assert confirms the list really moved.
        services.setSelection(6);
        waitFor(() -> true);
        assertTrue(services.getFirstVisiblePosition() > 0);
        tap(row(services, "Vungle"));
        assertEquals("Vungle", screen.getTitle().toString());
        // This network's panel hides its Load control.
        assertEquals(View.GONE, button(screen, "Load", 0).getVisibility());
        screen.onBackPressed();
        // Scrolls back up so the first rows are laid out again before the facebook row is looked
        // up.
        services.setSelection(0);
        waitFor(() -> true);

        tap(row(services, "Facebook"));
        assertEquals("Facebook", screen.getTitle().toString());
        List<Integer> shown = new ArrayList<>();
        for (View control : Arrays.asList(button(screen, "Load", 0), button(screen, "Show Video Interstitial", 0),
                button(screen, "Show Rewarded", 0), button(screen, "Banner", 0))) {
            shown.add(control.getVisibility());
        }
        // The rewarded control is the only one hidden for this adapter.
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE), shown);
        facebook.fail = true;
        tap(button(screen, "Load", 0));
        waitFor(() -> log().size() == 2);
        // Newest first. A failed load leaves just these two lines, and admob's calls show only its
        // init, so the panel didn't retry the load through another network.
        assertEquals(Arrays.asList("didFailToLoad. Errorcode: 7 Message: no fill", "Load Interstitial with: Facebook"), log());
        assertEquals(Collections.singletonList("init pub-app-1"), admob.calls);

        choose(spinner(screen, 0), TMBannerAdSizes.MEDIUM_RECT.name);
        tap(button(screen, "Banner", 0));
        TMBannerAdView banner = find(screen.getWindow().getDecorView(), TMBannerAdView.class).get(0);
        // The banner view gains one child once the network answers with the Medium Rect size.
        waitFor(() -> banner.getChildCount() == 1);
        assertTrue(facebook.calls.contains("banner Medium Rect"));
        tap(button(screen, "Clear", 0));
        // Clear removes that child, and the adapter records a destroy call.
        waitFor(() -> banner.getChildCount() == 0);
        assertTrue(facebook.calls.contains("destroy"));
    }

    @Test
    public void nativeTypeLoadsOnATapAndOnTheNextOpensTheAdvertScreenWhoseButtonClicks() throws Exception {
        initialise();
        TMTestActivity screen = open();
        tap(button(screen, "Native", 0));
        ListView types = list(screen, 2);
        // One row per declared creative type, followed by the placement's status line.
        assertEquals(Arrays.asList("SQUARE_MEDIUM", "default: Not loaded"), texts(types));

        // The first tap on the type loads it; once it shows Ready, the next tap opens the advert
        // screen instead.
        tap(button(screen, "SQUARE_MEDIUM", 0));
        waitFor(() -> texts(types).contains("default: Ready"));
        tap(button(screen, "SQUARE_MEDIUM", 0));
        Intent started = shadowOf(screen).getNextStartedActivity();
        Activity advert = Robolectric.buildActivity(TMTestNativeActivity.class, started).setup().get();
        View content = advert.getWindow().getDecorView();
        List<ImageView> images = find(content, ImageView.class);
        // The second image arrives later than the first, so the test waits for it before reading
        // any pixels.
        waitFor(() -> images.get(1).getDrawable() != null);
        // Each ImageView must hold its own bitmap; the top-left pixels of the two images differ.
        assertEquals(0xff33aa55, ((BitmapDrawable) images.get(0).getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(0xffaa3355, ((BitmapDrawable) images.get(1).getDrawable()).getBitmap().getPixel(0, 0));
        assertTrue(texts(content).containsAll(Arrays.asList("Name: Farm Days", "Developer: Example Studio",
                "Description: Grow your own farm", "Install")));

        tap(button(advert, "Install", 0));
        // Waits for both the click callback and the click request to reach the server, which may
        // happen in either order.
        waitFor(() -> log().contains("didClick") && !standIn.server.received("/v3/click").isEmpty());
        assertEquals(Arrays.asList("didClick", "didDisplay", "didLoad"), log());
        // The click body carries the creative id of the shown advert under advert.creative_id.
        assertEquals("cr-square-1", standIn.server.received("/v3/click").get(0).json().getAsJsonObject("advert").get("creative_id").getAsString());
    }

    @Test
    public void aLoadAnsweredOnTheNetworksOwnThreadUpdatesTheShownNativeList() throws Exception {
        initialise();
        TMTestActivity screen = open();
        tap(row(list(screen, 0), "Facebook"));
        ((Network) facebook).hold = true;
        tap(button(screen, "Load", 0));
        // Back leaves the network panel, and "Native" then puts the native list on screen while
        // the load is still unanswered.
        screen.onBackPressed();
        tap(button(screen, "Native", 0));

        List<Throwable> thrown = new ArrayList<>();
        Thread network = new Thread(((Network) facebook).held);
        // Any exception the answer raises on that thread is collected instead of being lost with
        // the thread, and the list must stay empty.
        network.setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        network.start();
        network.join();
        assertEquals(Collections.emptyList(), thrown);
        waitFor(() -> log().size() == 2);
        assertEquals(Arrays.asList("didLoad", "Load Interstitial with: Facebook"), log());
    }

    @Test
    public void backLeavesAPanelBeforeTheScreenAndThePanelAndLogSurviveARotation() throws Exception {
        initialise();
        TMTestActivity screen = open();
        tap(button(screen, "Native", 0));
        screen.onBackPressed();
        // After back, the native panel holding ListView 2 is GONE.
        assertEquals(View.GONE, ((View) list(screen, 2).getParent()).getVisibility());
        tap(row(list(screen, 0), "Facebook"));
        tap(button(screen, "Load", 0));
        waitFor(() -> log().size() == 2);
        List<String> log = log();

        // A landscape qualifier plus configurationChange recreates the Activity, so the screen
        // must be fetched again from the controller.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        screen = controller.get();
        assertEquals("Facebook", screen.getTitle().toString());
        assertEquals(View.VISIBLE, button(screen, "Show Interstitial", 0).getVisibility());
        // The log lines from before the rotation survive into the new instance.
        assertEquals(log, log());

        screen.onBackPressed();
        assertEquals("Debug View", screen.getTitle().toString());
        assertEquals(View.VISIBLE, list(screen, 0).getVisibility());
        // The first back only closes the panel; the second one finishes the screen.
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
