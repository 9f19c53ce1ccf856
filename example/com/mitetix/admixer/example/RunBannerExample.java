package com.mitetix.admixer.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;

import stub.AdServer;

/**
 * Starts the ad server stand-in on a free port and the example Activity under Robolectric, runs
 * its main thread for a few seconds and closes it. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class RunBannerExample {
    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0, Paths.get("stubs/adserver/fixtures").toAbsolutePath());
        Intent intent = new Intent().putExtra("server", server.getUrl());
        ActivityController<BannerExampleActivity> app = Robolectric.buildActivity(BannerExampleActivity.class, intent).setup();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        app.pause().stop().destroy();
        server.stop();
    }
}
