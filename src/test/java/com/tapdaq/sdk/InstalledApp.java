/*
 * Runs once before each test through StandInRule.before. It registers every activity that the
 * library's manifest declares with Robolectric's package manager, then clears the cached
 * LocalBroadcastManager singleton through reflection. The steps do not depend on each other.
 */
package com.tapdaq.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * Makes the test's app what a freshly installed and started app that embeds the library would be.
 * Robolectric takes an app's Activities only from a built resource APK, which this build (no aapt
 * step) does not make, so the package manager is given those that the library's
 * AndroidManifest.xml declares. And the support library's LocalBroadcastManager, a static that
 * Robolectric does not reset, is dropped, so that receivers an earlier test's services registered
 * hear nothing of this one.
 */
public final class InstalledApp {

    private InstalledApp() {
    }

    public static void start(Context context) throws Exception {
        // Reads /AndroidManifest.xml from the test classpath. getElementsByTagName collects every
        // activity element, in document order, at any depth.
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(InstalledApp.class.getResourceAsStream("/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            // The factory is not namespace-aware by default, so the attribute is matched by its
            // literal qualified name "android:name".
            String name = ((Element) activities.item(i)).getAttribute("android:name");
            // Because of addActivityIfNotPresent, calling start again in a later test adds no
            // duplicates.
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(context, name));
        }
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // Nulling the static makes the next LocalBroadcastManager.getInstance build a new manager
        // with no receivers.
        broadcasts.set(null, null);
    }
}
