package com.tapdaq.sdk.adnetworks.applovin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.support.v4.content.LocalBroadcastManager;

import com.tapdaq.sdk.AppAdapter;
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.AppLovinStandIn;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The AppLovin network's jobs through Tapdaq, against the stand-in's launch naming AppLovin. */
@RunWith(RobolectricTestRunner.class)
public class AppLovinTest {

    @Rule
    public StandInRule standIn = new StandInRule("stubs/data/applovin.json");

    private Activity activity;
    private final List<String> init = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        installApp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Tapdaq.getInstance().initialize(activity, "demo-app", "demo-key", new TMInitListener() {
            @Override
            public void didInitialise() {
                init.add("didInitialise");
            }

            @Override
            public void didFailToInitialise(TMAdError error) {
                init.add("didFailToInitialise " + error.getErrorCode());
            }
        });
        StandInRule.waitFor(() -> !init.isEmpty());
    }

    /**
     * An app that embeds the library, freshly started: Robolectric (no resource APK here) is told of
     * the manifest's screens, and the support library's LocalBroadcastManager, a static that
     * Robolectric keeps, is dropped so that no earlier test's service hears this one's events.
     */
    static void installApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NodeList screens = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(AppLovinTest.class.getResourceAsStream("/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < screens.getLength(); i++) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, ((Element) screens.item(i)).getAttribute("android:name")));
        }
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    @Test
    public void launchNamingAppLovinRegistersTheDeviceAndInitialises() throws Exception {
        assertEquals(Collections.singletonList("didInitialise"), init);
        StandInServer.Request device = standIn.server.received("/device").get(0);
        assertEquals("al-sdk-key", device.query.get("api_key"));
        StandInServer.Request landing = standIn.server.received("/pix").get(0);
        assertEquals("landing", landing.query.get("event"));
        assertEquals("al-sdk-key", landing.query.get("sdk_key"));
    }

    @Test
    public void loadVideoAndRewardedGetAnAdEachAndNoFillFails() throws Exception {
        AppAdapter.Log video = new AppAdapter.Log();
        AppAdapter.Log rewarded = new AppAdapter.Log();
        Tapdaq.getInstance().loadVideo(activity, "default", video);
        Tapdaq.getInstance().loadRewardedVideo(activity, "default", rewarded);
        StandInRule.waitFor(() -> video.events.size() + rewarded.events.size() == 2);
        assertEquals(Collections.singletonList("didLoad"), video.events);
        assertEquals(Collections.singletonList("didLoad"), rewarded.events);
        List<StandInServer.Request> ads = standIn.server.received("/2.0/ad");
        assertEquals("REGULAR", ads.get(0).query.get("require"));
        assertEquals("VIDEOA", ads.get(1).query.get("require"));
        assertEquals("al-app-1", ads.get(0).query.get("vz"));
        assertTrue(ads.get(0).query.containsKey("wvvc"));

        AppLovinStandIn.serve("REGULAR", null);
        AppAdapter.Log none = new AppAdapter.Log();
        none.setAutoRetry(false);
        Tapdaq.getInstance().loadVideo(activity, "default", none);
        StandInRule.waitFor(() -> !none.events.isEmpty());
        assertEquals(Collections.singletonList("didFailToLoad 0 No Fill"), none.events);
    }
}
