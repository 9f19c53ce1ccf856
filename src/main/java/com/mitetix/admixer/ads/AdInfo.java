package com.mitetix.admixer.ads;

import java.util.Map;

/**
 * What an app tells an ad about the ad unit it shows.
 */
public class AdInfo {
    /** Basic: the ad with a close button; Popup: the ad above a strip of buttons. */
    public enum InterstitialAdType {
        Basic, Popup
    }

    /** A Popup interstitial's buttons; colours as "#RRGGBB", null for the default. */
    public static class PopupAdOption {
        public boolean isDisableBackKey;
        public boolean isUseRightButton;
        public String leftButtonText;
        public String leftButtonColor;
        public String rightButtonText;
        public String rightButtonColor;
        public String buttonFrameColor;
    }

    private final String adUnitId;
    private boolean retry = true;
    private long interstitialTimeout;
    private int maxRetryCountInSlot = -1;
    private InterstitialAdType interstitialAdType = InterstitialAdType.Basic;
    private PopupAdOption popupAdOption;
    private boolean useBackgroundAlpha = true;
    private boolean muteState;
    private Map<String, String> customParams;

    public AdInfo(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** A retry unit loads again after a failure and rolls to the next ad; others stop. */
    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    /** Milliseconds an interstitial may take to load; 0 or less for the default. */
    public long getInterstitialTimeout() {
        return interstitialTimeout;
    }

    public void setInterstitialTimeout(long interstitialTimeout) {
        this.interstitialTimeout = interstitialTimeout;
    }

    /** Retries of one load slot; -1 for no limit. */
    public int getMaxRetryCountInSlot() {
        return maxRetryCountInSlot;
    }

    public void setMaxRetryCountInSlot(int maxRetryCountInSlot) {
        this.maxRetryCountInSlot = maxRetryCountInSlot;
    }

    public InterstitialAdType getInterstitialAdType() {
        return interstitialAdType;
    }

    public void setInterstitialAdType(InterstitialAdType interstitialAdType) {
        this.interstitialAdType = interstitialAdType;
    }

    public PopupAdOption getPopupAdOption() {
        return popupAdOption;
    }

    public void setPopupAdOption(PopupAdOption popupAdOption) {
        this.popupAdOption = popupAdOption;
    }

    /** Whether an interstitial dims the screen behind it. */
    public boolean isUseBackgroundAlpha() {
        return useBackgroundAlpha;
    }

    public void setUseBackgroundAlpha(boolean useBackgroundAlpha) {
        this.useBackgroundAlpha = useBackgroundAlpha;
    }

    /** Whether a video ad starts muted. */
    public boolean getMuteState() {
        return muteState;
    }

    public void setMuteState(boolean muteState) {
        this.muteState = muteState;
    }

    /** A reward video's parameters, sent to the ad server as cpl_key=value pairs; or null. */
    public Map<String, String> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, String> customParams) {
        this.customParams = customParams;
    }
}
