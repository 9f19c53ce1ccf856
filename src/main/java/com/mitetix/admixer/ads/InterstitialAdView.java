/*
 * Drives one interstitial ad slot for the banner format. createAdView starts a timeout timer,
 * builds a JSON settings object and hands it to a new AXAdInterstitial through numbered
 * sendCommand calls, and that object reports back by event name through responseAXEvent. Received,
 * failed, displayed, clicked and closed events update the hasAd and closed flags and are relayed
 * to the single AdListener. Handler message 5 is the load timeout and message 6 a delayed reload,
 * and both end in loadAds; failures before the timeout are retried after 7 seconds within the
 * slot's retry limit, and stopLoad clears both messages and the timeout flag.
 */
package com.mitetix.admixer.ads;

import android.content.Context;
import android.os.Message;

import androidx.annotation.NonNull;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.core.AXAdInterstitial;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAdView extends BaseAdView {

	/**
	 * Set when an ad arrives and cleared as soon as a show command is sent, so each received ad is
	 * shown at most once through showInterstitial.
	 */
	private boolean hasAd = false;
	/**
	 * Keeps CLOSE from reaching the listener twice for one ad; reset on each received ad.
	 */
	private boolean closed = false;
	private AdListener listener;
	private Object axAd;
	/**
	 * Set when the timeout message fires and read by onAdReceiveAdFailed; only stopLoad resets it.
	 */
	private boolean timedOut = false;
	
	public InterstitialAdView(Context context) {
		super(context);
		AdMixerLog.d("InterstitialAdView created : " + this.getClass().getSimpleName());
		
		this.adFormat = "banner";
		this.isInterstitial = 1;
	}

	@Override protected JSONObject getData() {
		// Returns whatever the ad object answers to command 6, cast to JSONObject.
		return (JSONObject) sendCommand(axAd, 6, null, null);
	}
	
	@Override protected void createAdView() {
		
		AdMixerLog.d("[AdMixer] start interstitial");
		
		// The timer starts before the ad object exists, so the timeout counts from the start of
		// this load.
		startTimer();
		axAd = new AXAdInterstitial();
		JSONObject adInfoObj = new JSONObject();

		// Any exception here is swallowed, so the settings object can go out with some of these
		// four fields missing.
		try {
			adInfoObj.put("media_key", AdMixer.getInstance().getMediaKey());
			adInfoObj.put("adunit_id", adInfo.getAdUnitId());
			adInfoObj.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
			adInfoObj.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
		} catch (Exception e) {
		}

		// Popup Ad properties
		JSONObject popupOptObj = new JSONObject();
		// Popup options are sent only for the Popup type with a non-null option; null texts and
		// colors are left out rather than sent as null.
		if (adInfo.getInterstitialAdType().equals(AdInfo.InterstitialAdType.Popup)) { 
			
			if (adInfo.getPopupAdOption() != null) {
				
				try {
					popupOptObj.put("disable_backKey", adInfo.getPopupAdOption().isDisableBackKey);
					popupOptObj.put("use_right_button", adInfo.getPopupAdOption().isUseRightButton);
					if (adInfo.getPopupAdOption().leftButtonText != null)
						popupOptObj.put("left_button_text", adInfo.getPopupAdOption().leftButtonText);
					if (adInfo.getPopupAdOption().leftButtonColor != null)
						popupOptObj.put("left_button_color", adInfo.getPopupAdOption().leftButtonColor);
					if (adInfo.getPopupAdOption().rightButtonText != null)
						popupOptObj.put("right_button_text", adInfo.getPopupAdOption().rightButtonText);
					if (adInfo.getPopupAdOption().rightButtonColor != null)
						popupOptObj.put("right_button_color", adInfo.getPopupAdOption().rightButtonColor);
					if (adInfo.getPopupAdOption().buttonFrameColor != null)
						popupOptObj.put("button_frame_color", adInfo.getPopupAdOption().buttonFrameColor);
					adInfoObj.put("popup_option", popupOptObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		try {
			adInfoObj.put("close_delay", AdMixer.getInstance().getRTBCloseButtonDelay());
			// The type is sent as the enum's ordinal, so reordering InterstitialAdType changes the
			// number the ad object receives.
			adInfoObj.put("interstitial_ad_type", adInfo.getInterstitialAdType().ordinal());
			adInfoObj.put("use_background_alpha", adInfo.isUseBackgroundAlpha());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// ************************************************************* //

		sendCommand(axAd, 1, this, null);
		sendCommand(axAd, 3, mContext, adInfoObj);

	}
	
	@Override
	protected void onAdReceived() {

		super.onAdReceived();

		// Cancels the pending timeout so a received ad does not trigger a new load.
		stopTimer();
		
		// Reopens the close guard so this ad's close is reported.
		this.closed = false;

		if (this.listener != null) {
			this.listener.onReceivedAd(this);
		}
	}

	protected void onAdClicked() {
	}
	
	@Override
	protected void onAdReceiveAdFailed(final int errorCode, final String msg) {

		super.onAdReceiveAdFailed(errorCode, msg);

		stopTimer();
		
		// Retries stop once the timeout has fired, until stopLoad ends the slot and clears
		// timedOut.
		if (adInfo.isRetry() && !timedOut) {

			// Example: with a 5000 ms timeout, a failure 3000 ms after slotLoadingTime may be
			// retried, while one at 6000 ms is reported instead.
			long diffTime = System.currentTimeMillis() - slotLoadingTime;
			long timeout = adInfo.getInterstitialTimeout();
			if (timeout <= 0L) {
				timeout = Constants.DEFAULT_INTERSTITIAL_TIMEOUT;
			}
			AdMixerLog.i("Interstitial Time diffTime : " + diffTime + " & timeout : " + timeout);

			if (diffTime > timeout) {
				AdMixerLog.d("Reload timeout");
			} else if (adInfo.getMaxRetryCountInSlot() == -1 || retryCountInSlot < adInfo.getMaxRetryCountInSlot()) {
				
				// A max of -1 means no limit; with a max of 2, failures at counts 0 and 1 schedule
				// reloads and the next one falls through to onAdLoadFailed.
				retryCountInSlot++;
				// schedule a reload
				this.handler.sendMessageDelayed(this.handler.obtainMessage(6), 7000L);
				return;
			}
		}

		// Reached when retry is off, the timeout has fired or passed, or the retry limit is spent.
		this.onAdLoadFailed(errorCode, msg);
	}

	@Override
	protected void onAdLoadFailed(int errorCode, String msg) {

		if (this.listener != null) {
			this.listener.onFailedToReceiveAd(this, errorCode, msg);
		}
	}

	private void notifyClosed() {
		
		// Both closeInterstitial and the onClosedAd event end here, so the guard keeps one CLOSE
		// per ad.
		if (this.closed) { 
			return; 
		}

		this.closed = true;

		if (this.listener != null) {
			this.listener.onEventAd(this, AdEvent.CLOSE);
		}
	}

	/**
	 * 인터스 타이머 시작
	 */
	private void startTimer() {

		long timeout = this.adInfo.getInterstitialTimeout();
		if (timeout <= 0L) {
			timeout = Constants.DEFAULT_INTERSTITIAL_TIMEOUT;
		}

		// Fails only if the default itself is not positive, in which case no timeout message is
		// posted.
		if (timeout > 0L) {

			Message msg = this.handler.obtainMessage(5);
			this.handler.sendMessageDelayed(msg, timeout);

			AdMixerLog.d("Interstitial Timer Started : " + timeout);
		}

	}
	
	private void stopTimer() {
		this.handler.removeMessages(5);
		AdMixerLog.d("Interstitial Timer Stopped");
	}

	// ********************************************************************************************************** //

	/**
	 * 인터스 닫기.
	 */
	public void closeInterstitial() {
		
		if (this.adInfo != null) {
			
			AdMixerLog.d("Interstitial Ad will closed ( " + this.adInfo.getAdUnitId() + " )");
			
			// Stopping first removes pending timeout and reload messages, so nothing starts a new
			// load after the close is reported.
			stopLoad();
			
			notifyClosed();
		}
	}
	
	public void setAdViewListener(Object obj) {
		// The cast throws ClassCastException if the object is not an AdListener.
		this.listener = (AdListener)obj;
	}

	/**
	 * 인터스 표출
	 */
	public void showInterstitial() {

		try {
			
			AdMixerLog.d("[AdMixer] show interstitial called");

			// In load-only mode a received ad waits here for this call; without one, nothing is
			// sent.
			if (!this.hasAd) {
				AdMixerLog.d("[AdMixer] has no ad");
				return;
			}

			this.hasAd = false;

			sendCommand(axAd, 5, null, null);

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * 인터스 중지
	 */
	@Override
	public void stopLoad() {

		if (axAd != null) {
			AdMixerLog.d("[AdMixer] stop interstitial");
			// Command 4 goes out only while an ad object exists, and nulling it keeps repeated
			// stopLoad calls from sending it again.
			sendCommand(axAd, 4, null, null);
			axAd = null;
		}

		handler.removeMessages(6);
 		stopTimer();
		timedOut = false;

		super.stopLoad();
	}
	
	@Override
	protected void processHandlerMessage(Message msg) {
		
		boolean isLoadAvailable = false;

		switch (msg.what) {

			case 5: // interstitial timeout
				AdMixerLog.d("Interstitial Timer Timeout");
				long timeout = adInfo.getInterstitialTimeout();
				if (timeout <= 0L) {
					timeout = Constants.DEFAULT_INTERSTITIAL_TIMEOUT;
				}
				// Moves slotLoadingTime back by timeout plus 1 ms, so a later failure check sees
				// diffTime above the timeout; with 5000 ms it becomes now minus 5001.
				slotLoadingTime = System.currentTimeMillis() - (timeout+1L);
				isLoadAvailable = true;
				timedOut = true;
				break;
				
			case 6: // reload
				isLoadAvailable = true;
				break;
		}
		
		// Any other message goes to the base class.
		if (isLoadAvailable) { loadAds(); }
		else { super.processHandlerMessage(msg); }
	}

	// ********************************************************************************************************** //

	public void responseAXEvent(Object sender, @NonNull String event, Integer intParam, Object objParam) {

		AdMixerLog.d("[AdMixer] interstitialAdEvent - , Event : " + event + ", intParam : " + intParam + ", objParam : " + objParam);
		    
		switch (event) {
			case "onDisplayedAd" :
				AdMixerLog.d("[AdMixer] interstitial displayed");
				if (listener != null) { listener.onEventAd(this, AdEvent.DISPLAYED); }
				super.sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
				break;

			case "onFailedToReceiveAd" :
				// The reported code is only logged; onAdReceiveAdFailed gets a fixed code instead.
				int errorCode = intParam;
				String msg = (String) objParam;
				AdMixerLog.d("[AdMixer] interstitial error : " + msg + "(" + errorCode + ")");
				onAdReceiveAdFailed(-2147483640, msg);
				break;
			
			case "onReceivedAd" : 
				AdMixerLog.d("[AdMixer] received interstitial");
				// hasAd is set before onAdReceived, so a listener that calls showInterstitial from
				// onReceivedAd finds an ad.
				hasAd = true;
				onAdReceived();
				// When not load-only the ad is shown at once; the hasAd check here only logs and
				// does not hold back the show command.
				if (!isLoadOnly()) {
					try {
						AdMixerLog.d("[AdMixer] show interstitial called");
						if (!hasAd) {
							AdMixerLog.d("[AdMixer] has no ad");
						}
						hasAd = false;
						sendCommand(axAd, 5, null, null);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				break;
			
			case "onClosedAd" :
				AdMixerLog.d("[AdMixer] interstitial closed");
				notifyClosed();
				break;
				
			case "onClickedAd" : 
				AdMixerLog.d("[AdMixer] interstitial clicked");
				onAdClicked();
				// The click log is sent here, after onAdClicked, which does nothing in this class.
				super.sendClickLog();
				break;
				
			case "onRightButtonClicked" : 
				AdMixerLog.d("[AdMixer] interstitial Right Button clicked");
				if (listener != null) { listener.onEventAd(this, AdEvent.RIGHT_CLICK); }
				break;
				
			case "onLeftButtonClicked" : 
				AdMixerLog.d("[AdMixer] interstitial Left Button clicked");
				if (listener != null) { listener.onEventAd(this, AdEvent.LEFT_CLICK); }
				break;

		}
	}

}
