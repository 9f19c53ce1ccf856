package com.mitetix.admixer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mitetix.admixer.common.AdMixer;

import org.junit.After;
import org.junit.Before;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stub.AdServer;

/** Starts the ad server stand-in on a free port and points the SDK at it. */
public abstract class ServerTestBase {
    protected AdServer server;

    @Before
    public void startServer() throws Exception {
        server = new AdServer(0, Paths.get("stubs/adserver/fixtures").toAbsolutePath());
        AdMixer.getInstance().setServerUrl(server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected boolean serverGot(String prefix) {
        return server.getRequests().stream().anyMatch(r -> r.startsWith(prefix));
    }

    protected static long logged(String text) {
        return org.robolectric.shadows.ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }

    protected void initMedia() {
        AdMixer.getInstance().initialize(org.robolectric.RuntimeEnvironment.getApplication(), "media-demo");
        waitUntil(() -> AdMixer.getInstance().getRTBCloseButtonDelay() == 3000);
    }
}
