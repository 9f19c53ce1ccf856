/*
 * Wraps an InterstitialVideoAdView for app code. It creates the view, registers itself as the
 * view's listener and relays the callbacks to the app's own AdListener with itself as the sender.
 * loadInterstitialVideoAd loads with load-only on so showInterstitialVideoAd can display the ad
 * later, while startInterstitialVideoAd loads with it off, after which this class's show method
 * does nothing. Skipped ads, failures and onDestroy all stop the view's load.
 */
package com.mitetix.admixer.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class InterstitialVideoAd implements AdListener {

	/**
	 * True after loadInterstitialVideoAd and false after startInterstitialVideoAd;
	 * showInterstitialVideoAd acts only while it is true.
	 */
	public boolean isLoadOnly = false;
	private final InterstitialVideoAdView adView;
	private AdListener listener;
	/**
	 * Set on receipt and cleared when shown, so each received ad is shown once from here.
	 */
	public boolean hasInterstitial = false;

	public InterstitialVideoAd(Context context) {
		this.adView = new InterstitialVideoAdView(context);
		this.adView.setAdViewListener(this);
	}

	/**
	 * Close interstitial video ad.
	 */
	public void closeInterstitialVideoAd() {
		
		if (this.adView != null) {
			this.adView.closeInterstitialVideoAd();
		}
		
	}

	public void loadInterstitialVideoAd() {
		this.isLoadOnly = true;
		this.adView.startLoad(this.isLoadOnly);
	}

	public void onDestroy() {
		stopInterstitialVideoAd();
	}

	@Override
	public void onEventAd(Object sender, AdEvent event) {
		
		if (AdEvent.SKIPPED.equals(event)) {
			// The load is stopped before the listener hears SKIPPED.
			stopInterstitialVideoAd();
		}
		
		if (this.listener != null) {
			this.listener.onEventAd(this, event);
		}
		
	}

	@Override
	public void onFailedToReceiveAd(Object sender, int errorCode, String msg) {
		
		stopInterstitialVideoAd();
		
		if (this.listener != null) {
			this.listener.onFailedToReceiveAd(this, errorCode, msg);
		}
		
	}

	@Override
	public void onReceivedAd(Object sender) {
		
		this.hasInterstitial = true;
		
		if (this.listener != null) {
			this.listener.onReceivedAd(this);
		}
		
	}

	public void setAdInfo(AdInfo item) {
		this.adView.setAdInfo(item);
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void showInterstitialVideoAd() {
		
		// Needs a prior loadInterstitialVideoAd and a received ad; otherwise the call does
		// nothing.
		if (!this.isLoadOnly) {
			return;
		}
		
		if (!this.hasInterstitial) {
			return;
		}
		
		this.hasInterstitial = false;
		this.adView.showInterstitialVideoAd();
		
	}

	public void startInterstitialVideoAd() {
		this.isLoadOnly = false;
		this.adView.startLoad(this.isLoadOnly);
	}

	public void stopInterstitialVideoAd() {
		this.adView.stopLoad();
	}

}
