/*
 * Stand-in for the Facebook SDK's GraphResponse: the JSON a stand-in GraphRequest answered.
 */
package com.facebook;

import org.json.JSONObject;

/**
 * Has no error accessor, so a failed request shows only as a null object.
 */
public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Null when the request had nothing to answer.
     */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public String getRawResponse() {
        return jsonObject != null ? jsonObject.toString() : null;
    }
}
