/*
 * One helper that turns a model into a request body.
 */
package com.tapdaq.sdk.model;

import com.google.gson.Gson;
import com.tapdaq.sdk.helpers.TLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the server's JSON models, which Gson reads and writes by their snake_case fields.
 */
public class TMModel {

    /**
     * The model as Gson writes it, as a request's body.
     */
    public JSONObject getJSONObject() {
        try {
            // Gson writes the runtime class, so a subclass's fields are included. A JSONException
            // is logged and gives an empty object rather than null.
            return new JSONObject(new Gson().toJson(this));
        } catch (JSONException e) {
            TLog.error(e);
            return new JSONObject();
        }
    }
}
