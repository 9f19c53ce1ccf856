package com.mitetix.admixer.common.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an AdCommandTask brings back: the response body (or, when failed, the reason) under "data".
 */
public class CommandData {
    private final boolean success;
    private final String body;

    public CommandData(boolean success, String body) {
        this.success = success;
        this.body = body;
    }

    public boolean isSuccess() {
        return success;
    }

    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("data", body);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
