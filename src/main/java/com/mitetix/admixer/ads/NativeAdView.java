/*
 * Shows a native ad that AXAdNativeView builds from an app-supplied NativeAdViewBinder, and
 * refreshes it with a reload timer on handler message 3. Each createAdView arms the timer for the
 * rolling interval, replaces any earlier native view and sends it the unit's settings; the view's
 * events arrive in responseAXEvent. hasAd is true while an ad has been received but not yet
 * displayed, and onPause and onResume stop or restart loading only while it is false. Units
 * without retry stop after a failure or display and keep the shown view. Units with retry reload
 * after failures and after displays.
 */
package com.mitetix.admixer.ads;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.core.AXAdNativeView;
import com.mitetix.admixer.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixer.common.util.AppInfoUtils;
import com.mitetix.admixer.common.util.DeviceInfo;

import org.json.JSONObject;

public class NativeAdView extends BaseAdView {

    private AdListener listener;
    /**
     * The native view attached as a child. stopLoad keeps it for non-retry units, so createAdView
     * and onDestroy release it themselves.
     */
    private View nativeView;
    private NativeAdViewBinder viewBinder;
    /**
     * A positive value is taken as seconds and overrides the unit's reload interval.
     */
    private long rollingInterval = 0;

    /**
     * True from onReceivedAd until onDisplayedAd or a failure.
     */
    public boolean hasAd;

    public NativeAdView(Context context) {
        super(context);
        AdMixerLog.d("NativeAdView created : " + this.getClass().getSimpleName());

        adFormat = "native";
        isInterstitial = 0;
    }

