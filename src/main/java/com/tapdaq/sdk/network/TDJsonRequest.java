/*
 * Extends the JSON object request to remember the HTTP status code of each response before normal
 * JSON parsing, so a caller can read it even when parsing fails.
 */
package com.tapdaq.sdk.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class TDJsonRequest extends JsonObjectRequest {

    /**
     * Stays 0 until a network response is parsed.
     */
    private int statusCode;

    public TDJsonRequest(int method, String url, JSONObject jsonObject, Listener<JSONObject> listener, ErrorListener errorListener) {
        super(method, url, jsonObject, listener, errorListener);
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        statusCode = response.statusCode;
        return super.parseNetworkResponse(response);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
