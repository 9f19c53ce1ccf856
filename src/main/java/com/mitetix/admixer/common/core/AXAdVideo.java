/*
 * Hosts a video ad and relays its events to a listener of no fixed type. sendCommand drives it:
 * load builds a video AdConfig and starts a VideoAdController with this view as its event handler,
 * and handleSingleEvent maps the controller's response types to named listener events. On a
 * successful load the controller's video view is added here. The listener must already be set,
 * because showAd drops the result while it is null.
 */
package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.core.AdConfig.AdConfigBuilder;
import com.mitetix.admixer.common.util.DisplayUtils;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class AXAdVideo extends RelativeLayout implements AdEventHandler {
    private Context context;
    private VideoAdController controller;
    private Object listener;
    /**
     * Null until showAd adds the controller's view, and null again after stop; pauseVideo checks
     * it.
     */
    private AXAdVideoView videoView;

    public AXAdVideo(Context ctx) {
        super(ctx);
    }

    /**
     * Code 3 expects a Context in param1 and the JSON config in param2. Code 6 returns the
     * controller's ad info, or null before a load.
     */
    public Object sendCommand(int cmd, Object param1, Object param2) {
        // 1: set listener, 3: load, 4: stop, 6: ad info, 7: pause
        switch (cmd) {
            case 3:
                load((Context) param1, (JSONObject) param2);
                break;
            case 4:
                stop();
                break;
            case 6:
                if (controller != null)
                    return controller.getAdInfo();
                else
                    return null;
            case 7:
                pauseVideo();
                break;
            case 1:
                setListener(param1);
                break;
        }
        return null;
    }

    void setListener(Object listener) {
        this.listener = listener;
    }

    /**
     * Reads media_key, adunit_id, width, height, isInterstitial, videoType and videoPlacement. A
     * missing key reports onFailedToReceiveAd before any field changes. Only one load runs until
     * stop clears the controller.
     */
    private void load(Context ctx, JSONObject config) {
        if (controller != null) {
            AdMixerLog.d("AdMixer Video Already Loaded");
            return;
        }

        try {
            AdConfig adConfig = new AdConfigBuilder(
                    config.getString("media_key"),
                    config.getString("adunit_id"),
                    "video",
                    config.getInt("width"),
                    config.getInt("height")
            ).setInterstitial(config.getInt("isInterstitial"))
                    .setVideoType(config.getString("videoType"))
                    .setVideoPlacement(config.getString("videoPlacement")).build();

            context = ctx;
            controller = new VideoAdController(ctx, adConfig);
            controller.setEventHandler(this);

            int width = DisplayUtils.dpToPx(ctx, config.getInt("width"));
            int height = DisplayUtils.dpToPx(ctx, config.getInt("height"));

            Rect adRect = new Rect(0, 0, width, height);

            controller.setAdRect(adRect);
            controller.loadAd();

        } catch (JSONException e) {
            AdMixerLog.d("AdMixer Video Load Failed : errorCode - 1, errorMsg : Error Parsing Ad Info");
            dispatchEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
        }
    }

    /**
     * Does nothing before a load. Afterwards it frees the controller so load can run again, and it
     * silences the listener.
     */
    private void stop() {
        if (controller == null)
            return;
        AdMixerLog.d("AdMixer VideoAd Stopping");
        controller.stop();
        controller = null;
        listener = null;

        videoView = null;

        removeAllViews();
        AdMixerLog.d("AdMixer VideoAd Stopped");
    }

    private void pauseVideo() {
        if (videoView != null) {
            videoView.onPause();
        }
    }

    /**
     * Type 1 is the load result. Types 1003 to 1007 become listener events with result 0, and any
     * other type is only logged.
     */
    @Override
    public void handleSingleEvent(int responseType, int code, int errorCode, Object param) {
        AdMixerLog.d("handleSingleEvent : " + responseType + " / paramObj : " + (param != null ? param : ""));
        switch (responseType) {
            case 1:
                showAd(code, param);
                break;
            case 1005:
                dispatchEvent("onClickedAd", 0, null);
                break;
            case 1003:
                dispatchEvent("onClosedAd", 0, null);
                break;
            case 1004:
                dispatchEvent("onDisplayedAd", 0, null);
                break;
            case 1006:
                dispatchEvent("onCompletion", 0, null);
                break;
            case 1007:
                dispatchEvent("onSkipped", 0, null);
                break;
        }
    }

    private void showAd(int result, Object paramObj) {
        if (listener == null)
            return;
        if (result == 0) {
            AdMixerLog.d("AdMixer videoAd received ad");
            setBackgroundColor(Color.BLACK);
            // The video spans the full width and takes the height it needs, over a black
            // background.
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            videoView = controller.getVideoView();
            addView(videoView, lp);
            dispatchEvent("onReceivedAd", 0, null);
        } else {
            AdMixerLog.d("AdMixer videoAd failed to receive ad");
            dispatchEvent("onFailedToReceiveAd", result, paramObj);
        }
    }

    /**
     * Calls a public responseAXEvent(Object, String, Integer, Object) on the listener by
     * reflection. Any error is printed and never reaches the caller.
     */
    private void dispatchEvent(String type, int result, Object arg) {
        if (listener == null) {
            return;
        }

        try {
            Class cls = listener.getClass();
            Method m = cls.getMethod("responseAXEvent", Object.class, String.class, Integer.class, Object.class);
            m.invoke(listener, this, type, result, arg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
