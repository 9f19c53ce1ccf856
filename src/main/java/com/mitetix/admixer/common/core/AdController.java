package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Rect;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.AdCommandTask;
import com.mitetix.admixer.common.command.Command;

import org.json.JSONObject;

/**
 * What the ad controllers share: one ad request for an AdConfig to the ad server. A failed request
 * or the server's no-ad answer ({"error_code", "error_msg"}) goes to the event handler as
 * handleSingleEvent(1, 1, 0, reason); any other answer goes to onAdLoaded.
 */
abstract class AdController implements Command.OnCommandCompletedListener {
    final Context context;
    final AdConfig adConfig;
    Rect adRect;
    AdEventHandler eventHandler;
    JSONObject adInfo;
    private AdCommandTask task;

    AdController(Context context, AdConfig adConfig) {
        this.context = context;
        this.adConfig = adConfig;
    }

    public void setEventHandler(AdEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void setAdRect(Rect adRect) {
        this.adRect = adRect;
    }

    public void loadAd() {
        task = new AdCommandTask(context, this);
        task.setUrl(adConfig.getRequestUrl());
        task.execute();
    }

    public void stop() {
        if (task != null) {
            task.cancel();
        }
        eventHandler = null;
    }

    /** The received ad's JSON, or null before one arrived. */
    public JSONObject getAdInfo() {
        return adInfo;
    }

    /** The server answered with an ad: json is that answer parsed, or null when it is not JSON. */
    abstract void onAdLoaded(String body, JSONObject json);

    void fail(String reason) {
        AdMixerLog.d("AdMixer ad not received : " + reason);
        eventHandler.handleSingleEvent(1, 1, 0, reason);
    }

    @Override
    public void onComplete(Command command) {
        if (eventHandler == null) {
            return;
        }
        CommandData data = (CommandData) command.getData();
        String body = data.getJson().optString("data");
        if (!data.isSuccess()) {
            fail(body);
            return;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(body);
        } catch (Exception notJson) {
            // a VAST document, or an answer the view's parser reports
        }
        if (json != null && json.has("error_code")) {
            fail(json.optString("error_msg", "No ad"));
        } else {
            onAdLoaded(body, json);
        }
    }
}
