/*
 * Embeds an AXAdVideo view for an inline, non-interstitial video ad and relays its events to one
 * AdListener. createAdView builds the video view and sends it the unit's settings; the view's
 * events arrive in responseAXEvent. adShowing is set when an ad arrives and cleared on completion,
 * skip, close or failure. It decides whether onPause stops loading or sends command 7 to the view,
 * and whether onResume restarts. A failed load stops non-retry units; retry units get message 3
 * after 7000 ms, which reloads when the app is in front and the screen is on.
 */
package com.mitetix.admixer.ads;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.core.AXAdVideo;
import com.mitetix.admixer.common.util.AppInfoUtils;
import com.mitetix.admixer.common.util.DeviceInfo;

import org.json.JSONObject;

public class VideoAdView extends BaseAdView {

    private AdListener listener;
    private View videoView;
    /**
     * True from receipt until completion, skip, close or failure; pause and resume read it to
     * avoid disturbing a playing ad.
     */
    private boolean adShowing;

    public VideoAdView(Context context) {
        super(context);
        AdMixerLog.d("VideoAdView created : " + this.getClass().getSimpleName());

        adFormat = "video";
        isInterstitial = 0;
    }

    private void startReloadTimer(long delay) {
        // Clears any pending reload first, so at most one message 3 is queued; a delay of 0 leaves
        // the timer off.
        stopReloadTimer();

        AdMixerLog.d("Reload Timer Delay : " + delay);

        if (0 == delay) {
            return;
        }

        Message msg = handler.obtainMessage(3);
        handler.sendMessageDelayed(msg, delay);
    }

    private void stopReloadTimer() {
        handler.removeMessages(3);
    }

