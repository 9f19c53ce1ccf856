/*
 * Turns ad server responses into asset objects. parseNativeAsset maps a native JSON object's
 * fields and nested objects onto a NativeAdAsset. parseVideoAsset walks VAST XML with a pull
 * parser and fills a VideoAdAsset from the tags of the first Ad element. Both catch every
 * exception and return null, so bad input, including a null string, yields the same failure value.
 */
package com.mitetix.admixer.common.util;

import android.util.Xml;

import com.mitetix.admixer.common.nativeads.NativeAdAsset;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the ad server's native ad JSON and VAST XML.
 */
public class AdAssetParser {

    /** The native ad in json, or null when it is not a JSON object. */
    public static NativeAdAsset parseNativeAsset(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            NativeAdAsset asset = new NativeAdAsset();
            // optString with a null fallback gives null for a missing key, so absent texts stay
            // null rather than empty.
            asset.title = obj.optString("title", null);
            asset.advertiser = obj.optString("advertiser", null);
            asset.description = obj.optString("description", null);
            asset.cta = obj.optString("cta", null);
            asset.iconImage = obj.optString("icon", null);
            asset.mainImage = obj.optString("main_image", null);
            asset.videoVAST = obj.optString("video_vast", null);
            // A missing or non-object nested value gives null, not an empty map.
            asset.privacy = toMap(obj.optJSONObject("privacy"));
            asset.link = toMap(obj.optJSONObject("link"));
            asset.clickTrackers = toMap(obj.optJSONObject("click_trackers"));
            asset.eventTrackers = toMap(obj.optJSONObject("event_trackers"));
            return asset;
        } catch (Exception e) {
            return null;
        }
    }

    private static HashMap<String, String> toMap(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        // Each value is stored in its string form, so a number or nested object arrives as text.
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, obj.optString(key));
        }
        return map;
    }

    /** The first ad of a VAST document (inline or wrapper), or null when it has none or does not parse. */
    public static VideoAdAsset parseVideoAsset(String vast) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(vast));
            VideoAdAsset asset = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                // A second Ad start tag ends the walk, so only the first ad's tags are kept; tags
                // before the first Ad are skipped by the next branch.
                if (tag.equals("Ad")) {
                    if (asset != null) {
                        break;
                    }
                    asset = new VideoAdAsset();
                } else if (asset == null) {
                    continue;
                } else if (tag.equals("Linear")) {
                    // skipoffset is passed through as written, and is null when the attribute is
                    // absent.
                    asset.setSkipOffset(parser.getAttributeValue(null, "skipoffset"));
                } else if (tag.equals("Tracking")) {
                    String event = parser.getAttributeValue(null, "event");
                    String offset = parser.getAttributeValue(null, "offset");
                    // nextText moves the parser to the element's end tag, so the loop's next call
                    // resumes after it.
                    String url = parser.nextText().trim();
                    // Progress offsets become whole-second keys: "00:00:05" is filed under "5",
                    // "00:01:30.500" under "90", and an offset TimeUtils cannot read, such as a
                    // percentage, under "0". A progress event with no offset falls to the next
                    // branch and is kept under "progress", while a Tracking tag with no event is
                    // dropped.
                    if ("progress".equals(event) && offset != null) {
                        add(asset.getTrackingEventProgressList(), String.valueOf(TimeUtils.toSeconds(offset)), url);
                    } else if (event != null) {
                        add(asset.getTrackingEventList(), event, url);
                    }
                } else if (tag.equals("VASTAdTagURI")) {
                    asset.setVASTAdTagURI(parser.nextText().trim());
                } else if (tag.equals("MediaFile")) {
                    asset.addMediaFile(parser.nextText().trim());
                } else if (tag.equals("Impression")) {
                    asset.getImpression().add(parser.nextText().trim());
                } else if (tag.equals("Error")) {
                    asset.getError().add(parser.nextText().trim());
                } else if (tag.equals("ClickThrough")) {
                    asset.getClickThrough().add(parser.nextText().trim());
                } else if (tag.equals("ClickTracking")) {
                    asset.getClickTracking().add(parser.nextText().trim());
                }
            }
            return asset;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Groups URLs by key, creating the list on first use; repeated URLs are kept in document
     * order.
     */
    private static void add(HashMap<String, ArrayList<String>> map, String key, String url) {
        ArrayList<String> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(url);
    }
}
