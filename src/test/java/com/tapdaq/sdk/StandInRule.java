package com.tapdaq.sdk;

import android.app.Activity;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMInitListener;
import com.tapdaq.sdk.network.HttpClient;
import com.tapdaq.sdk.network.TClient;
import com.tapdaq.sdk.tasks.TDTaskManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server for a test. After it, lets the SDK's queued work finish (Robolectric
 * runs the main looper only while a test idles it), then resets the SDK's singletons.
 */
public class StandInRule extends ExternalResource {

    /**
     * Set in before() and public, so tests can read received requests and change the server's
     * answers, such as analyticsStatus.
     */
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
        // The app's activities are registered and the broadcast manager is cleared before the
        // server starts and before the test body runs.
        InstalledApp.start(RuntimeEnvironment.getApplication());
        server = StandInServer.start(dataFile);
    }

    @Override
    protected void after() {
        try {
            AtomicBoolean drained = new AtomicBoolean();
            // Waits, for up to fifteen seconds, until a marker task given to the SDK's task
            // manager has run.
            TDTaskManager.getInstance().executeInQueue(() -> drained.set(true));
            waitFor(drained::get, 15000);
            // The 4.x posts go out on Volley's threads: they reach this test's server, not the next one's
            Field queue = TClient.class.getDeclaredField("mQueue");
            queue.setAccessible(true);
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            // Reaches Volley's set of requests in flight through the client's private queue.
            Set<?> sending = (Set<?>) current.get(queue.get(TClient.getInstance()));
            waitFor(() -> {
                // Locks the set, as Volley does when it adds and finishes requests, before reading
                // whether it is empty.
                synchronized (sending) {
                    return sending.isEmpty();
                }
            }, 15000);
            // Terminates only once nothing is queued or in flight.
            Tapdaq.tapdaq().onTerminate();
            Field client = HttpClient.class.getDeclaredField("instance");
            client.setAccessible(true);
            // Clearing the static makes the next test's first use build a new HttpClient.
            client.set(null, null);
        } catch (Exception e) {
            // after() cannot throw checked exceptions, so reflection errors and timeouts fail the
            // test this way.
            throw new IllegalStateException(e);
        } finally {
            // Runs even when a wait timed out, so the next test can start its own server.
            server.stop();
        }
    }

    /**
     * Initialises the 4.x line as an app does, and waits until the init listener hears; returns
     * what it heard ("didInitialise" or "didFailToInitialise <code>").
     */
    public static List<String> initialise(Activity activity, String clientKey) throws Exception {
        List<String> init = Collections.synchronizedList(new ArrayList<String>());
        // The app id is always "demo-app"; only the key changes between tests.
        Tapdaq.getInstance().initialize(activity, "demo-app", clientKey, new TMInitListener() {
            @Override
            public void didInitialise() {
                init.add("didInitialise");
            }

            @Override
            public void didFailToInitialise(TMAdError error) {
                init.add("didFailToInitialise " + error.getErrorCode());
            }
        });
        // Returns the same list, so a later second callback would also be appended to it.
        waitFor(() -> !init.isEmpty());
        return init;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 10000);
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // For example, with the default of 10000 ms the deadline is ten seconds from now. The
        // condition is checked before the deadline, so a condition that already holds never times
        // out.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks posted to the main looper, where SDK callbacks are delivered, then
            // sleeps 10 ms so background threads can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle lets main-thread work posted by the final step run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
