package com.tapdaq.sdk.adnetworks.applovin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tapdaq.sdk.AppAdapter;
import com.tapdaq.sdk.InstalledApp;
import com.tapdaq.sdk.StandInRule;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.layout.CloseButton;
import com.tapdaq.sdk.listeners.TMInitListener;
import com.tapdaq.sdk.storage.Storage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.AppLovinStandIn;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The AppLovin network's jobs through Tapdaq, against the stand-in's launch naming AppLovin. */
@RunWith(RobolectricTestRunner.class)
public class AppLovinTest {

    @Rule
    public StandInRule standIn = new StandInRule("stubs/data/applovin.json");

    private Activity activity;
    /**
     * Filled again by each initialise, so it holds only the latest start's events.
     */
    private final List<String> init = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both videos are five seconds long, so idling six seconds later runs a video past its
        // end.
        for (String video : new String[]{"https://vid.applovin.com/media/v1001.mp4", "https://vid.applovin.com/media/v1003.mp4"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        initialise();
    }

    private void initialise() throws Exception {
        init.clear();
        init.addAll(StandInRule.initialise(activity, "demo-key"));
    }

    @Test
    public void launchNamingAppLovinRegistersTheDeviceAndInitialises() throws Exception {
        assertEquals(Collections.singletonList("didInitialise"), init);
        StandInServer.Request device = standIn.server.received("/device").get(0);
        assertEquals("al-sdk-key", device.query.get("api_key"));
        // The token from the device answer is saved under AL_DEVICE_TOKEN for later starts.
        assertEquals("al-token-1", new Storage(activity).getString("AL_DEVICE_TOKEN"));
        StandInServer.Request landing = standIn.server.received("/pix").get(0);
        assertEquals("landing", landing.query.get("event"));
        assertEquals("al-sdk-key", landing.query.get("sdk_key"));
    }

    @Test
    public void nextStartSendsTheStoredDeviceTokenInPlaceOfTheKey() throws Exception {
        // Ends the running SDK and starts the app again with storage kept, so the second start can
        // use the saved token.
        Tapdaq.tapdaq().onTerminate();
        InstalledApp.start(RuntimeEnvironment.getApplication());
        initialise();

        assertEquals(Collections.singletonList("didInitialise"), init);
        StandInServer.Request again = standIn.server.received("/device").get(1);
        assertEquals("al-token-1", again.query.get("device_token"));
        // The second device request, at index 1, sends the token and no api_key.
        assertFalse(again.query.containsKey("api_key"));
    }

    @Test
    public void loadVideoAndRewardedGetAnAdEachAndNoFillFails() throws Exception {
        AppAdapter.Log video = new AppAdapter.Log();
        AppAdapter.Log rewarded = new AppAdapter.Log();
        Tapdaq.getInstance().loadVideo(activity, "default", video);
        Tapdaq.getInstance().loadRewardedVideo(activity, "default", rewarded);
        // Each listener hears exactly one event, so a total of two means both loads finished.
        StandInRule.waitFor(() -> video.events.size() + rewarded.events.size() == 2);
        assertEquals(Collections.singletonList("didLoad"), video.events);
        assertEquals(Collections.singletonList("didLoad"), rewarded.events);
        List<StandInServer.Request> ads = standIn.server.received("/2.0/ad");
        // The two loads run at once, so either may reach the server first
        assertEquals(new HashSet<>(Arrays.asList("REGULAR", "VIDEOA")),
                new HashSet<>(Arrays.asList(ads.get(0).query.get("require"), ads.get(1).query.get("require"))));
        assertEquals("al-app-1", ads.get(0).query.get("vz"));
        // The request names the app in vz and carries wvvc.
        assertTrue(ads.get(0).query.containsKey("wvvc"));

        // From here a REGULAR request gets no ad, so the next plain video load fails with No Fill.
        AppLovinStandIn.serve("REGULAR", null);
        AppAdapter.Log none = new AppAdapter.Log();
        none.setAutoRetry(false);
        Tapdaq.getInstance().loadVideo(activity, "default", none);
        StandInRule.waitFor(() -> !none.events.isEmpty());
        assertEquals(Collections.singletonList("didFailToLoad 0 No Fill"), none.events);
    }

    @Test
    public void showVideoPlaysItThenTheEndCardWhoseStoreLinkIsClicked() throws Exception {
        Log video = load(false);
        Tapdaq.getInstance().showVideo(activity, "default", video);

        ALVideoActivity player = start(ALVideoActivity.class);
        StandInRule.waitFor(() -> video.events.contains("didDisplay") && standIn.server.received("/imp").size() == 1);
        assertEquals("clc-1001", standIn.server.received("/imp").get(0).query.get("clcode"));
        // Six seconds of main looper time passes the five-second video's end, and the player
        // screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(player.isFinishing());

        // The end card is the next screen the SDK starts.
        ALWebActivity endCard = start(ALWebActivity.class);
        StandInRule.waitFor(() -> video.events.contains("didComplete") && standIn.server.received("/videoend").size() == 1);
        assertEquals("clc-1001", standIn.server.received("/videoend").get(0).query.get("clcode"));
        WebView web = find(endCard.getWindow().getDecorView(), WebView.class);
        // The card's HTML is loaded as data with a base URL and holds the store link.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("market://details?id=com.example.racer"));
        // Feeding the link to the page's client stands for a tap: it counts a click and starts the
        // store link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.racer");
        StandInRule.waitFor(() -> video.events.contains("didClick") && standIn.server.received("/click").size() == 1);
        find(endCard.getWindow().getDecorView(), CloseButton.class).performClick();
        StandInRule.waitFor(() -> video.events.contains("didClose"));

        assertEquals(Arrays.asList("didLoad", "didDisplay", "didComplete", "didClick", "didClose"), video.events);
        assertEquals("market://details?id=com.example.racer", shadowOf(endCard).getNextStartedActivity().getDataString());
    }

    @Test
    public void showVideoOfAnHtmlAdOpensTheWebScreenAtOnce() throws Exception {
        // The REGULAR ad is now an html one, so the show skips the video screen.
        AppLovinStandIn.serve("REGULAR", "html");
        Log html = load(false);
        Tapdaq.getInstance().showVideo(activity, "default", html);

        ALWebActivity web = start(ALWebActivity.class);
        StandInRule.waitFor(() -> html.events.contains("didDisplay") && standIn.server.received("/imp").size() == 1);
        assertEquals("clc-1002", standIn.server.received("/imp").get(0).query.get("clcode"));
        // a device with no store app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView page = find(web.getWindow().getDecorView(), WebView.class);
        // With activity checks on, starting this store link finds no activity, yet didClick must
        // still arrive.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.example.farm");
        StandInRule.waitFor(() -> html.events.contains("didClick"));
        // Back closes the web screen and reports didClose.
        web.onBackPressed();
        StandInRule.waitFor(() -> html.events.contains("didClose"));
        assertTrue(web.isFinishing());
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClick", "didClose"), html.events);
    }

    @Test
    public void showRewardedVideoAsksFirstAndAfterTheVideoVerifiesTheReward() throws Exception {
        Log declined = load(true);
        Tapdaq.getInstance().showRewardedVideo(activity, "default", declined);
        StandInRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The rewarded show asks first, with a prompt whose text names the reward.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Watch a video to earn 5 gold coins", shadowOf(prompt).getMessage().toString());
        // Declining reports onUserDeclined, starts no screen and posts no reward request.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandInRule.waitFor(() -> declined.events.contains("onUserDeclined"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(standIn.server.received("/vr").isEmpty());

        Log rewarded = load(true);
        Tapdaq.getInstance().showRewardedVideo(activity, "default", rewarded);
        // Waits for a new prompt, not the declined one still held in prompt.
        StandInRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ALVideoActivity player = start(ALVideoActivity.class);
        // The rewarded video screen hides its close button.
        assertEquals(View.GONE, find(player.getWindow().getDecorView(), CloseButton.class).getVisibility());
        StandInRule.waitFor(() -> standIn.server.received("/vr").size() == 1);
        StandInServer.Request reward = standIn.server.received("/vr").get(0);
        // The reward request sends the stored device token and the rewarded ad's clcode.
        assertEquals("al-token-1", reward.query.get("device_token"));
        assertEquals("clc-1003", reward.json().get("clcode").getAsString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        StandInRule.waitFor(() -> rewarded.events.contains("didComplete"));
        // The amount 5 is reported as 5.0, and didVerify comes before didComplete.
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didVerify gold coins 5.0", "didComplete"), rewarded.events);
    }

    @Test
    public void videoScreenCountsOneImpressionWhenRecreatedIgnoresBackAndClosesByItsButton() throws Exception {
        Log video = load(false);
        Tapdaq.getInstance().showVideo(activity, "default", video);
        // setup runs the screen's full start from the Intent the SDK started.
        ActivityController<ALVideoActivity> player = Robolectric.buildActivity(ALVideoActivity.class, started(ALVideoActivity.class)).setup();
        StandInRule.waitFor(() -> video.events.contains("didDisplay"));
        player.recreate();
        // After recreate there is still one fragment, so the video is not added twice.
        assertEquals(1, player.get().getFragmentManager().getFragments().size());
        // Back is ignored and the screen keeps running.
        player.get().onBackPressed();
        assertFalse(player.get().isFinishing());

        find(player.get().getWindow().getDecorView(), CloseButton.class).performClick();
        StandInRule.waitFor(() -> video.events.contains("didClose"));
        assertTrue(player.get().isFinishing());
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClose"), video.events);
        // Recreating the screen counted no second impression.
        assertEquals(1, standIn.server.received("/imp").size());
    }

    @Test
    public void completionTextWithoutAmountAndCurrencyVerifiesNoReward() throws Exception {
        Log rewarded = load(true);
        // The rewarded ad from the stub file, with its completion text changed to one naming
        // neither amount nor currency.
        JsonObject ad = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/data/applovin.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("applovin").getAsJsonObject("ads").getAsJsonObject("rewarded");
        ad.getAsJsonObject("settings").addProperty("text_incent_completion_body_success", "You have earned coins");
        // A didComplete event broadcast locally on AL_EVENTS, carrying the changed ad.
        Intent completed = new Intent(ALService.AL_EVENTS).putExtra("action", "didComplete").putExtra("type", "VIDEO").putExtra("value", ad.toString());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(completed);
        StandInRule.waitFor(() -> rewarded.events.contains("didComplete") && standIn.server.received("/videoend").size() == 1);
        // No didVerify follows from that text, though completion is reported and the video end is
        // posted.
        assertEquals(Arrays.asList("didLoad", "didComplete"), rewarded.events);
    }

    /** Also writes down onUserDeclined. */
    static class Log extends AppAdapter.Log {
        @Override
        public void onUserDeclined() {
            events.add("onUserDeclined");
        }
    }

    /**
     * Loads a rewarded or plain video and returns its listener once didLoad has arrived, ready for
     * the show that follows.
     */
    private Log load(boolean rewarded) throws Exception {
        Log listener = new Log();
        listener.setAutoRetry(false);
        if (rewarded) {
            Tapdaq.getInstance().loadRewardedVideo(activity, "default", listener);
        } else {
            Tapdaq.getInstance().loadVideo(activity, "default", listener);
        }
        StandInRule.waitFor(() -> listener.events.contains("didLoad"));
        return listener;
    }

    /** Starts the screen the SDK asked Android for, as Android would. */
    private <T extends Activity> T start(Class<T> screen) throws Exception {
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    private static Intent started(Class<? extends Activity> screen) throws Exception {
        // A one-element array lets the lambda keep the Intent it took; getNextStartedActivity
        // removes it from the queue, so each call sees the next screen.
        Intent[] intent = new Intent[1];
        StandInRule.waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Fails if the SDK started a different screen than the test expected.
        assertEquals(screen.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /**
     * Depth first in child order, checking the view itself first; returns the first match, or null
     * when the tree has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
