/*
 * Sends all of this client's HTTP traffic through one lazily created Volley queue. Each execute
 * method wraps a handler in a Volley request of the matching kind (JSON, image, raw bytes, text)
 * and hands it to add, which turns caching off. The request's listeners then call the handler's
 * onSuccess or onError. Every caller of getInstance shares the queue, so requests from all parts
 * of the SDK go through the same dispatch threads.
 */
package com.tapdaq.sdk.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The 4.x line's HTTP client: one Volley queue without a cache, needing no Context. Handlers may be
 * null; Volley answers on the main looper.
 */
public class TClient {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TClient instance;

    private final RequestQueue mQueue;

    private TClient() {
        // NoCache stores nothing, and BasicNetwork over HurlStack sends through HttpURLConnection;
        // no Context is needed because no on-disk cache is created.
        mQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        // The queue dispatches nothing until it is started; it is started once here, and this
        // class never stops it.
        mQueue.start();
    }

    /**
     * Being synchronized, the lazy creation happens once even when several threads call this at
     * the same moment.
     */
    public static synchronized TClient getInstance() {
        if (instance == null) {
            instance = new TClient();
        }
        return instance;
    }

    /**
     * Nothing is cached, so requests for one URL are not held back behind each other.
     */
    private void add(Request<?> request) {
        request.setShouldCache(false);
        // Adding to the started queue begins dispatch; the answer then arrives through the
        // request's own listeners.
        mQueue.add(request);
    }

    public void executePOST(String url, Map<String, String> headers, JSONObject body, HttpClientBase.ResponseHandler handler) {
        // The JSONObject is sent as the body; JsonObjectRequest writes it out as text.
        add(jsonRequest(Request.Method.POST, url, headers, body, handler));
    }

    public void executeGET(String url, Map<String, String> headers, HttpClientBase.ResponseHandler handler) {
        // A GET carries no body, so null is passed.
        add(jsonRequest(Request.Method.GET, url, headers, null, handler));
    }

    /**
     * Shared by POST and GET; the headers and handler are final because the anonymous listeners
     * and subclass capture them.
     */
    private static JsonObjectRequest jsonRequest(int method, String url, final Map<String, String> headers, JSONObject body, final HttpClientBase.ResponseHandler handler) {
        return new JsonObjectRequest(method, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null handler means the caller ignores the answer, as the click call in
                // TMServiceClient does.
                if (handler != null) {
                    handler.onSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (handler != null) {
                    handler.onError(error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // A null map becomes an empty one, so no headers are sent rather than null being
                // handed to Volley.
                return headers == null ? new HashMap<String, String>() : headers;
            }
        };
    }

    /**
     * The image is scaled down to fit width x height.
     */
    public void executeImageGET(Context context, String url, int width, int height, final HttpClientBase.ResponseImageHandler handler) {
        // CENTER_INSIDE with these bounds keeps the aspect ratio, e.g. a 400 x 200 image with
        // bounds 100 x 100 comes out 100 x 50.
        add(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                handler.onSuccess(response);
            }
        }, width, height, ImageView.ScaleType.CENTER_INSIDE, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onError(error);
            }
        }));
    }

    /**
     * The body as it came, for media that is saved as a file.
     */
    public void executeFileGET(String url, final HttpClientBase.ResponseFileHandler handler) {
        // Subclassing Request directly lets the body pass through without any text or image
        // parsing.
        add(new Request<byte[]>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onError(error);
            }
        }) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // The null cache entry keeps nothing for this response, which matches the queue's
                // NoCache.
                return Response.success(response.data, null);
            }

            @Override
            protected void deliverResponse(byte[] response) {
                // The handler gets the bytes exactly as parseNetworkResponse returned them.
                handler.onSuccess(response);
            }
        });
    }

    public void executeStringGet(String url, final HttpClientBase.ResponseStringHandler handler) {
        // StringRequest turns the body into text before the handler sees it.
        add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handler.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onError(error);
            }
        }));
    }
}
