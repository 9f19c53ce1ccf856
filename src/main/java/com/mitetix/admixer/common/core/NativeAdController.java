package com.mitetix.admixer.common.core;

import android.content.Context;

import org.json.JSONObject;

/**
 * Requests one native ad for its AdConfig. A received ad goes to the event handler as
 * handleSingleEvent(1, 0, 0, the response as received), for the view to parse.
 */
public class NativeAdController extends AdController {

    public NativeAdController(Context context, AdConfig adConfig) {
        super(context, adConfig);
    }

    @Override
    void onAdLoaded(String body, JSONObject json) {
        adInfo = json;
        eventHandler.handleSingleEvent(1, 0, 0, body);
    }
}
