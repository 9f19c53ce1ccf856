/*
 * Holds the settings of one ad request, fixed once built. AdConfigBuilder takes the media key, ad
 * unit, format and size in its constructor and the optional values through chained setters. build
 * copies them into a new AdConfig through the private constructor. PopupOption parses the popup
 * button JSON into texts and ARGB colours at setPopupOption time, and getRequestUrl turns the
 * config into the ad server's query URL.
 */
package com.mitetix.admixer.common.core;

import android.graphics.Color;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.nativeads.NativeAdViewBinder;

import org.json.JSONObject;

import java.io.Serializable;
import java.net.URLEncoder;

/**
 * One ad request's settings, built by AdConfigBuilder from the media key, ad unit, format and size.
 */
public class AdConfig implements Serializable {
    /** In the order of AdInfo.InterstitialAdType, whose ordinal selects it. */
    public enum AdType {
        Basic, Popup
    }

    /** A Popup interstitial's buttons, read from the popup_option JSON; absent keys are defaults. */
    public static class PopupOption implements Serializable {
        private final boolean backKeyDisabled;
        private final boolean rightButton;
        private final String leftButtonText;
        private final String rightButtonText;
        private final int leftButtonColor;
        private final int rightButtonColor;
        private final int backgroundColor;

        /**
         * json must be non-null, and absent keys take the defaults shown. A colour that
         * Color.parseColor cannot read, such as "#FFF", throws IllegalArgumentException, which
         * escapes through AdConfigBuilder.setPopupOption.
         */
        PopupOption(JSONObject json) {
            // Key spellings, including the mixed-case "disable_backKey", must match the JSON
            // exactly or the default is used.
            backKeyDisabled = json.optBoolean("disable_backKey", false);
            rightButton = json.optBoolean("use_right_button", false);
            leftButtonText = json.optString("left_button_text", "닫기");
            rightButtonText = json.optString("right_button_text", "확인");
            leftButtonColor = Color.parseColor(json.optString("left_button_color", "#FFFFFF"));
            rightButtonColor = Color.parseColor(json.optString("right_button_color", "#2D7FF9"));
            backgroundColor = Color.parseColor(json.optString("button_frame_color", "#333333"));
        }

        public boolean isBackKeyDisabled() {
            return backKeyDisabled;
        }

        public boolean hasRightButton() {
            return rightButton;
        }

        public String getLeftButtonText() {
            return leftButtonText;
        }

        public String getRightButtonText() {
            return rightButtonText;
        }

        public int getLeftButtonColor() {
            return leftButtonColor;
        }

        public int getRightButtonColor() {
            return rightButtonColor;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }
    }

    private final String mediaKey;
    private final String adUnitId;
    private final String adFormat;
    private final int width;
    private final int height;
    /**
     * Sent unchanged in the query as interstitial=<value>.
     */
    private int interstitial;
    private int closeDelay;
    private boolean useBackgroundAlpha;
    private AdType adType = AdType.Basic;
    private PopupOption popupOption;
    /**
     * Java serialization skips this transient field, so a deserialized config has no binder.
     */
    private transient NativeAdViewBinder nativeViewBinder;
    private String videoType;
    private String videoPlacement;
    private boolean muteState;
    /**
     * getRequestUrl percent-encodes this as a single query value.
     */
    private String customParam;

