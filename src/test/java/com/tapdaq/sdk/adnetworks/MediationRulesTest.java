/*
 * Checks the mediation rules with Robolectric. TMNetworkSelector picks a network from a format's
 * exploit and explore scores, and decides from the launch's serving ratio whether to mediate.
 * TMServiceQueue chooses an adapter per ad type from a launch saved through FileStorage and skips
 * one marked failed. TMListenerHandler turns network events into listener calls. Formats are built
 * from JSON with Gson, adapters are anonymous TMAdapter subclasses, and the activity built in
 * setUp supplies every context.
 */
package com.tapdaq.sdk.adnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.tapdaq.sdk.AppAdapter;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.model.launch.TMAdFormat;
import com.tapdaq.sdk.storage.FileStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the mediation's jobs rest on: network selection, failure marks, event routing. */
@RunWith(RobolectricTestRunner.class)
public class MediationRulesTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Both formats list Top with exploit 0.9 and explore 0 and Low with exploit 0.1 and explore 1,
     * so the tradeoff alone decides which name a selection returns.
     */
    private static TMAdFormat format(int exploit) {
        return new Gson().fromJson("{ad_format: 'static_interstitial', tradeoff: {exploit: " + exploit + "}, networks: ["
                + "{network: 'Top', exploit: 0.9, explore: 0}, {network: 'Low', exploit: 0.1, explore: 1}]}", TMAdFormat.class);
    }

    private TMAdapter adapter(final String name) {
        // Reports it can display both interstitials and video, so only the launch strategy and
        // failure marks decide whether it is chosen.
        return new TMAdapter(activity) {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean canDisplayInterstitial(Context context) {
                return true;
            }

            @Override
            public boolean canDisplayVideo(Context context) {
                return true;
            }
        };
    }

    @Test
    public void selectorExploitsTheTopScoreOrExploresByWeight() {
        TMNetworkSelector selector = new TMNetworkSelector();
        // Twenty rounds show the choice is fixed here. With exploit 1 the highest exploit score
        // wins (Top, 0.9 against 0.1), and with exploit 0 only Low has any explore weight.
        for (int i = 0; i < 20; i++) {
            assertEquals("Top", selector.getNetworkForAd(format(1)));
            assertEquals("Low", selector.getNetworkForAd(format(0)));
        }
        // An empty network list gives null rather than a name.
        assertNull(selector.getNetworkForAdFromNetworks(format(1), Collections.emptyList()));
    }

    @Test
    public void useMediationFollowsTheLaunchsServingRatio() {
        FileStorage files = new FileStorage(activity);
        // A ratio of 1 turns mediation on and 0 turns it off; each new selector reads the file
        // saved just before it.
        files.saveFile("Launch", "v3", "{serving_ratios: {mediation: 1}}", false);
        assertTrue(new TMNetworkSelector(activity).useMediation());
        files.saveFile("Launch", "v3", "{serving_ratios: {mediation: 0}}", false);
        assertFalse(new TMNetworkSelector(activity).useMediation());
    }

    @Test
    public void queueTakesTheStrategyOfTheTypeAndSkipsANetworkThatJustFailed() {
        new FileStorage(activity).saveFile("Launch", "v3", "{strategy: {ad_formats: ["
                + "{ad_format: 'video_interstitial', tradeoff: {exploit: 1}, networks: [{network: 'Low', exploit: 0.1}, {network: 'Top', exploit: 0.9}]},"
                + "{ad_format: 'static_interstitial', tradeoff: {exploit: 1}, networks: [{network: 'Low', exploit: 0.1}]}]}}", false);
        TMAdapter top = adapter("Top_Adapter");
        TMAdapter low = adapter("Low");
        // Low comes first in the list, so picking Top for type 2 shows list order does not decide;
        // the adapter named Top_Adapter is still matched to the network Top.
        List<TMAdapter> both = Arrays.asList(low, top);
        TMServiceQueue queue = new TMServiceQueue();

        assertSame(top, queue.selectAdapter(activity, both, 2));
        assertSame(low, queue.selectAdapter(activity, both, 1));
        // Type 3 gives null from the same two adapters.
        assertNull(queue.selectAdapter(activity, both, 3));

        // Marks Top_Adapter failed for type 2 only: type 2 now offers just Low, and type 1 is
        // unchanged.
        TMServiceQueue.ServiceError(activity, "Top_Adapter", 2);
        assertEquals(Collections.singletonList(low), queue.getAvailableNetworks(activity, both, 2));
        assertSame(low, queue.selectAdapter(activity, both, 2));
        assertSame(low, queue.selectAdapter(activity, both, 1));

        // no network and no listener for a rewarded load: nobody to tell, and no crash
        new TMService().loadRewardedVideoInterstitial(activity, "default", null);
    }

    @Test
    public void handlerRoutesNetworkEventsAndDropsAListenerOnceItClosedOrFailed() {
        TMListenerHandler handler = new TMListenerHandler(activity);
        AppAdapter.Log rewarded = new AppAdapter.Log();
        AppAdapter.Log own = new AppAdapter.Log();
        handler.addListener(rewarded, "r");
        handler.addListener(own, "own");
        Map<String, String> reward = new HashMap<>();
        reward.put("reward_currency", "gems");
        reward.put("reward_amount", "2.5");
        Map<String, String> error = new HashMap<>();
        error.put("errorCode", "3");
        error.put("errorMessage", "No Interstitials Available");

        // onVerify becomes didVerify with the map's currency and amount, and onContinue becomes
        // didClose for the listener with id r.
        handler.handleEvent(activity, "onVerify", "r", reward);
        handler.handleEvent(activity, "onContinue", "r", null);
        // An event broadcast locally under EVENT_RECEIVER with id and event extras also reaches a
        // listener, once the main looper delivers it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(TMListenerHandler.EVENT_RECEIVER).putExtra("id", "own").putExtra("event", "onShow"));
        shadowOf(Looper.getMainLooper()).idle();
        handler.handleEvent(activity, "onError", "own", error);
        shadowOf(Looper.getMainLooper()).idle();
        // Both clicks are dropped because r has closed and own has failed, so neither log records
        // didClick.
        handler.handleEvent(activity, "onClick", "r", null);
        handler.handleEvent(activity, "onClick", "own", null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("didVerify gems 2.5", "didClose"), rewarded.events);
        assertEquals(Arrays.asList("didDisplay", "didFailToLoad 3 No Interstitials Available"), own.events);
    }
}
