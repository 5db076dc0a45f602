/*
 * Wraps one process-wide Volley RequestQueue, backed by a 1 MiB disk cache and a HurlStack
 * network, behind asynchronous and blocking GET and POST calls. The async calls queue a request
 * whose listener objects forward the result to a handler. The sync calls queue a request whose
 * RequestFuture serves as both listeners, then block on it. They try up to three times, waiting 30
 * seconds per attempt and pausing 10 seconds after each failure. getInstance builds the queue on
 * its first call, using only that call's Context.
 */
package com.tapdaq.sdk.network;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.tapdaq.sdk.helpers.TLog;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class HttpClient implements HttpClientBase
{
    /**
     * Singleton
     */
    private static HttpClient instance;

    /**
     * Volley
     */
    private Network network;
    private Cache diskCache;
    private RequestQueue requestQueue;

    /**
     * start() launches the queue's dispatcher threads; without it queued requests never run, and
     * every sync call would time out.
     */
    private HttpClient(Context context)
    {
        diskCache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);
        network = new BasicNetwork(new HurlStack());
        requestQueue = new RequestQueue(diskCache, network);

        requestQueue.start();
    }

    /**
     * Synchronized so that racing first calls build only one queue; the Context of any later call
     * is ignored.
     */
    public static synchronized HttpClient getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new HttpClient(context);
        }
        return instance;
    }

    @Override
    public void executeGET(String url, ResponseHandler handler)
    {
        // The (JSONObject) null cast picks Volley's JSONObject-body constructor and sends no body.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                url,
                (JSONObject) null,
                new GetSuccessListener(this, handler),
                new GetErrorListener(this, handler));

        requestQueue.add(jsObjRequest);
    }

    @Override
    public void executeImageGET(String url, ResponseImageHandler handler)
    {
        // Width and height of 0 ask Volley for the bitmap at full size, and the null config leaves
        // decoding at Volley's default.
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
    public void executePOST(String url, Map<String, String> headers, JSONObject body, ResponseHandler handler)
    {
        // headers and body must be non-null here, because they are logged before the request is
        // built.
        TLog.debug(url);
        TLog.debug(headers.toString());
        TLog.debug(body.toString());

        PostJsonRequest jsObjRequest = new PostJsonRequest(
            this,
            Request.Method.POST,
            url,
            body,
            new PostSuccessListener(this, handler),
            new PostErrorListener(this, handler),
            headers);

        requestQueue.add(jsObjRequest);
    }

    @Override
    public JSONObject executeSyncGET(String url, Map<String, String> headers)
    {
        // In the worst case the call blocks for 3 × (30 + 10) = 120 seconds, because the pause
        // also follows the last failed attempt.
        int maxNumberOfAttempts = 3;

        for (int attempt = 0; attempt < maxNumberOfAttempts; attempt++) {
            // A fresh future and request each attempt: a completed future would fail every retry.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            TDJsonRequest request = new SyncGetJsonRequest(this, Request.Method.GET, url, null, future, future, headers);
            requestQueue.add(request);

            try
            {
                // Returns on the first attempt that completes within 30 seconds.
                return future.get(30, TimeUnit.SECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e)
            {
                e.printStackTrace();
                TLog.info("Request failed, retrying in 10 seconds...");
                try {
                    // An interrupt during the pause is logged and the loop goes on to the next
                    // attempt.
                    Thread.sleep(1000 * 10);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        TLog.debug("Request failed.");
        return null;
    }

    @Override
    public Bitmap executeSyncImageGET(String url) {
        int maxNumberOfAttempts = 3;

        for (int attempt = 0; attempt < maxNumberOfAttempts; attempt++) {
            // A fresh future and request each attempt: a completed future would fail every retry.
            RequestFuture<Bitmap> future = RequestFuture.newFuture();
            ImageRequest request = new ImageRequest(url, future, 0, 0, ImageView.ScaleType.CENTER, null, future);
            requestQueue.add(request);

            try
            {
                // Any exception, including a timeout or a Volley error wrapped in
                // ExecutionException, leads to the same pause and retry.
                return future.get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                TLog.info("Image request failed, retrying in 10 seconds...");
                try {
                    Thread.sleep(1000 * 10);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        TLog.debug("Request failed.");
        return null;
    }

    @Override
    public JSONObject executeSyncPOST(String url, Map<String, String> headers, JSONObject data)
    {
        int maxNumberOfAttempts = 3;

        for (int attempt = 0; attempt < maxNumberOfAttempts; attempt++) {
            // A fresh future and request each attempt: a completed future would fail every retry.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            TDJsonRequest request = new SyncPostJsonRequest(this, Request.Method.POST, url, data, future, future, headers);
            requestQueue.add(request);

            try
            {
                return future.get(30, TimeUnit.SECONDS);

            } catch (ExecutionException e)
            {
                // The request keeps the HTTP status it received, so the status can still be read
                // after response parsing has failed.
                int responseCode = request.getStatusCode();

                // A 2xx status with an unparsable body still counts as success
                if (responseCode >= 200 && responseCode < 300) {
                    // Callers get an empty JSONObject here and cannot tell it apart from a real
                    // empty reply.
                    return new JSONObject();
                }

                e.printStackTrace();
            } catch (InterruptedException | TimeoutException e) {
                e.printStackTrace();
            }

            // Reached after any failed attempt that did not return.
            TLog.debug("Request failed, retrying in 10 seconds...");
            try {
                Thread.sleep(1000 * 10);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        TLog.debug("Request failed.");
        return null;
    }
}
