package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Rect;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.AdCommandTask;
import com.mitetix.admixer.common.command.Command;

import org.json.JSONObject;

/**
 * Requests one native ad for its AdConfig. The load result goes to the event handler as
 * handleSingleEvent(1, 0, 0, the response as received) or handleSingleEvent(1, 1, 0, reason) when
 * the request failed or the server had no ad.
 */
public class NativeAdController implements Command.OnCommandCompletedListener {
    private final Context context;
    private final AdConfig adConfig;
    private AdEventHandler eventHandler;
    private AdCommandTask task;
    private JSONObject adInfo;
    Rect adRect;

    public NativeAdController(Context context, AdConfig adConfig) {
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

    /** The received ad's JSON, or null. */
    public JSONObject getAdInfo() {
        return adInfo;
    }

    @Override
    public void onComplete(Command command) {
        if (eventHandler == null) {
            return;
        }
        CommandData data = (CommandData) command.getData();
        String body = data.getJson().optString("data");
        String reason = body;
        if (data.isSuccess()) {
            JSONObject json = null;
            try {
                json = new JSONObject(body);
            } catch (Exception notJson) {
                // passed on as received: the view's parser reports it
            }
            if (json == null || !json.has("error_code")) {
                adInfo = json;
                eventHandler.handleSingleEvent(1, 0, 0, body);
                return;
            }
            reason = json.optString("error_msg", "No ad");
        }
        AdMixerLog.d("AdMixer native ad not received : " + reason);
        eventHandler.handleSingleEvent(1, 1, 0, reason);
    }
}