    /**
     * Only build calls this, copying every builder field. Setter calls after build do not reach an
     * existing config, though configs built from one builder share its PopupOption and binder
     * objects.
     */
    private AdConfig(AdConfigBuilder b) {
        mediaKey = b.mediaKey;
        adUnitId = b.adUnitId;
        adFormat = b.adFormat;
        width = b.width;
        height = b.height;
        interstitial = b.interstitial;
        closeDelay = b.closeDelay;
        useBackgroundAlpha = b.useBackgroundAlpha;
        adType = b.adType;
        popupOption = b.popupOption;
        nativeViewBinder = b.nativeViewBinder;
        videoType = b.videoType;
        videoPlacement = b.videoPlacement;
        muteState = b.muteState;
        customParam = b.customParam;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAdFormat() {
        return adFormat;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public AdType getAdType() {
        return adType;
    }

    public PopupOption getPopupOption() {
        return popupOption;
    }

    /** Milliseconds before an interstitial's close button shows. */
    public int getCloseDelay() {
        return closeDelay;
    }

    public boolean isBackgroundAlphaEnabled() {
        return useBackgroundAlpha;
    }

    public NativeAdViewBinder getNativeViewBinder() {
        return nativeViewBinder;
    }

    public String getVideoType() {
        return videoType;
    }

    public String getVideoPlacement() {
        return videoPlacement;
    }

    public boolean getMuteState() {
        return muteState;
    }

    /** A reward ad's custom parameters, "cpl_key=value&...", or null. */
    public String getCustomParam() {
        return customParam;
    }

    /** The ad server's URL for one ad of this config. */
    String getRequestUrl() {
        try {
            return AdMixer.getInstance().getServerUrl() + "/ad?media_key=" + URLEncoder.encode(mediaKey, "UTF-8")
                    + "&adunit_id=" + URLEncoder.encode(adUnitId, "UTF-8") + "&format=" + adFormat
                    + "&interstitial=" + interstitial + "&width=" + width + "&height=" + height
                    + (videoType == null ? "" : "&video_type=" + URLEncoder.encode(videoType, "UTF-8"))
                    + (videoPlacement == null ? "" : "&video_placement=" + URLEncoder.encode(videoPlacement, "UTF-8"))
                    + (customParam == null ? "" : "&custom_param=" + URLEncoder.encode(customParam, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this only rethrows the checked exception
            // as an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Optional values left unset keep Java defaults: interstitial and close delay 0, background
     * alpha and mute false, the Basic type, and null for the popup option, binder, video values
     * and custom param.
     */
    public static class AdConfigBuilder {
        private final String mediaKey;
        private final String adUnitId;
        private final String adFormat;
        private final int width;
        private final int height;
        private int interstitial;
        private int closeDelay;
        private boolean useBackgroundAlpha;
        private AdType adType = AdType.Basic;
        private PopupOption popupOption;
        private NativeAdViewBinder nativeViewBinder;
        private String videoType;
        private String videoPlacement;
        private boolean muteState;
        private String customParam;

        public AdConfigBuilder(String mediaKey, String adUnitId, String adFormat, int width, int height) {
            this.mediaKey = mediaKey;
            this.adUnitId = adUnitId;
            this.adFormat = adFormat;
            this.width = width;
            this.height = height;
        }

        public AdConfigBuilder setInterstitial(int interstitial) {
            this.interstitial = interstitial;
            return this;
        }

        public AdConfigBuilder setCloseDelay(int closeDelay) {
            this.closeDelay = closeDelay;
            return this;
        }

        public AdConfigBuilder setUseBackgroundAlpha(boolean useBackgroundAlpha) {
            this.useBackgroundAlpha = useBackgroundAlpha;
            return this;
        }

        public AdConfigBuilder setAdType(AdType adType) {
            this.adType = adType;
            return this;
        }

        /**
         * The JSON is parsed right away, so a malformed colour fails here rather than at display;
         * passing null throws NullPointerException from the PopupOption constructor.
         */
        public AdConfigBuilder setPopupOption(JSONObject popupOption) {
            this.popupOption = new PopupOption(popupOption);
            return this;
        }

        public AdConfigBuilder setNativeViewBinder(NativeAdViewBinder nativeViewBinder) {
            this.nativeViewBinder = nativeViewBinder;
            return this;
        }

        public AdConfigBuilder setVideoType(String videoType) {
            this.videoType = videoType;
            return this;
        }

        public AdConfigBuilder setVideoPlacement(String videoPlacement) {
            this.videoPlacement = videoPlacement;
            return this;
        }

        public AdConfigBuilder setMuteState(boolean muteState) {
            this.muteState = muteState;
            return this;
        }

        public AdConfigBuilder setCustomParam(String customParam) {
            this.customParam = customParam;
            return this;
        }

        /**
         * Each call returns a new config built from the builder's current values.
         */
        public AdConfig build() {
            return new AdConfig(this);
        }
    }
}
