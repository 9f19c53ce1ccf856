package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Rect;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.AdCommandTask;
import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.util.AdAssetParser;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import org.json.JSONObject;

/**
 * Requests the VAST for its AdConfig and parses it. The result goes to the event handler as
 * handleSingleEvent(1, 0, 0, videoAsset), the asset null when the VAST has no ad or does not
 * parse, or handleSingleEvent(1, 1, 0, reason) when the request failed or the server had no ad.
 */
public class VideoAdController implements Command.OnCommandCompletedListener {
    private final Context context;
    private final AdConfig adConfig;
    private AdEventHandler eventHandler;
    private AdCommandTask task;
    private JSONObject adInfo;
    private VideoAdAsset videoAsset;
    private AXAdVideoView videoView;
    Rect adRect;

    public VideoAdController(Context context, AdConfig adConfig) {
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

    /** The player of the loaded ad, reporting to the event handler. */
    public AXAdVideoView getVideoView() {
        if (videoView == null) {
            videoView = new AXAdVideoView(context, videoAsset, eventHandler);
        }
        return videoView;
    }

    /** The loaded ad's media file, as {"media_file": url}, or null before one loaded. */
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
            JSONObject error = null;
            try {
                error = new JSONObject(body);
            } catch (Exception vast) {
                // not the server's JSON answer: a VAST document
            }
            if (error == null || !error.has("error_code")) {
                VideoAdAsset asset = AdAssetParser.parseVideoAsset(body);
                videoAsset = asset;
                if (asset != null && asset.getMediaFileList() != null) {
                    adInfo = new JSONObject();
                    try {
                        adInfo.put("media_file", asset.getMediaFileList().get(0));
                    } catch (Exception ignored) {
                    }
                }
                eventHandler.handleSingleEvent(1, 0, 0, asset);
                return;
            }
            reason = error.optString("error_msg", "No ad");
        }
        AdMixerLog.d("AdMixer video ad not received : " + reason);
        eventHandler.handleSingleEvent(1, 1, 0, reason);
    }
}
