/*
 * Sends JSON GET, JSON POST and image GET requests through one Volley request queue owned by a
 * lazily created shared instance, backed by a 1 MB disk cache in the app cache directory. The
 * asynchronous methods wrap the caller's handler in small listener objects and return at once,
 * with the outcome arriving later through those listeners. The synchronous methods block the
 * calling thread on a RequestFuture, making up to three attempts and returning null if all of them
 * fail.
 */
package com.tapdaq.sdk.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * This singleton class makes GET and POST network calls using Volley.
 */
public class HttpClient implements HttpClientBase {

    /**
     * Created on the first getInstance call and reused afterwards, so the Context passed on any
     * later call is ignored.
     */
    private static HttpClient instance;
    private Cache cache;
    private Network network;
    /**
     * Started in the constructor, so every request added later is dispatched without further
     * setup.
     */
    private RequestQueue requestQueue;

    // Private constructor to prevent instantiation.
    private HttpClient(Context context) {
        // Instantiate the cache.
        cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024); // 1MB cap.
        // Setup the network using HttpURLConnection as the HTTP client.
        network = new BasicNetwork(new HurlStack());
        // Instantiate the Volley RequestQueue.
        requestQueue = new RequestQueue(cache, network);
        // Start the queue.
        requestQueue.start();
    }

    // Returns an instance of the singleton.
    public static synchronized HttpClient getInstance(Context context) {
        // The method is synchronized so two threads making the first call at the same time cannot
        // build two queues.
        if (instance == null) {
            instance = new HttpClient(context);
        }
        return instance;
    }

    @Override
    public void executeGET(String url, final ResponseHandler handler) {
        // Instantiate new JsonObjectRequest and implement error/success listeners.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new GetSuccessListener(this, handler), new GetErrorListener(this, handler));
        // The listeners receive this client and the handler, and report the outcome later on
        // Volley's delivery thread.
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Passing 0 as maximum width and height lets Volley decode the image at its full size.
     */
    @Override
    public void executeImageGET(String url, final ResponseImageHandler handler) {
        //Instantiate new ImageRequest and implement error/success listeners.
        ImageRequest imageRequest = new ImageRequest(url,
                new ImageSuccessListener(this, handler),
                0,
                0,
                ImageView.ScaleType.CENTER,
                null,
                new ImageErrorListener(this, handler));
        requestQueue.add(imageRequest);
    }

    @Override
    public void executePOST(String url, Map<String, String> headers, JSONObject postObject, final ResponseHandler handler) {
        // Instantiate new PostRequest and implement error/success listeners.
        Log.d("TAPDAQ", url);
        // Both headers and postObject are dereferenced here for logging, so neither may be null.
        Log.d("TAPDAQ", headers.toString());
        Log.d("TAPDAQ", postObject.toString());
        PostRequest postRequest = new PostRequest(this, Request.Method.POST, url, postObject,
                new PostSuccessListener(this, handler), new PostErrorListener(this, handler), headers);
        requestQueue.add(postRequest);
    }

    @Override
    public JSONObject executeSyncGET(String url, Map<String, String> headers) {
        // Each attempt waits up to 30 seconds and a failure pauses 10 seconds, so the worst case
        // is 3 × (30 + 10) = 120 seconds before null is returned.
        for (int i = 0; i < 3; i++) { //Try at most 3 times
            // A fresh future and request each attempt: a completed future would fail every retry.
            final RequestFuture<JSONObject> future = RequestFuture.newFuture();
            SyncGetRequest request = new SyncGetRequest(this, Request.Method.GET, url, null, future, future, headers);
            requestQueue.add(request);
            try {
                return future.get(30, TimeUnit.SECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                e.printStackTrace();
                Log.d("TAPDAQ", "Request failed, retrying in 10 seconds...");
                try {
                    // An interrupt during the pause is only logged, and the next attempt starts at
                    // once.
                    Thread.sleep(10000);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }
        }
        Log.d("TAPDAQ", "Request failed.");
        return null;
    }

    @Override
    public Bitmap executeSyncImageGET(String url) {
        for (int i = 0; i < 3; i++) { //Try at most 3 times
            // A fresh future and request each attempt: a completed future would fail every retry.
            final RequestFuture<Bitmap> future = RequestFuture.newFuture();
            // The future is both the success and the error listener, so either outcome completes
            // it.
            ImageRequest imageRequest = new ImageRequest(url,
                    future,
                    0,
                    0,
                    ImageView.ScaleType.CENTER,
                    null,
                    future);
            requestQueue.add(imageRequest);
            try {
                return future.get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("TAPDAQ", "Image request failed, retrying in 10 seconds...");
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }
        }
        Log.d("TAPDAQ", "Request failed.");
        return null;
    }

    @Override
    public JSONObject executeSyncPOST(String url, Map<String, String> headers, JSONObject postObject) {
        for (int i = 0; i < 3; i++) { //Try at most 3 times
            // A fresh future and request each attempt: a completed future would fail every retry.
            final RequestFuture<JSONObject> future = RequestFuture.newFuture();
            // Typed as TDJsonRequest so the status code recorded during parsing can be read after
            // a failure.
            TDJsonRequest request = new SyncPostRequest(this, Request.Method.POST, url, postObject, future, future, headers);
            requestQueue.add(request);
            try {
                return future.get(30, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                // A 2xx reply whose body cannot be parsed as JSON still fails the future; for
                // example a 204 with no body gives status 204, which falls in 200–299, so an empty
                // JSONObject is returned as success instead of retrying. If no response arrived at
                // all, the status stays 0 and the attempt is retried.
                int statusCode = request.getStatusCode();
                if(statusCode >= 200 && statusCode < 300){
                    return new JSONObject();
                }
                e.printStackTrace();
            } catch (InterruptedException | TimeoutException e) {
                e.printStackTrace();
            }
            Log.d("TAPDAQ", "Request failed, retrying in 10 seconds...");
            try {
                Thread.sleep(10000);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }
        // Null means all three attempts failed, so callers must check for it.
        Log.d("TAPDAQ", "Request failed.");
        return null;
    }
}
