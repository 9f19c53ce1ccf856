/*
 * Points the SDK at the ad server named in the "server" extra and initializes it with a media key.
 * It then builds a vertical layout of a label and an AdView bound to one ad unit. The Activity is
 * the AdView's listener and prints each callback to standard output. It also passes pause, resume
 * and destroy on to the AdView.
 */
package com.mitetix.admixer.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitetix.admixer.ads.AdEvent;
import com.mitetix.admixer.ads.AdInfo;
import com.mitetix.admixer.ads.AdListener;
import com.mitetix.admixer.ads.AdView;
import com.mitetix.admixer.common.AdMixer;

/**
 * An app's screen with a banner, as an app writes it. The ad server's address comes in the
 * "server" extra (an app would use its own).
 */
public class BannerExampleActivity extends Activity implements AdListener {
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before initialize, which builds its config request from the server URL
        // set here; a missing extra sets null.
        AdMixer.getInstance().setServerUrl(getIntent().getStringExtra("server"));
        AdMixer.getInstance().initialize(this, "media-demo");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Banner example");
        layout.addView(text);

        adView = new AdView(this);
        adView.setAdInfo(new AdInfo("banner-main"));
        adView.setAdViewListener(this);
        layout.addView(adView);
        setContentView(layout);
    }

    @Override
    protected void onPause() {
        // The AdView is paused before the Activity itself, and in onResume it is resumed after the
        // Activity, so the two calls are nested inside the Activity's own.
        adView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.onResume();
    }

    @Override
    protected void onDestroy() {
        adView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onReceivedAd(Object sender) {
        System.out.println("[Example] onReceivedAd");
    }

    @Override
    public void onFailedToReceiveAd(Object sender, int errorCode, String reason) {
        System.out.println("[Example] onFailedToReceiveAd " + errorCode + " " + reason);
    }

    @Override
    public void onEventAd(Object sender, AdEvent event) {
        System.out.println("[Example] onEventAd " + event);
    }
}
