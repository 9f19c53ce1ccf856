package com.mitetix.admixer.ads;

/**
 * What an app hears from an ad; the sender is the public ad object the app created.
 */
public interface AdListener {
    void onReceivedAd(Object sender);

    void onFailedToReceiveAd(Object sender, int errorCode, String reason);

    void onEventAd(Object sender, AdEvent event);
}
