/*
 * Extends TDJsonRequest so that a request carries a caller-supplied header map, which Volley reads
 * through getHeaders when it sends.
 */
package com.tapdaq.sdk.network;

import com.android.volley.Response;

import org.json.JSONObject;

import java.util.Map;

/**
 * A JSON request that sends the given headers.
 */
class PostJsonRequest extends TDJsonRequest {

    private final Map<String, String> headers;

    PostJsonRequest(HttpClient client, int method, String url, JSONObject body,
                    Response.Listener listener, Response.ErrorListener errorListener, Map<String, String> headers) {
        super(method, url, body, listener, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() {
        // The caller's map itself is returned, so changes made to it before the request is sent
        // are sent too.
        return headers;
    }
}
