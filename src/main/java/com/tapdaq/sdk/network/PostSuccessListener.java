/*
 * Handles Volley success for POST requests queued by HttpClient.executePOST. It casts the response
 * to JSONObject, logs its text, and passes it to the caller's handler when one was given;
 * otherwise nothing further happens.
 */
package com.tapdaq.sdk.network;

import com.android.volley.Response;
import com.tapdaq.sdk.helpers.TLog;

import org.json.JSONObject;

class PostSuccessListener implements Response.Listener
{
    final HttpClientBase.ResponseHandler handler;
    final HttpClient client;

    PostSuccessListener(HttpClient client, HttpClientBase.ResponseHandler handler)
    {
        this.client = client;
        this.handler = handler;
    }

    @Override
    public void onResponse(Object response)
    {
        // The cast relies on the PostJsonRequest built in executePOST delivering a JSONObject.
        deliverSuccess((JSONObject) response);
    }

    public void deliverSuccess(JSONObject response)
    {
        TLog.debug("Success");
        TLog.debug(response.toString());
        if (handler != null)
        {
            handler.onSuccess(response);
        }
    }
}
