/*
 * Drives one interstitial video ad slot. createAdView starts a timeout timer, builds JSON settings
 * with video type, placement, mute state and custom parameters, and hands them to a new
 * AXAdInterstitialVideoAd through numbered sendCommand calls. The ad object reports back by event
 * name through responseAXEvent, which stores the received VideoAdAsset, shows the ad unless
 * loading only, and relays display, click, completion, skip and close events to one AdListener.
 * Handler message 5 is the load timeout and message 6 a delayed reload, both ending in loadAds;
 * failures before the timeout retry after 7 seconds within the slot's retry limit, and stopLoad
 * clears both messages.
 */
package com.mitetix.admixer.ads;

import android.content.Context;
import android.os.Message;

import androidx.annotation.NonNull;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.core.AXAdInterstitialVideoAd;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import java.util.Map;

import org.json.JSONObject;

public class InterstitialRewardVideoAdView extends BaseAdView {

	private AdListener listener;
	/**
	 * Cast from the object parameter of the onReceivedAd event.
	 */
	private VideoAdAsset videoAsset;
	private Object axAd;
	/**
	 * Set on receipt and cleared when the show command is sent, so each ad is shown at most once.
	 */
	private boolean hasAd;
	private boolean closed = false;
	/**
	 * Set by the timeout message and read by onAdReceiveAdFailed; only stopLoad resets it.
	 */
	private boolean timedOut = false;

	public InterstitialRewardVideoAdView(Context context) {
		super(context);

		AdMixerLog.d("InterstitialRewardAd created : " + this.getClass().getSimpleName());

		this.adFormat = "video";
		this.isInterstitial = 1;
	}

	@Override
	protected JSONObject getData() {
		return (JSONObject)super.sendCommand(axAd, 6, null, null);
	}

	@Override
	protected void createAdView() {

		AdMixerLog.d("[AdMixer] start InterstitialRewardAd");

		// The timer starts before the ad object is created, so the timeout counts from the start
		// of this load.
		startTimer();
		axAd = new AXAdInterstitialVideoAd();
		JSONObject adInfoObj = new JSONObject();

		try {
			adInfoObj.put("media_key", AdMixer.getInstance().getMediaKey());
			adInfoObj.put("adunit_id", adInfo.getAdUnitId());
			adInfoObj.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
			adInfoObj.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
			// Sends the value 1 set in the constructor.
			adInfoObj.put("isInterstitial", isInterstitial);

			adInfoObj.put("videoType", AdMixer.getInstance().getVideoType(adInfo.getAdUnitId()));
			adInfoObj.put("videoPlacement", AdMixer.getInstance().getVideoPlacement(adInfo.getAdUnitId()));

			adInfoObj.put("mute_state", adInfo.getMuteState());

			// 커스텀 파라미터 체크 후 추가
			if (adInfo.getCustomParams() != null) {

				// Example: a map of a=1 and b=2 gives "cpl_a=1&cpl_b=2", in the map's iteration
				// order; an empty map sends an empty string.
				StringBuilder customParams = new StringBuilder();
				for (Map.Entry<String, String> entry : adInfo.getCustomParams().entrySet()) {
					if (customParams.length() > 0) {
						customParams.append("&");
					}

					// A null key or value throws here and the empty catch below swallows it, so
					// custom_param is not added.
					String param = String.format("cpl_%s=%s", entry.getKey().toString(), entry.getValue().toString());
					customParams.append(param);
				}
				adInfoObj.put("custom_param", customParams.toString());
			}

		} catch (Exception e) {
		}

		// The view goes out with command 1 before command 3 carries the context and the settings.
		sendCommand(axAd, 1, this, null);
		sendCommand(axAd, 3, mContext, adInfoObj);
	}

	@Override
	protected void onAdReceived() {

		super.onAdReceived();
		// the load has ended; from here on the flag guards the shown ad's first click
		isProcessFinished = false;

		// Cancels the pending timeout once an ad arrives.
		stopTimer();

		this.closed = false;

		if (this.listener != null) {
			this.listener.onReceivedAd(this);
		}
	}

	protected void onAdClicked() {

		// Only the first click after each received ad reaches the listener as CLICK, although
		// responseAXEvent sends the click log for every click.
		if (isProcessFinished) {
			return;
		}

		isProcessFinished = true;

		if (listener != null) { listener.onEventAd(this, AdEvent.CLICK); }

	}

