package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.AdCommandTask;
import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.util.DisplayUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one HTML ad for its AdConfig from the ad server and shows it in a WebView. The load result
 * goes to the event handler as handleSingleEvent(1, 0 or 1, 0, reason); a link the ad's page
 * navigates to goes as handleSingleEvent(2, 0, 0, url) instead of being loaded in the WebView.
 */
public class BannerAdController implements Command.OnCommandCompletedListener {
    /** One ad page made by createAdView. */
    static class WebItem {
        final WebView webView;

        WebItem(WebView webView) {
            this.webView = webView;
        }
    }

    final List<WebItem> webItems = new ArrayList<>();
    final Context context;
    final AdConfig adConfig;
    Rect adRect;
    private Rect screenRect;
    private AdEventHandler eventHandler;
    private AdCommandTask task;
    private JSONObject adInfo;
    private WebView webView;

    public BannerAdController(Context context, AdConfig adConfig) {
        this.context = context;
        this.adConfig = adConfig;
    }

    public void setEventHandler(AdEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /** An empty rect (a parent not laid out yet) falls back to the config's size in dp. */
    public void setAdRect(Rect rect) {
        if (rect == null || rect.isEmpty()) {
            rect = new Rect(0, 0, DisplayUtils.dpToPx(context, adConfig.getWidth()), DisplayUtils.dpToPx(context, adConfig.getHeight()));
        }
        adRect = rect;
    }

    /** The screen area an interstitial may fill. */
    public void setScreenRect(Rect screenRect) {
        this.screenRect = screenRect;
    }

    /** How much the ad rect is scaled to fit the screen rect; 1 without one. */
    public float getScale() {
        if (screenRect == null || screenRect.isEmpty()) {
            return 1f;
        }
        return Math.min((float) screenRect.width() / adRect.width(), (float) screenRect.height() / adRect.height());
    }

    /** Makes webView, one of webItems, the page whose links are reported and that stop destroys. */
    public void setWebView(WebView webView) {
        this.webView = webView;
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
        for (WebItem item : webItems) {
            item.webView.destroy();
        }
        webItems.clear();
        webView = null;
    }

    /** The received ad's JSON, or null before one arrived. */
    public JSONObject getAdInfo() {
        return adInfo;
    }

    public View createAdView(int index, boolean visible) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(0);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (eventHandler != null) {
                    eventHandler.handleSingleEvent(2, 0, 0, url);
                }
                return true;
            }
        });
        webView.loadDataWithBaseURL(null, adInfo.optString("html"), "text/html", "UTF-8", null);
        webView.setVisibility(visible ? View.VISIBLE : View.GONE);
        webItems.add(new WebItem(webView));
        return webView;
    }

    @Override
    public void onComplete(Command command) {
        if (eventHandler == null) {
            return;
        }
        CommandData data = (CommandData) command.getData();
        String body = data.getJson().optString("data");
        String reason;
        if (!data.isSuccess()) {
            reason = body;
        } else {
            try {
                JSONObject json = new JSONObject(body);
                if (json.has("html")) {
                    adInfo = json;
                    eventHandler.handleSingleEvent(1, 0, 0, null);
                    return;
                }
                reason = json.optString("error_msg", "No ad");
            } catch (Exception e) {
                reason = "Error Parsing Ad : " + e.getMessage();
            }
        }
        AdMixerLog.d("AdMixer ad not received : " + reason);
        eventHandler.handleSingleEvent(1, 1, 0, reason);
    }
}
