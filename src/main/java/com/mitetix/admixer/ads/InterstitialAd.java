/*
 * Wraps an InterstitialAdView behind the listener interface and relays its events to the app's
 * listener, with this object as sender. The inner view is created only for an Activity context;
 * otherwise load and start calls report a failure to the listener. loadInterstitial loads in
 * load-only mode, and showInterstitial shows the ad only after onReceivedAd has set
 * hasInterstitial. startInterstitial loads in showing mode instead. Close events and failures stop
 * loading.
 */
package com.mitetix.admixer.ads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import com.mitetix.admixer.common.AdMixerLog;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class InterstitialAd implements AdListener {

	public InterstitialAd(Context context) {
		if (null == context) {
			return;
		}
		
        // A non-Activity context leaves interstitialAdView null, and every later call checks for
        // that.
        if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                interstitialAdView = new InterstitialAdView(context);
                interstitialAdView.setAdViewListener(this);
            } else {
                AdMixerLog.d("InterstitialAd", "InterstitialAdView require activity context.");
            }
        }
	}

	public void closeInterstitial() {
		if (interstitialAdView != null) {
			interstitialAdView.closeInterstitial();
		}
	}
	
	public void loadInterstitial() {
		// Set before loading so that showInterstitial later accepts the loaded ad.
		isLoadOnly = true;
        if (null != interstitialAdView) {
            interstitialAdView.startLoad(true);
        } else {
            stopInterstitial();
            if (null != listener) {
                listener.onFailedToReceiveAd(this, -2147483647, "InterstitialAdView require activity context.");
            }
        }
	}

	public void onDestroy() {
		stopInterstitial();
	}
	
	@Override
	public void onEventAd(Object sender, AdEvent event) {
        // Loading is stopped before the listener sees CLOSE.
        if (AdEvent.CLOSE.equals(event)) {
            stopInterstitial();
        }
        
        if (null != listener) {
            listener.onEventAd(this, event);
        }
	}

	@Override
	public void onFailedToReceiveAd(Object sender, int error, String reason) {
		stopInterstitial();
		if (null != listener) {
			listener.onFailedToReceiveAd(this, error, reason);
		}
	}

	@Override
	public void onReceivedAd(Object sender) {
		hasInterstitial = true;
		if (null != listener) {
			listener.onReceivedAd(this);
		}
	}
	
	public void setAdInfo(AdInfo ai) {
	    if (null != interstitialAdView) {
	        interstitialAdView.setAdInfo(ai);
	    }
    }
	
	public void setAdListener(AdListener adListener) {
		listener = adListener;
    }
	
	public void showInterstitial() {
		// Shows only an ad loaded in load-only mode; the flag is cleared first, so each loaded ad
		// is shown at most once.
		if (!isLoadOnly) {
			return;
		}

		if (!hasInterstitial) {
			return;
		}
		
		hasInterstitial = false;
        if (null != interstitialAdView) {
            interstitialAdView.showInterstitial();
        }
	}

	/**
	 * start/stop
	 */
	public void startInterstitial() {
		// Clearing load-only mode makes showInterstitial do nothing until loadInterstitial is
		// called again.
		isLoadOnly = false;
        if (null != interstitialAdView) {
            interstitialAdView.startLoad(false);
        } else {
            stopInterstitial();
            if (null != listener) {
                listener.onFailedToReceiveAd(this, -2147483647, "InterstitialAdView require activity context.");
            }
        }
	}

	public void stopInterstitial() {
		if (interstitialAdView != null) {
			interstitialAdView.stopLoad();
		}
	}

	/**
	 * base variable
	 */
    private AdListener listener = null;
    private InterstitialAdView interstitialAdView = null;

	/**
	 * inner flag
	 */
	public boolean hasInterstitial = false;
	public boolean isLoadOnly = false;
}