	@Override
	protected void onAdReceiveAdFailed(final int errorCode, final String msg) {

		super.onAdReceiveAdFailed(errorCode, msg);

		stopTimer();

		if (adInfo.isRetry() && !timedOut) {

			// Example: with a 5000 ms timeout, a failure 3000 ms into the slot is retried while
			// retryCountInSlot is below the max, or whenever the max is -1; at 6000 ms it is
			// reported.
			long diffTime = System.currentTimeMillis() - slotLoadingTime;
			long timeout = adInfo.getInterstitialTimeout();
			if (timeout <= 0L) {
				timeout = Constants.DEFAULT_INTERSTITIAL_TIMEOUT;
			}
			AdMixerLog.i("InterstitialRewardAd Time diffTime : " + diffTime + " & timeout : " + timeout);

			if (diffTime > timeout) {
				AdMixerLog.d("Reload timeout");
			} else if (adInfo.getMaxRetryCountInSlot() == -1 || retryCountInSlot < adInfo.getMaxRetryCountInSlot()) {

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

			AdMixerLog.d("InterstitialRewardAd Timer Started : " + timeout);
		}

	}

	private void stopTimer() {
		this.handler.removeMessages(5);
		AdMixerLog.d("InterstitialRewardAd Timer Stopped");
	}

	private void notifyClosed() {

		// closeInterstitialVideoAd runs both from callers and from the onClosedAd event, so the
		// guard reports CLOSE once per ad.
		if (this.closed) {
			return;
		}

		this.closed = true;

		if (this.listener != null) {
			this.listener.onEventAd(this, AdEvent.CLOSE);
		}
	}

	// ********************************************************************************************************** //

	/**
	 * 인터스티셜 비디오애드 닫기.
	 */
	public void closeInterstitialVideoAd() {

		if (this.adInfo != null) {

			AdMixerLog.d("InterstitialRewardAd Ad will closed ( " + this.adInfo.getAdUnitId() + " )");

			// Stopping first removes pending timeout and reload messages before CLOSE goes out.
			stopLoad();

			notifyClosed();
		}
	}

	protected void setAdViewListener(Object obj) {
		// The cast throws ClassCastException if the object is not an AdListener.
		this.listener = (AdListener) obj;
	}

	/**
	 * 인터스 비디오애드 표출
	 */
	public void showInterstitialVideoAd() {

		try {

			AdMixerLog.d("[AdMixer] show InterstitialRewardAd called");

			// Without a received ad, or once it has been shown, no show command is sent.
			if (!this.hasAd) {
				AdMixerLog.d("[AdMixer] has no ad");
				return;
			}

			this.hasAd = false;

			super.sendCommand(this.axAd, 5, null, null);

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * 인터스 비디오애드 중지
	 */
	@Override
	public void stopLoad() {

		if (axAd != null) {
			AdMixerLog.d("[AdMixer] stop InterstitialRewardAd");
			// Command 4 goes out only while an ad object exists; nulling it prevents a repeat on
			// later calls.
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
			AdMixerLog.d("InterstitialRewardAd Timer Timeout");
			long timeout = adInfo.getInterstitialTimeout();
			if (timeout <= 0L) {
				timeout = Constants.DEFAULT_INTERSTITIAL_TIMEOUT;
			}
			// Backdates slotLoadingTime by timeout plus 1 ms so a later failure counts as past the
			// timeout; with 5000 ms it becomes now minus 5001.
			slotLoadingTime = System.currentTimeMillis() - (timeout+1L);
			isLoadAvailable = true;
			timedOut = true;
			break;

		case 6: // reload
			isLoadAvailable = true;
			break;
		}
		
		if (isLoadAvailable) { loadAds(); }
		else { super.processHandlerMessage(msg); }
	}

	// ********************************************************************************************************** //

	public void responseAXEvent(Object sender, @NonNull String event, Integer intParam, Object objParam) {
		
		// The object parameter is left out of the log for onReceivedAd, where it carries the video
		// asset.
		AdMixerLog.d("[AdMixer] InterstitialRewardAd - , Event : " + event + ", intParam : " + intParam + ", objParam : " + (event.equals("onReceivedAd")?"":objParam));
		
		switch (event) {
			case "onDisplayedAd" :
				AdMixerLog.d("[AdMixer] InterstitialRewardAd displayed");
				if (listener != null) { listener.onEventAd(this, AdEvent.DISPLAYED); }
				super.sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
				break;
			
			case "onFailedToReceiveAd" :
				int errorCode = intParam;
				String msg = (String) objParam;
				AdMixerLog.d("[AdMixer] InterstitialRewardAd error : " + msg + "(" + errorCode + ")");
				// The reported code is only logged; a fixed code is passed on instead.
				onAdReceiveAdFailed(-2147483640, msg);
				break;
			
			case "onReceivedAd" : 
				AdMixerLog.d("[AdMixer] received InterstitialRewardAd");
				hasAd = true;
				videoAsset = (VideoAdAsset) objParam;
				onAdReceived();
				// When not load-only, showInterstitialVideoAd runs at once and, since hasAd was
				// just set, sends the show command; the check below only logs.
				if (!isLoadOnly()) {
					try {
						AdMixerLog.d("[AdMixer] show InterstitialRewardAd called");
						if (!hasAd) {
							AdMixerLog.d("[AdMixer] has no ad");
						}
						showInterstitialVideoAd();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				break;
				
			case "onClickedAd" : 
				AdMixerLog.d("[AdMixer] InterstitialRewardAd clicked");
				// The click log is sent before onAdClicked, so every click is logged even when the
				// listener is not told.
				sendClickLog();
				onAdClicked();
				break;
			
			case "onClosedAd" :
				AdMixerLog.d("[AdMixer] InterstitialRewardAd closed");
				// Stops the slot as well as reporting CLOSE, unlike a bare close notice.
				closeInterstitialVideoAd();
				break;
				
			case "onCompletion" :
				AdMixerLog.d("[AdMixer] InterstitialRewardAd completion");
				if (listener != null) { listener.onEventAd(this, AdEvent.COMPLETION); }
				break;
				
			case "onSkipped" :
				AdMixerLog.d("[AdMixer] InterstitialRewardAd skipped");
				if (listener != null) { listener.onEventAd(this, AdEvent.SKIPPED); }
				break;
		}
	}


}
