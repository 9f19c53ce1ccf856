/*
 * Loads a full-screen video ad through an AXAdInterstitialVideoAd core and reports its lifecycle
 * to one AdListener. createAdView starts a timeout and sends the unit's settings to the core. The
 * core's named events arrive in responseAXEvent, which drives onAdReceived, onAdReceiveAdFailed,
 * clicks, display and close. Handler message 5 marks the timeout and message 6 a delayed retry,
 * and both end in loadAds. In load-and-show mode a received ad plays at once; in load-only mode it
 * waits for showInterstitialVideoAd. stopLoad tears down the core and both timers and clears the
 * timeout flag.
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

import org.json.JSONObject;

public class InterstitialVideoAdView extends BaseAdView {

    /**
     * A new core is created by each createAdView and set to null by stopLoad, which uses the null
     * to skip a second teardown.
     */
    private Object adCore;
    private AdListener listener;
    /**
     * Set when the core reports an ad and cleared when it is shown, so each received ad plays at
     * most once through showInterstitialVideoAd.
     */
    private boolean adReceived;
    private VideoAdAsset videoAsset;

    /**
     * Lets notifyClose send only one CLOSE per received ad; onAdReceived re-arms it.
     */
    private boolean closeNotified = false;
    /**
     * Set when the timeout message fires; while true, onAdReceiveAdFailed schedules no retries.
     * Only stopLoad clears it.
     */
    private boolean timedOut = false;

    public InterstitialVideoAdView(Context context) {
        super(context);
        AdMixerLog.d("InterstitialVideoAd created : " + this.getClass().getSimpleName());

        adFormat = "video";
        isInterstitial = 1;
    }

    /**
     * Calls after the first return early until onAdReceived resets the flag, so an explicit close
     * and the core's own close do not both reach the listener.
     */
    private void notifyClose() {
        if (closeNotified) {
            return;
        }

        closeNotified = true;
        if (null != listener) {
            this.listener.onEventAd(this, AdEvent.CLOSE);
        }
    }

    private void startTimer() {
        // A non-positive timeout from the ad info falls back to the default constant; for example,
        // a timeout of 0 arms the timer with Constants.DEFAULT_INTERSTITIAL_TIMEOUT.
        long interstitialTimeout = adInfo.getInterstitialTimeout();
        if (interstitialTimeout <= 0) {
            interstitialTimeout = Constants.DEFAULT_INTERSTITIAL_TIMEOUT;
        }

        // If the default is also not positive, no timeout is armed at all.
        if (0 < interstitialTimeout) {
            Message msg = handler.obtainMessage(5);
            handler.sendMessageDelayed(msg, interstitialTimeout);
            AdMixerLog.d("InterstitialVideoAd Timer Started : " + interstitialTimeout);
        }
    }

    private void stopTimer() {
        // Drops a pending timeout so a load that ended in time does not trigger the reload in case
        // 5.
        handler.removeMessages(5);
        AdMixerLog.d("InterstitialVideoAd Timer Stopped");
    }

    /**
     * Does nothing before ad info is set. Otherwise it stops loading first, which drops the core,
     * and then sends at most one CLOSE.
     */
    public void closeInterstitialVideoAd() {
        if (null != adInfo) {
            AdMixerLog.d("InterstitialVideoAd Ad will closed ( " + adInfo.getAdUnitId() + " )");

            stopLoad();
            notifyClose();
        }
    }

    @Override
    protected void createAdView() {
        AdMixerLog.d("[AdMixer] start InterstitialVideoAd");

        // The timer starts before the core is built, so the timeout window covers the whole
        // request.
        startTimer();

        adCore = new AXAdInterstitialVideoAd();

        // Any exception from put is swallowed, so the core may get a partly filled payload.
        JSONObject data = new JSONObject();
        try {
            data.put("media_key", AdMixer.getInstance().getMediaKey());
            data.put("adunit_id", adInfo.getAdUnitId());
            data.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            data.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
            data.put("isInterstitial", isInterstitial);
            data.put("videoType", AdMixer.getInstance().getVideoType(adInfo.getAdUnitId()));
            data.put("videoPlacement", AdMixer.getInstance().getVideoPlacement(adInfo.getAdUnitId()));
            data.put("mute_state", adInfo.getMuteState());
        } catch (Exception ignore) {
        }

        // Command 1 carrying this view goes to the core before command 3 carrying the context and
        // payload.
        sendCommand(adCore, 1, this, null);
        sendCommand(adCore, 3, mContext, data);
    }

    @Override
    protected JSONObject getData() {
        return (JSONObject) super.sendCommand(adCore, 6, null, null);
    }

    protected void onAdClicked() {
        // isProcessFinished is cleared in onAdReceived, so only the first click on a shown ad
        // reaches the listener. Each click still sends a click log in responseAXEvent.
        if (isProcessFinished) {
            return;
        }

        isProcessFinished = true;
        if (null != this.listener) {
            this.listener.onEventAd(this, AdEvent.CLICK);
        }
    }

    @Override
    protected void onAdLoadFailed(int errorCode, String description) {
        if (null != this.listener) {
            this.listener.onFailedToReceiveAd(this, errorCode, description);
        }
    }

    @Override
    protected void onAdReceiveAdFailed(int errorCode, String description) {
        super.onAdReceiveAdFailed(errorCode, description);

        // Any failure cancels the pending timeout before the retry decision.
        stopTimer();

        if (adInfo.isRetry() && !timedOut) { // reload
            // timeout check
            long diffTime = System.currentTimeMillis() - slotLoadingTime;
            long interstitialTimeout = adInfo.getInterstitialTimeout();
            if (interstitialTimeout <= 0) {
                interstitialTimeout = Constants.DEFAULT_INTERSTITIAL_TIMEOUT;
            }
            AdMixerLog.i("InterstitialVideoAd Time diffTime : " + diffTime + " & timeout : " + interstitialTimeout);
            // A retry happens only if the time since slotLoadingTime is within the timeout and the
            // slot's retry count is below its maximum, where -1 means no limit. If the count is
            // used up, the empty branch falls through to the failure report.
            if (diffTime > interstitialTimeout) {
                AdMixerLog.d("Reload timeout");
            } else if (adInfo.getMaxRetryCountInSlot() != -1 && retryCountInSlot >= adInfo.getMaxRetryCountInSlot()) {
            } else { // 7초 후 재 호출 한번 해 준다.
                // Example: timeout 10000, a failure 4000 ms after the slot started, max 2 and
                // count 1 → count becomes 2 and message 6 is queued. The next failure has 2 ≥ 2,
                // so the listener hears it.
                retryCountInSlot++;
                Message msg = handler.obtainMessage(6);
                handler.sendMessageDelayed(msg, 7000);
                return;
            }
        }
        onAdLoadFailed(errorCode, description);
    }

    @Override
    protected void onAdReceived() {
        super.onAdReceived();
        // the load has ended; from here on the flag guards the shown ad's first click
        isProcessFinished = false;
        // Stops the timeout and re-arms notifyClose so the newly received ad can report its own
        // CLOSE.
        stopTimer();
        closeNotified = false;
        if (null != this.listener) {
            this.listener.onReceivedAd(this);
        }
    }

    @Override
    protected void processHandlerMessage(Message msg) {
        switch (msg.what) {
            case 5:
                AdMixerLog.d("InterstitialVideoAd Timer Timeout");
                // timeout으로 들어 왔을 경우 retryCheck를 위해 time조작한다.
                long interstitialTimeout = adInfo.getInterstitialTimeout();
                if (interstitialTimeout <= 0) {
                    interstitialTimeout = Constants.DEFAULT_INTERSTITIAL_TIMEOUT;
                }
                // Example: timeout 10000 → slotLoadingTime = now − 10001, so any later diffTime
                // exceeds the timeout. Together with timedOut, this ends the retries.
                slotLoadingTime = System.currentTimeMillis() - (interstitialTimeout + 1);
                timedOut = true;
            // Reached by the 7000 ms retry message, or by falling through from case 5, which has
            // no break.
            case 6:
                loadAds();
                break;
            default:
                super.processHandlerMessage(msg);
                break;
        }
    }

    public void responseAXEvent(Object sender, @NonNull String name, Integer intParam, Object objParam) {
        // The log omits objParam for onReceivedAd, where it carries the video asset.
        AdMixerLog.d("[AdMixer] InterstitialVideoAd - "
                + ", Event : " + name
                + ", intParam : " + intParam
                + ", objParam : " + (name.equals("onReceivedAd") ? ""
                : objParam));

        switch (name) {
            case "onReceivedAd":
                AdMixerLog.d("[AdMixer] received InterstitialVideoAd");
                adReceived = true;
                // Keeps the asset the core sent with the ad.
                videoAsset = (VideoAdAsset) objParam;
                onAdReceived();

                // In load-only mode the received ad waits for showInterstitialVideoAd; in the
                // other mode it is shown right after the listener hears onReceivedAd.
                if (!isLoadOnly()) {
                    try {
                        AdMixerLog.d("[AdMixer] show interstitialVideoAd called");
                        if (!adReceived) {
                            AdMixerLog.d("[AdMixer] has no ad");
                        }
                        showInterstitialVideoAd();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                break;
            case "onClickedAd":
                AdMixerLog.d("[AdMixer] InterstitialVideoAd clicked");

                super.sendClickLog();
                onAdClicked();
                break;
            case "onDisplayedAd":
                AdMixerLog.d("[AdMixer] InterstitialVideoAd displayed");
                if (null != this.listener) {
                    this.listener.onEventAd(this, AdEvent.DISPLAYED);
                }

                // The impression log is sent after the listener hears DISPLAYED.
                super.sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
                break;
            case "onFailedToReceiveAd":
                int errorCode = intParam;
                String errorDescription = (String) objParam;
                AdMixerLog.d("[AdMixer] InterstitialVideoAd error : " + errorDescription + "(" + errorCode + ")");

                // The core's own error code is only logged; the fixed code is what goes on to the
                // retry logic and the listener.
                onAdReceiveAdFailed(-2147483640, errorDescription);
                break;
            case "onClosedAd":
                AdMixerLog.d("[AdMixer] InterstitialVideoAd closed");
                // A close from the core runs the same teardown as an explicit close.
                closeInterstitialVideoAd();
                break;
            case "onCompletion":
                AdMixerLog.d("[AdMixer] InterstitialVideoAd completion");
                if (null != this.listener) {
                    this.listener.onEventAd(this, AdEvent.COMPLETION);
                }
                break;
            case "onSkipped":
                AdMixerLog.d("[AdMixer] InterstitialVideoAd skipped");
                if (null != this.listener) {
                    this.listener.onEventAd(this, AdEvent.SKIPPED);
                }
                break;
        }
    }

    protected void setAdViewListener(Object listener) {
        // The cast has no check, so an argument that does not implement AdListener throws
        // ClassCastException.
        this.listener = (AdListener) listener;
    }

    public void showInterstitialVideoAd() {
        try {
            AdMixerLog.d("[AdMixer] show interstitialVideoAd called");
            if (!adReceived) {
                AdMixerLog.d("[AdMixer] has no ad");
                return;
            }

            // The flag is cleared before command 5 is sent, so a second call plays nothing. Any
            // Throwable is printed, not thrown to the caller.
            adReceived = false;
            super.sendCommand(adCore, 5, null, null);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void stopLoad() {
        if (null != adCore) {
            AdMixerLog.d("[AdMixer] stop interstitialVideoAd");

            // After command 4 the reference is dropped, so a repeated stopLoad skips this block.
            sendCommand(adCore, 4, null, null);
            adCore = null;
        }

        // The queued retry and the timeout are removed, and timedOut is reset so the next load can
        // retry again, before the base class stops.
        handler.removeMessages(6);
        stopTimer();
        timedOut = false;

        super.stopLoad();
    }
}
