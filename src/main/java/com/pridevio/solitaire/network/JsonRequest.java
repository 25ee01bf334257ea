package com.pridevio.solitaire.network;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/** A Volley POST of a JSON body whose answer is a JSON object. */
public class JsonRequest extends JsonObjectRequest {

    public JsonRequest(String url, JSONObject body, Response.Listener<JSONObject> listener,
                       Response.ErrorListener errorListener) {
        super(Method.POST, url, body, listener, errorListener);
    }
}
