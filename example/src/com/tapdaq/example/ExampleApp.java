/*
 * Drives the example screens under Robolectric as a JUnit test and prints what they did. run first
 * registers a store app, starts InstalledApp and a StandInServer, and runs the 2.x screen and then
 * the 4.x mediation screen against that server. A second server, started with
 * stubs/data/ownads.json, serves the own-ads screen. After each phase the received requests are
 * printed, the SDK is terminated and the server is stopped, inside finally so this happens even
 * when a step throws. Phases move forward by polling: waitFor drains the main looper until a
 * callback flag, a request count or a started activity shows that the step is done.
 */
package com.tapdaq.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tapdaq.sdk.InstalledApp;
import com.tapdaq.sdk.TMInterstitialActivity;
import com.tapdaq.sdk.TMMoreAppsActivity;
import com.tapdaq.sdk.Tapdaq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example's start: runs ExampleActivity under Robolectric, as Android would, against the
 * stand-in server, and prints what happened. Run with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // Done before the SDK starts, so the very first click already finds an activity for its
        // link.
        installStore();
        InstalledApp.start(RuntimeEnvironment.getApplication());
        StandInServer server = StandInServer.start();
        try {
            twoX(server);
            mediation(server);
        } finally {
            printReceived(server);
            Tapdaq.tapdaq().onTerminate();
            server.stop();
        }
        server = StandInServer.start("stubs/data/ownads.json");
        try {
            ownAds(server);
        } finally {
            printReceived(server);
            Tapdaq.tapdaq().onTerminate();
            server.stop();
        }
    }

    /** The 2.x API: an interstitial shown and clicked, a native ad shown and clicked. */
    private static void twoX(StandInServer server) throws Exception {
        // windowFocusChanged(true) gives the activity window focus, as on a device. The wait then
        // needs both availability callbacks, or it gives up after waitFor's 20 seconds.
        final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup()
                .windowFocusChanged(true).get();
        waitFor(() -> activity.interstitialReady && activity.nativeReady);

        activity.onShowInterstitialClicked();
        idle();
        // The interstitial is read back as the latest dialog. The first child of the first child
        // of its content view is clicked as the creative, and the next started activity shows
        // which link that click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ExampleActivity.print("interstitial dialog shown: " + (dialog != null && dialog.isShowing()));
        if (dialog != null) {
            ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            layout.getChildAt(0).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            ExampleActivity.print("click opened: " + (started == null ? "nothing" : started.getData()));
        }

        activity.onShowNativeClicked();
        Intent started = shadowOf(activity).getNextStartedActivity();
        ExampleActivity.print("native click opened: " + (started == null ? "nothing" : started.getData()));
        // The phase ends once two click analytics requests have arrived, matching the two clicks
        // made above, one on the interstitial and one on the native ad.
        waitFor(() -> server.received("/analytics/click").size() >= 2);
    }

    /** The 4.x mediation with the app's own adapter. */
    private static void mediation(StandInServer server) throws Exception {
        final MediationExampleActivity mediation = Robolectric.buildActivity(MediationExampleActivity.class).setup().get();
        // The phase ends once at least three impressions have reached the server; the banner's
        // text is then found by walking the banner view.
        waitFor(() -> server.received("/v3/stats/impression").size() >= 3);
        ExampleActivity.print("banner shown: " + views(mediation.banner, TextView.class).get(0).getText());
    }

    /** The 4.x own ads: native, cross-promo interstitial, More Apps. */
    private static void ownAds(StandInServer server) throws Exception {
        final OwnAdsExampleActivity ownAds = Robolectric.buildActivity(OwnAdsExampleActivity.class).setup().get();
        // Waits for both a click request and an activity started by the SDK. Each started intent
        // is then opened in turn until none is left, because opening one can start another.
        waitFor(() -> !server.received("/v3/click").isEmpty() && shadowOf(ownAds).peekNextStartedActivity() != null);
        Intent next;
        while ((next = shadowOf(ownAds).getNextStartedActivity()) != null) {
            openScreen(next);
        }
        waitFor(() -> server.received("/v3/click").size() >= 2);
    }

    /** Opens a screen that the SDK started, as Android would, and uses it as a person would. */
    private static void openScreen(Intent intent) throws Exception {
        // An intent with no component is a link to an outside app, such as the store, and is only
        // printed.
        if (intent.getComponent() == null) {
            ExampleActivity.print("opened: " + intent.getDataString());
        } else if (intent.getComponent().getClassName().equals(TMInterstitialActivity.class.getName())) {
            // The interstitial screen counts as ready once it holds two image views. The first is
            // tapped as the creative, the screen must then finish, and whatever it started in
            // response is opened in turn.
            Activity screen = Robolectric.buildActivity(TMInterstitialActivity.class, intent).setup().get();
            waitFor(() -> views(screen.findViewById(android.R.id.content), ImageView.class).size() == 2);
            ExampleActivity.print("cross-promo interstitial shown; tapping its creative");
            views(screen.findViewById(android.R.id.content), ImageView.class).get(0).performClick();
            waitFor(screen::isFinishing);
            openScreen(shadowOf(screen).getNextStartedActivity());
        } else if (intent.getComponent().getClassName().equals(TMMoreAppsActivity.class.getName())) {
            Activity screen = Robolectric.buildActivity(TMMoreAppsActivity.class, intent).setup().get();
            // More Apps counts as ready once its list has rows; the row count is printed and back
            // is pressed to close the screen.
            waitFor(() -> views(screen.findViewById(android.R.id.content), ListView.class).get(0).getCount() > 0);
            ListView list = views(screen.findViewById(android.R.id.content), ListView.class).get(0);
            ExampleActivity.print("more apps shown with " + list.getCount() + " apps");
            screen.onBackPressed();
            idle();
        }
    }

    /**
     * Depth-first search: the view itself is checked first, then each child in order, so results
     * follow tree order. For example, a frame holding a TextView, searched for TextView, yields
     * that TextView at index 0.
     */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private static void printReceived(StandInServer server) {
        for (StandInServer.Request request : server.received("")) {
            // Image downloads are left out of the log; the query is appended only when it is not
            // empty.
            if (!request.path.startsWith("/img/")) {
                ExampleActivity.print("stand-in received: " + request.method + " " + request.path
                        + (request.query.isEmpty() ? "" : " " + request.query));
            }
        }
    }

    /** The device has a store app and a browser, so click links can be opened. */
    static void installStore() throws Exception {
        // A single activity of a store package declares VIEW with the default category for both
        // the market and https schemes, so store links and web links both resolve to it.
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    private static void idle() {
        // Runs the tasks now queued on the main looper, so work posted to the main thread takes
        // effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms for at most 20000 ms and drains the main looper between checks. It never
     * fails on timeout; it just returns, so later steps print whatever state was reached. The
     * final idle runs any work posted by the last step.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }
}
