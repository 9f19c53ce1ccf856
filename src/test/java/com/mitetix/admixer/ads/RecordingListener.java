package com.mitetix.admixer.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps what an ad told the app, as "received", "failed CODE REASON" or the event's name. */
public class RecordingListener implements AdListener {
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onReceivedAd(Object sender) {
        events.add("received");
    }

    @Override
    public void onFailedToReceiveAd(Object sender, int errorCode, String reason) {
        events.add("failed " + errorCode + " " + reason);
    }

    @Override
    public void onEventAd(Object sender, AdEvent event) {
        events.add(event.name());
    }

    public long count(String event) {
        return events.stream().filter(e -> e.startsWith(event)).count();
    }
}
