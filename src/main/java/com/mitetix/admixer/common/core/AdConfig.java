package com.mitetix.admixer.common.core;

import com.mitetix.admixer.common.AdMixer;

import java.io.Serializable;
import java.net.URLEncoder;

/**
 * One ad request's settings, built by AdConfigBuilder from the media key, ad unit, format and size.
 */
public class AdConfig implements Serializable {
    private final String mediaKey;
    private final String adUnitId;
    private final String adFormat;
    private final int width;
    private final int height;
    private int interstitial;

    private AdConfig(AdConfigBuilder b) {
        mediaKey = b.mediaKey;
        adUnitId = b.adUnitId;
        adFormat = b.adFormat;
        width = b.width;
        height = b.height;
        interstitial = b.interstitial;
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

    /** The ad server's URL for one ad of this config. */
    String getRequestUrl() {
        try {
            return AdMixer.getInstance().getServerUrl() + "/ad?media_key=" + URLEncoder.encode(mediaKey, "UTF-8")
                    + "&adunit_id=" + URLEncoder.encode(adUnitId, "UTF-8") + "&format=" + adFormat
                    + "&interstitial=" + interstitial + "&width=" + width + "&height=" + height;
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class AdConfigBuilder {
        private final String mediaKey;
        private final String adUnitId;
        private final String adFormat;
        private final int width;
        private final int height;
        private int interstitial;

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

        public AdConfig build() {
            return new AdConfig(this);
        }
    }
}
