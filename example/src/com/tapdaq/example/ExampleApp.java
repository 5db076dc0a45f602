package com.tapdaq.example;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;

import com.tapdaq.sdk.Tapdaq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
        StandInServer server = StandInServer.start();
        try {
            installStore();
            final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup()
                    .windowFocusChanged(true).get();
            waitFor(() -> activity.interstitialReady && activity.nativeReady);

            activity.onShowInterstitialClicked();
            idle();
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

            waitFor(() -> server.received("/analytics/click").size() >= 2);

            final MediationExampleActivity mediation = Robolectric.buildActivity(MediationExampleActivity.class).setup().get();
            waitFor(() -> server.received("/v3/stats/impression").size() >= 3);
            ExampleActivity.print("banner shown: " + ((android.widget.TextView) ((ViewGroup) ((ViewGroup)
                    mediation.banner.getChildAt(0))).getChildAt(0)).getText());

            for (StandInServer.Request request : server.received("")) {
                if (!request.path.startsWith("/img/")) {
                    ExampleActivity.print("stand-in received: " + request.method + " " + request.path
                            + (request.query.isEmpty() ? "" : " " + request.query));
                }
            }
        } finally {
            Tapdaq.tapdaq().onTerminate();
            server.stop();
        }
    }

    /** The device has a store app and a browser, so click links can be opened. */
    static void installStore() throws Exception {
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }
}
