package com.mitetix.admixer.common.videoads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A parsed VAST ad: what to play, where to send the viewer, and the tracker URLs for each event.
 * A wrapper has a VAST ad tag URI and no media files until the VAST it points to is read.
 */
public class VideoAdAsset implements Serializable {
    /** VAST tracking event names. */
    public enum TrackingEvent {
        CREATIVE_VIEW("creativeView"), START("start"), FIRST_QUARTILE("firstQuartile"), MID_POINT("midpoint"),
        THIRD_QUARTILE("thirdQuartile"), COMPLETE("complete"), MUTE("mute"), UN_MUTE("unmute"), PAUSE("pause"),
        SKIP("skip");

        private final String name;

        TrackingEvent(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private String vastAdTagURI;
    private String skipOffset;
    private ArrayList<String> mediaFileList;
    private final ArrayList<String> impression = new ArrayList<>();
    private final ArrayList<String> error = new ArrayList<>();
    private final ArrayList<String> clickThrough = new ArrayList<>();
    private final ArrayList<String> clickTracking = new ArrayList<>();
    private final HashMap<String, ArrayList<String>> trackingEventList = new HashMap<>();
    private final HashMap<String, ArrayList<String>> trackingEventProgressList = new HashMap<>();

    public String getVASTAdTagURI() {
        return vastAdTagURI;
    }

    public void setVASTAdTagURI(String vastAdTagURI) {
        this.vastAdTagURI = vastAdTagURI;
    }

    /** "HH:MM:SS", or null when the ad says nothing. */
    public String getSkipOffset() {
        return skipOffset;
    }

    public void setSkipOffset(String skipOffset) {
        this.skipOffset = skipOffset;
    }

    /** Media file URLs, or null when the VAST has none. */
    public ArrayList<String> getMediaFileList() {
        return mediaFileList;
    }

    public void addMediaFile(String url) {
        if (mediaFileList == null) {
            mediaFileList = new ArrayList<>();
        }
        mediaFileList.add(url);
    }

    public ArrayList<String> getImpression() {
        return impression;
    }

    public ArrayList<String> getError() {
        return error;
    }

    public ArrayList<String> getClickThrough() {
        return clickThrough;
    }

    public ArrayList<String> getClickTracking() {
        return clickTracking;
    }

    /** Tracker URLs by event name. */
    public HashMap<String, ArrayList<String>> getTrackingEventList() {
        return trackingEventList;
    }

    /** Progress tracker URLs by offset in whole seconds ("3"). */
    public HashMap<String, ArrayList<String>> getTrackingEventProgressList() {
        return trackingEventProgressList;
    }
}
