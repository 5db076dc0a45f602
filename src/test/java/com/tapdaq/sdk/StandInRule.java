package com.tapdaq.sdk;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.tapdaq.sdk.network.HttpClient;
import com.tapdaq.sdk.tasks.TDTaskManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server for a test. After it, lets the SDK's queued work finish (Robolectric
 * runs the main looper only while a test idles it), then resets the SDK's singletons.
 */
public class StandInRule extends ExternalResource {

    public StandInServer server;
    private final String dataFile;

    public StandInRule() {
        this("stubs/data/ads.json");
    }

    /** A stand-in that answers from another data file. */
    public StandInRule(String dataFile) {
        this.dataFile = dataFile;
    }

    @Override
    protected void before() throws Exception {
        declareActivities();
        server = StandInServer.start(dataFile);
    }

    /**
     * Robolectric builds the app's package from a resource APK, which this build has none of, so it
     * would know none of the manifest's screens: declare the manifest's activities to it.
     */
    private static void declareActivities() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (InputStream in = StandInRule.class.getClassLoader().getResourceAsStream("AndroidManifest.xml")) {
            NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("activity");
            for (int i = 0; i < activities.getLength(); i++) {
                String name = ((Element) activities.item(i)).getAttribute("android:name");
                shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, name));
            }
        }
    }

    @Override
    protected void after() {
        try {
            AtomicBoolean drained = new AtomicBoolean();
            TDTaskManager.getInstance().executeInQueue(() -> drained.set(true));
            waitFor(drained::get, 15000);
            Tapdaq.tapdaq().onTerminate();
            Field client = HttpClient.class.getDeclaredField("instance");
            client.setAccessible(true);
            client.set(null, null);
            // the network services' receivers would stay on the process-wide LocalBroadcastManager
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 10000);
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
