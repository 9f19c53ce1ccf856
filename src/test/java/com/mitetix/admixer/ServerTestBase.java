/*
 * Base for tests that run the SDK against a local ad server. Before each test an AdServer on a
 * free port serves files from stubs/adserver/fixtures, and the SDK's server URL is pointed at it;
 * after each test the server is stopped. waitUntil runs the Robolectric main looper between
 * checks, so callbacks posted to the main thread run while the test polls. serverGot and logged
 * report what the server received and what was logged. SilentServer lets a test hold requests open
 * with no reply.
 */
package com.mitetix.admixer;

import static org.junit.Assert.fail;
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
        // Port 0 lets the server choose a free port, so its URL is only known once it has been
        // constructed.
        server = new AdServer(0, Paths.get("stubs/adserver/fixtures").toAbsolutePath());
        AdMixer.getInstance().setServerUrl(server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails, printing the log, after five seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The deadline uses the wall clock, not looper time, so idleFor calls made elsewhere do
        // not use it up.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Prints every captured log line before failing, so a timeout shows what the SDK
                // did.
                org.robolectric.shadows.ShadowLog.getLogs().forEach(l -> System.out.println("LOG " + l.tag + " " + l.msg));
                fail("timed out");
            }
            // Runs the tasks already due on the main looper without moving its clock; delayed
            // tasks still need idleFor.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background network threads time to receive replies.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected boolean serverGot(String prefix) {
        // Matches by prefix, so a request such as "GET /log/click?..." counts for the prefix "GET
        // /log/click".
        return server.getRequests().stream().anyMatch(r -> r.startsWith(prefix));
    }

    /** A server that takes connections and never answers; closing it drops them. */
    protected static class SilentServer implements AutoCloseable {
        private final java.net.ServerSocket socket = new java.net.ServerSocket(0);
        /**
         * A copy-on-write list, because the accept thread adds to it while the test thread reads
         * its size or removes from it.
         */
        private final java.util.List<java.net.Socket> held = new java.util.concurrent.CopyOnWriteArrayList<>();

        public SilentServer() throws java.io.IOException {
            // Accepts until the listening socket is closed. The IOException that closing causes
            // ends the loop.
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        held.add(socket.accept());
                    }
                } catch (java.io.IOException closed) {
                }
            });
            // A daemon thread, so an unclosed server does not keep the JVM running.
            accept.setDaemon(true);
            accept.start();
        }

        public String getUrl() {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }

        public int connections() {
            return held.size();
        }

        /** Answers the oldest request still held with an HTTP 500. */
        public void failFirst() throws java.io.IOException {
            // The socket is removed from held and closed after the reply. With nothing held,
            // remove(0) throws.
            try (java.net.Socket first = held.remove(0)) {
                first.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
        }

        @Override
        public void close() throws java.io.IOException {
            // Closing the listening socket first stops the accept thread. Each held connection is
            // then dropped, so waiting clients see the connection end.
            socket.close();
            for (java.net.Socket s : held) {
                s.close();
            }
        }
    }

    protected static long logged(String text) {
        // Counts matching log lines across the whole test, not occurrences within a line.
        return org.robolectric.shadows.ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }

    protected void initMedia() {
        AdMixer.getInstance().initialize(org.robolectric.RuntimeEnvironment.getApplication(), "media-demo");
        // The close-button delay reads 3000 only once the fetched config has been applied, so ad
        // calls made after this see an initialized SDK.
        waitUntil(() -> AdMixer.getInstance().getRTBCloseButtonDelay() == 3000);
    }
}
