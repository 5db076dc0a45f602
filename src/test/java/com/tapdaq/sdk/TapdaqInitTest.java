package com.tapdaq.sdk;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TapdaqInitTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void initializeFetchesQueuesCachesImagesAndPostsBootup() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        Tapdaq.tapdaq().initialize(app, "demo-app", "demo-key", new TapdaqCallbacks() {
            @Override
            public void hasPortraitInterstitialAvailable() {
                events.add("portrait");
            }
        });
        StandInRule.waitFor(() -> events.contains("portrait") && !standIn.server.received("/bootup").isEmpty());
        assertEquals(1, standIn.server.received("/queueids").size());
    }
}
