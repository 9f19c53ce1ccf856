/*
 * Wraps an InterstitialRewardVideoAdView and registers itself as that view's listener, so every
 * event passes through here before going to the app's AdListener with this object as sender.
 * Loading comes in two modes. loadRewardVideoAd loads only, and showRewardVideoAd plays the ad
 * once it has arrived. startRewardVideoAd loads and shows in one step. A skip or a failure stops
 * the inner view.
 */
package com.mitetix.admixer.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RewardInterstitialVideoAd implements AdListener {

    private final InterstitialRewardVideoAdView interstitialView;
    private AdListener listener;

    /**
     * Records which mode started the last load; showRewardVideoAd acts only after a load-only
     * start.
     */
    public boolean isLoadOnly = false;
    /**
     * Set when an ad arrives and cleared when it is shown, so one loaded ad is shown at most once.
     */
    public boolean hasInterstitial = false;

    public RewardInterstitialVideoAd(Context context) {
        interstitialView = new InterstitialRewardVideoAdView(context);
        interstitialView.setAdViewListener(this);
    }

    public void closeRewardVideoAd() {
        if (interstitialView != null) {
            interstitialView.closeInterstitialVideoAd();
        }
    }

    public void loadRewardVideoAd() {
        isLoadOnly = true;
        interstitialView.startLoad(true);
    }

    public void onDestroy() {
        stopRewardVideoAd();
    }

    @Override
    public void onEventAd(Object sender, AdEvent event) {
        // A skip stops loading before the app's listener hears it.
        if (AdEvent.SKIPPED.equals(event)) {
            stopRewardVideoAd();
        }
        if (null != listener) {
            this.listener.onEventAd(this, event);
        }
    }

    @Override
    public void onFailedToReceiveAd(Object sender, int errorCode, String description) {
        stopRewardVideoAd();
        if (null != listener) {
            this.listener.onFailedToReceiveAd(this, errorCode, description);
        }
    }

    @Override
    public void onReceivedAd(Object sender) {
        hasInterstitial = true;
        if (null != listener) {
            this.listener.onReceivedAd(this);
        }
    }

    public void setAdInfo(AdInfo adInfo) {
        interstitialView.setAdInfo(adInfo);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd() {


        // Both checks must pass: after startRewardVideoAd, or before any ad has arrived, this call
        // does nothing.
        if (!isLoadOnly) {
            return;
        }

        if (!hasInterstitial) {
            return;
        }

        hasInterstitial = false;
        interstitialView.showInterstitialVideoAd();
    }

    public void startRewardVideoAd() {
        isLoadOnly = false;
        interstitialView.startLoad(false);
    }

    public void stopRewardVideoAd() {
        interstitialView.stopLoad();
    }
}