    private long getRollingInterval() {
        // Example: rollingInterval 30 → 30000 ms. Otherwise it uses the default when ad info is
        // missing, or AdMixer's per-unit interval as returned.
        if (0 < rollingInterval) {
            return rollingInterval * 1000;
        }

        if (null == adInfo) {
            return Constants.DEFAULT_RELOAD_INTERVAL;
        } else {
            return AdMixer.getInstance().getReloadAdInterval(adInfo.getAdUnitId());
        }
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
        AdMixerLog.d("[AdMixer] start nativeAd");
        // The timer is armed before the view is built, so a load that never answers still reaches
        // the reload path in processHandlerMessage.
        startReloadTimer(getRollingInterval());

        // A non-retry unit's shown ad stays after stopLoad; it is released before the next one.
        if (null != nativeView) {
            this.removeView(nativeView);
            sendCommand(nativeView, 4, null, null);
        }
        nativeView = new AXAdNativeView(mContext);

        JSONObject data = new JSONObject();
        try {
            data.put("media_key", AdMixer.getInstance().getMediaKey());
            data.put("adunit_id", adInfo.getAdUnitId());
            data.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            data.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
            // The binder object itself goes into the payload so the native view can use its ids.
            data.put("nativeViewBinder", viewBinder);
        } catch (Exception ignore) {
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(nativeView, params);
        // Command 1 carrying this view is sent before command 3 carrying the context and payload.
        sendCommand(nativeView, 1, this, null);
        sendCommand(nativeView, 3, mContext, data);
    }

    @Override
    protected JSONObject getData() {
        return (JSONObject) super.sendCommand(nativeView, 6, null, null);
    }

    public void loadNativeAd() {
        startLoad(true);
    }

    protected void onAdClicked() {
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

        // Non-retry units stop entirely. Retry units get a reload 7000 ms later, which replaces
        // any pending rolling reload. The listener hears the failure either way.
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
        if (null != this.listener) {
            this.listener.onReceivedAd(this);
        }
    }

    public void onDestroy() {
        AdMixerLog.d("NativeAdView onDestroy");
        // stopLoad runs first and clears the timers; the view is then released even for non-retry
        // units.
        stopLoad();
        // stopLoad keeps a non-retry unit's shown ad; destroy releases it too
        if (null != nativeView) {
            this.removeView(nativeView);
            sendCommand(nativeView, 4, null, null);
            nativeView = null;
        }
    }

    public void onPause() {
        AdMixerLog.d("NativeAdView onPause");
        isPaused = true;
        // A received ad that is not yet displayed is kept through the pause; otherwise loading
        // stops.
        if (!hasAd) {
            stopLoad();
        }
    }

    public void onResume() {
        AdMixerLog.d("NativeAdView onResume");
        isPaused = false;
        // Restarts in the last load mode, and only when no undisplayed ad is held.
        if (!hasAd) {
            startLoad(isLoadOnly());
        }
    }

    @Override
    protected boolean preStartLoad() {
        String errorDescription;

        // The checks run in order: the binder must exist, must have a layout id, and must set at
        // least one of the title, icon image or main view ids. Example: layout set, title 0, icon
        // 0, main view set → passes. On the first failed check the listener gets the error and
        // loading does not start.
        if (null == this.viewBinder) {
            errorDescription = "NativeAdViewBinder not set.";
        } else if (0 == this.viewBinder.getLayoutId()) {
            errorDescription = "NativeAdViewBinder layout id not set.";
        } else if (0 == this.viewBinder.getTitleId()
                && 0 == this.viewBinder.getIconImageId()
                && 0 == this.viewBinder.getMainViewId()) {
            errorDescription = "NativeAdViewBinder (title or iconImage or mainView) is not set. (title or iconImage or mainView) is required";
        } else {
            return true;
        }

        AdMixerLog.e(errorDescription);

        onAdLoadFailed(-2147483647, errorDescription);

        return false;
    }

    @Override
    protected void processHandlerMessage(@NonNull Message msg) {
        switch (msg.what) {
            case 3:
                // The timer fired before the process finished, so this counts as a failure, which
                // itself stops or re-arms by the retry setting, and an impression log is sent with
                // null.
                if (!isProcessFinished) {
                    AdMixerLog.d("Reload timeout(all tried)");

                    onAdReceiveAdFailed(-2147483644, "Reload failed");
                    sendImpressionLog(null);
                }

                // In the background nothing more happens until something restarts loading.
                if (AppInfoUtils.isInBackground(getContext())) {
                    return;
                }

                // With the screen off, it checks again after the default interval instead of
                // reloading.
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
        AdMixerLog.d("[AdMixer] nativeAdView - "
                + ", Event : " + name
                + ", intParam : " + intParam
                + ", objParam : " + objParam);

        switch (name) {
            case "onReceivedAd":
                AdMixerLog.d("[AdMixer] received nativeAd");
                hasAd = true;
                onAdReceived();
                break;
            case "onClickedAd":
                AdMixerLog.d("[AdMixer] nativeAd clicked");

                super.sendClickLog();
                onAdClicked();
                break;
            case "onDisplayedAd":
                AdMixerLog.d("[AdMixer] nativeAd displayed");
                hasAd = false;

                super.sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
                // objParam is read as a boolean. If false, non-retry units stop and retry units
                // get a fresh rolling timer. If true, the reload timer is only cancelled.
                if (!(boolean) objParam) {
                    if (!adInfo.isRetry()) {
                        stopLoad();
                    } else {
                        stopReloadTimer();
                        startReloadTimer(getRollingInterval());
                    }
                } else {
                    stopReloadTimer();
                }

                if (null != this.listener) {
                    this.listener.onEventAd(this, AdEvent.DISPLAYED);
                }
                break;
            case "onSkipped":
                if (null != this.listener) {
                    this.listener.onEventAd(this, AdEvent.SKIPPED);
                }
                break;
            case "onFailedToReceiveAd":
                int errorCode = intParam;
                String errorDescription = (String) objParam;
                AdMixerLog.d("[AdMixer] nativeAd error : " + errorDescription + "(" + errorCode + ")");
                hasAd = false;

                // The core's own code is only logged; a fixed code is passed on.
                onAdReceiveAdFailed(-2147483640, errorDescription);
                break;
        }
    }

    public void setAdViewListener(Object listener) {
        // The cast has no check; an argument that is not an AdListener throws ClassCastException.
        this.listener = (AdListener) listener;
    }

    public void setViewBinder(NativeAdViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    @Override
    protected void stopLoad() {
        // Off the main thread it only posts message 4 to the handler. The view removal below runs
        // only on the main thread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            handler.sendMessage(handler.obtainMessage(4));
        } else {
            handler.removeMessages(2, this);

            // Only retry units release the view here; a non-retry unit's displayed ad stays on
            // screen.
            if (null != nativeView && adInfo.isRetry()) {
                this.removeView(nativeView);

                AdMixerLog.d("[AdMixer] stop nativeAd");

                sendCommand(nativeView, 4, null, null);
                nativeView = null;
            }

            stopReloadTimer();
            super.stopLoad();
        }
    }
}