    @Override
    protected void createAdView() {
        AdMixerLog.d("[AdMixer] start videoAd");

        // Unlike NativeAdView, no reload timer is armed here; message 3 is queued only by the
        // retry path in onAdReceiveAdFailed and by the screen-off check.
        videoView = new AXAdVideo(mContext);

        JSONObject data = new JSONObject();
        try {
            data.put("media_key", AdMixer.getInstance().getMediaKey());
            data.put("adunit_id", adInfo.getAdUnitId());
            data.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            data.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
            // isInterstitial is 0 here, marking the payload as inline video.
            data.put("isInterstitial", isInterstitial);
            data.put("videoType", AdMixer.getInstance().getVideoType(adInfo.getAdUnitId()));
            data.put("videoPlacement", AdMixer.getInstance().getVideoPlacement(adInfo.getAdUnitId()));
        } catch (Exception ignore) {
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(videoView, params);
        sendCommand(videoView, 1, this, null);
        sendCommand(videoView, 3, mContext, data);
    }

    @Override
    protected JSONObject getData() {
        return (JSONObject) super.sendCommand(videoView, 6, null, null);
    }

    public void loadAd() {
        startLoad(true);
    }

    protected void onAdClicked() {
        if (null != this.listener) {
            this.listener.onEventAd(this, AdEvent.CLICK);
        }
    }

    @Override
    protected void onAdLoadFailed(int errorCode, String description) {
        if (null != listener) {
            listener.onFailedToReceiveAd(this, errorCode, description);
        }
    }

    @Override
    protected void onAdReceiveAdFailed(int errorCode, String description) {
        super.onAdReceiveAdFailed(errorCode, description);

        // Non-retry units stop loading. Retry units reload 7000 ms later through message 3. The
        // listener hears the failure either way.
        if (!adInfo.isRetry()) {
            stopLoad();
        } else {
            startReloadTimer(7000);
        }

        onAdLoadFailed(errorCode, description);
    }

    @Override
    protected void onAdReceived() {
        super.onAdReceived();
        if (null != listener) {
            listener.onReceivedAd(this);
        }
    }

    public void onDestroy() {
        AdMixerLog.d("VideoAdView onDestroy");
        stopLoad();
    }

    public void onPause() {
        AdMixerLog.d("VideoAdView onPause");
        isPaused = true;
        // While an ad is showing, the pause keeps it and sends command 7 to the video view instead
        // of stopping the load.
        if (!adShowing) {
            stopLoad();
        } else {
            sendCommand(videoView, 7, null, null);
        }
    }

    public void onResume() {
        AdMixerLog.d("VideoAdView onResume");
        isPaused = false;
        // A showing ad is left alone on resume; otherwise loading restarts in the last mode.
        if (!adShowing) {
            startLoad(isLoadOnly());
        }
    }

    @Override
    protected void processHandlerMessage(@NonNull Message msg) {
        switch (msg.what) {
            case 3:
                // The timer fired before the process finished, so this counts as a failure, and an
                // impression log is sent with null.
                if (!isProcessFinished) {
                    AdMixerLog.d("Reload timeout(all tried)");

                    onAdReceiveAdFailed(-2147483644, "Reload failed");
                    sendImpressionLog(null);
                }

                if (AppInfoUtils.isInBackground(getContext())) {
                    return;
                }

                // With the screen off, it checks again after the default interval; with the screen
                // on, it does a full stop and restart.
                if (!DeviceInfo.isScreenOn(getContext())) {
                    startReloadTimer(Constants.DEFAULT_RELOAD_INTERVAL);
                } else {
                    AdMixerLog.d("Reloading..." + this);
                    stopLoad();
                    startLoad(isLoadOnly());
                }
                break;
            default:
                super.processHandlerMessage(msg);
        }
    }

    public void responseAXEvent(Object sender, @NonNull String name, Integer intParam, Object objParam) {
        AdMixerLog.d("[AdMixer] videoAdView - "
                + ", Event : " + name
                + ", intParam : " + intParam
                + ", objParam : " + objParam);

        switch (name) {
            case "onReceivedAd":
                AdMixerLog.d("[AdMixer] received videoAd");
                // Set on receipt, before the ad is displayed, so a pause from this point keeps the
                // ad.
                adShowing = true;

                onAdReceived();
                break;
            case "onClickedAd":
                AdMixerLog.d("[AdMixer] videoAd clicked");

                super.sendClickLog();
                onAdClicked();
                break;
            case "onDisplayedAd":
                AdMixerLog.d("[AdMixer] videoAd displayed");

                super.sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));

                // Loading stops right after the impression log and before the listener hears
                // DISPLAYED; adShowing stays true while the ad plays.
                stopLoad();
                if (null != this.listener) {
                    this.listener.onEventAd(this, AdEvent.DISPLAYED);
                }
                break;
            case "onCompletion":
                AdMixerLog.d("[AdMixer] videoAd completion");
                adShowing = false;

                if (null != this.listener) {
                    this.listener.onEventAd(this, AdEvent.COMPLETION);
                }
                break;
            case "onSkipped":
                AdMixerLog.d("[AdMixer] videoAd skipped");
                adShowing = false;

                if (null != this.listener) {
                    this.listener.onEventAd(this, AdEvent.SKIPPED);
                }
                break;
            case "onFailedToReceiveAd":
                int errorCode = intParam;
                String errorDescription = (String) objParam;
                // Cleared before the failure is handled, so a later pause or resume stops or
                // restarts loading.
                adShowing = false;
                AdMixerLog.d("[AdMixer] videoAd error : " + errorDescription + "(" + errorCode + ")");

                // The core's code is only logged; a fixed code goes to the retry logic and the
                // listener.
                onAdReceiveAdFailed(-2147483640, errorDescription);
                break;
            case "onClosedAd":
                AdMixerLog.d("[AdMixer] videoAd closed");
                adShowing = false;

                if (null != this.listener) {
                    this.listener.onEventAd(this, AdEvent.CLOSE);
                }
                break;
        }
    }

    public void setAdViewListener(Object listener) {
        // The cast has no check; an argument that is not an AdListener throws ClassCastException.
        this.listener = (AdListener) listener;
    }
}
