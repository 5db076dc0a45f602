/*
 * Adds nothing to PostJsonRequest; every argument, including the HTTP method, is forwarded as
 * given, so it can carry any method the caller picks.
 */
package com.tapdaq.sdk.network;

import com.android.volley.Response;

import org.json.JSONObject;

import java.util.Map;

/**
 * A JSON request with headers, answered through a RequestFuture; the method is the caller's.
 */
class SyncPostJsonRequest extends PostJsonRequest {

    SyncPostJsonRequest(HttpClient client, int method, String url, JSONObject body,
                    Response.Listener listener, Response.ErrorListener errorListener, Map<String, String> headers) {
        super(client, method, url, body, listener, errorListener, headers);
    }
}
