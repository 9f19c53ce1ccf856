package com.mitetix.admixer.ads;

import android.app.Activity;

import com.mitetix.admixer.ServerTestBase;

import org.junit.Before;
import org.robolectric.Robolectric;

/** An app's Activity and listener, with the SDK set up against the stand-in. */
public abstract class AdTestBase extends ServerTestBase {
    protected Activity activity;
    protected final RecordingListener listener = new RecordingListener();

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        initMedia();
    }

    protected long adRequests() {
        return server.getRequests().stream().filter(r -> r.startsWith("GET /ad?")).count();
    }
}
