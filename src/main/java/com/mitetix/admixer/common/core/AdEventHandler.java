package com.mitetix.admixer.common.core;

/**
 * Receives a controller's events. responseType 1 is the load result (code 0 = loaded, otherwise
 * failed with the reason in param), 2 a link the ad asked to open (the URL in param); video
 * players add 1003 close, 1004 displayed, 1005 click, 1006 completion and 1007 skip.
 */
public interface AdEventHandler {
    void handleSingleEvent(int responseType, int code, int errorCode, Object param);
}
