/*
 * Handles Volley errors for GET requests queued by HttpClient.executeGET. It logs the failure and
 * passes the VolleyError to the caller's handler. If the caller gave no handler, the error is only
 * logged.
 */
package com.tapdaq.sdk.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tapdaq.sdk.helpers.TLog;

class GetErrorListener implements Response.ErrorListener
{
    final HttpClientBase.ResponseHandler handler;
    final HttpClient client;

    GetErrorListener(HttpClient client, HttpClientBase.ResponseHandler handler)
    {
        this.client = client;
        this.handler = handler;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        TLog.debug("FAILED");
        if (handler != null)
        {
            handler.onError(error);
        }
    }
}
