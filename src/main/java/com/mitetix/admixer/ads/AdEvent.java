/*
 * Kinds of ad events an AdListener receives through onEventAd.
 */
package com.mitetix.admixer.ads;

public enum AdEvent {
    CLICK, DISPLAYED, CLOSE, SKIPPED, COMPLETION, LEFT_CLICK, RIGHT_CLICK
}
