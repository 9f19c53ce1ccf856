/*
 * Hosts a banner ad and relays its events to a listener of no fixed type. The parent bounds (code
 * 2) are meant to arrive before start (code 3), because start hands those bounds to a new
 * BannerAdController as its ad rect. The controller answers through handleSingleEvent. A load
 * result adds the controller's ad view, tinted from the ad info when possible, and a click event
 * opens the given URL and reports onClickedAd if it opened.
 */
package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.core.AdConfig.AdConfigBuilder;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class AXAdView extends RelativeLayout implements AdEventHandler {
    BannerAdController controller = null;
    Object listener;
    /**
     * Null until code 2 sets it; only start reads it.
     */
    Rect parentRect;

    public AXAdView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Unlike the native and video views, start takes the JSON config in param1 and uses this
     * view's own context. Only code 6 returns a value.
     */
    public Object sendCommand(int cmd, Object param1, Object param2) {
        // 1: set listener, 2: parent rect, 3: start, 4: stop, 6: ad info
        switch (cmd) {
            case 3:
                start((JSONObject) param1);
                break;
            case 4:
                stop();
                break;
            case 6:
                if (controller != null)
                    return controller.getAdInfo();
                break;
            case 2:
                setParentRect((Rect) param1);
                break;
            case 1:
                setListener(param1);
                break;
        }
        return null;
    }

    void setParentRect(Rect bounds) {
        parentRect = bounds;
    }

    void setListener(Object listener) {
        this.listener = listener;
    }

    /**
     * Reads media_key, adunit_id, width and height. A missing key reports onFailedToReceiveAd and
     * leaves controller null, so start may be called again.
     */
    void start(JSONObject config) {
        if (controller != null) {
            AdMixerLog.d("AdMixer Banner Already Started");
            return;
        }

        try {
            AdConfig adConfig = new AdConfigBuilder(
                    config.getString("media_key"),
                    config.getString("adunit_id"),
                    "banner",
                    config.getInt("width"),
                    config.getInt("height")
            ).setInterstitial(0).build();

            controller = new BannerAdController(getContext(), adConfig);
            controller.setEventHandler(this);
            controller.setAdRect(parentRect);
            controller.loadAd();

            AdMixerLog.d("AdMixer Banner Started");

        } catch (JSONException e) {
            AdMixerLog.d("AdMixer Banner Load Failed : errorCode - 1, errorMsg : Error Parsing Ad Info");
            dispatchEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
        }
    }

    /**
     * Does nothing before start. Afterwards it frees the controller so start can run again, and it
     * silences the listener.
     */
    private void stop() {
        if (controller == null)
            return;

        AdMixerLog.d("AdMixer Banner Stopping");
        controller.stop();
        controller = null;
        listener = null;
        removeAllViews();
        AdMixerLog.d("AdMixer Banner Stopped");
    }


    @Override
    public void handleSingleEvent(int responseType, int code, int errorCode, Object param) {
        switch (responseType) {
            case 1:
                handleLoadResult(code, (String) param);
                break;

            case 2:
                // The param is the URL to open; onClickedAd is reported only when LinkOpener
                // opened it.
                if (LinkOpener.openLink(getContext(), (String) param)) {
                    dispatchEvent("onClickedAd", 0, null);
                }
                break;
        }
    }

    /**
     * Result 0 adds the ad view and reports onReceivedAd. Any other result goes to the listener
     * with its code and reason.
     */
    void handleLoadResult(int result, String reason) {
        if (result == 0) {
            AdMixerLog.d("AdMixer Banner Loaded");

            try {
                JSONObject adInfo = controller.getAdInfo();
                // ext_color is read as six hex digits, RRGGBB: "1A2B3C" gives red 26, green 43 and
                // blue 60. A missing key, a string that is too short or a bad digit throws and is
                // ignored, which leaves the transparent background.
                String bgColor = adInfo.getString("ext_color");
                if (bgColor.length() > 0) {
                    int r = Integer.parseInt(bgColor.substring(0, 2), 16);
                    int g = Integer.parseInt(bgColor.substring(2, 4), 16);
                    int b = Integer.parseInt(bgColor.substring(4, 6), 16);
                    setBackgroundColor(Color.rgb(r, g, b));
                }
            } catch (Throwable ignored) {

            }

            // The ad view is sized to the controller's ad rect, in pixels.
            int width = controller.adRect.width();
            int height = controller.adRect.height();
            LayoutParams lp = new LayoutParams(width, height);
            View adView = controller.createAdView(0, true);
            addView(adView, lp);
            dispatchEvent("onReceivedAd", 0, null);
        } else {
            AdMixerLog.d("AdMixer Banner Load Failed : errorCode - " + result + ", errorMsg : " + reason);
            dispatchEvent("onFailedToReceiveAd", result, reason);
        }
    }

    /**
     * Calls a public responseAXEvent(Object, String, Integer, Object) on the listener by
     * reflection, with the int result boxed to Integer. Errors are printed and swallowed.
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
