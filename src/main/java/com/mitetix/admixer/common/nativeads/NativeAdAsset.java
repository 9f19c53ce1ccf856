package com.mitetix.admixer.common.nativeads;

import java.util.HashMap;

/**
 * A parsed native ad: its texts, image URLs, optional VAST, privacy icon ("imageurl",
 * "clickurl"), links to open on a click, and click and event (impression) tracker URLs by name.
 * AdAssetParser fills the fields.
 */
public class NativeAdAsset {
    public String title;
    public String advertiser;
    public String description;
    public String cta;
    public String iconImage;
    public String mainImage;
    public String videoVAST;
    public HashMap<String, String> privacy;
    public HashMap<String, String> link;
    public HashMap<String, String> clickTrackers;
    public HashMap<String, String> eventTrackers;

    public String getTitle() {
        return title;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getDescription() {
        return description;
    }

    public String getCta() {
        return cta;
    }

    public String getIconImage() {
        return iconImage;
    }

    public String getMainImage() {
        return mainImage;
    }

    public String getVideoVAST() {
        return videoVAST;
    }

    public void setVideoVAST(String videoVAST) {
        this.videoVAST = videoVAST;
    }

    public HashMap<String, String> getPrivacy() {
        return privacy;
    }

    public HashMap<String, String> getLink() {
        return link;
    }

    public HashMap<String, String> getClickTrackers() {
        return clickTrackers;
    }

    public HashMap<String, String> getEventTrackers() {
        return eventTrackers;
    }
}
