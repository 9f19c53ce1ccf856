package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetix.admixer.common.util.DisplayUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one HTML ad for its AdConfig from the ad server and shows it in a WebView. The load result
 * goes to the event handler as handleSingleEvent(1, 0 or 1, 0, reason); a link the ad's page
 * navigates to goes as handleSingleEvent(2, 0, 0, url) instead of being loaded in the WebView.
 */
public class BannerAdController extends AdController {
    /** One ad page made by createAdView. */
    static class WebItem {
        final WebView webView;

        WebItem(WebView webView) {
            this.webView = webView;
        }
    }

    final List<WebItem> webItems = new ArrayList<>();
    private Rect screenRect;
    private WebView webView;

    public BannerAdController(Context context, AdConfig adConfig) {
        super(context, adConfig);
    }

    /** An empty rect (a parent not laid out yet) falls back to the config's size in dp. */
    @Override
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

    /** Makes webView, one of webItems, the page whose links are reported. */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void stop() {
        super.stop();
        for (WebItem item : webItems) {
            item.webView.destroy();
        }
        webItems.clear();
        webView = null;
    }

    public View createAdView(int index, boolean visible) {
        WebView page = new WebView(context);
        page.getSettings().setJavaScriptEnabled(true);
        page.setBackgroundColor(0);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (eventHandler != null && view == webView) {
                    eventHandler.handleSingleEvent(2, 0, 0, url);
                }
                return true;
            }
        });
        page.loadDataWithBaseURL(null, adInfo.optString("html"), "text/html", "UTF-8", null);
        page.setVisibility(visible ? View.VISIBLE : View.GONE);
        webItems.add(new WebItem(page));
        webView = page;
        return page;
    }

    @Override
    void onAdLoaded(String body, JSONObject json) {
        if (json == null || !json.has("html")) {
            fail("Error Parsing Ad");
            return;
        }
        adInfo = json;
        eventHandler.handleSingleEvent(1, 0, 0, null);
    }
}
