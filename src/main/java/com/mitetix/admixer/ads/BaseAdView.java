package com.mitetix.admixer.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.AdCommandTask;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.net.URLEncoder;

/**
 * Base of the SDK's ad views. startLoad begins a load slot (once, until stopLoad), loadAds makes
 * the subclass create its core ad object, which is driven by numbered sendCommand calls. Messages
 * to the view's handler go to processHandlerMessage on the main thread.
 */
public abstract class BaseAdView extends RelativeLayout {
    protected Context mContext;
    protected Handler handler;
    protected AdInfo adInfo;
    protected String adFormat;
    protected int isInterstitial;
    /** True once the current load has ended, with an ad or a failure. */
    protected boolean isProcessFinished = true;
    protected long slotLoadingTime;
    protected int retryCountInSlot;
    protected boolean isPaused;
    protected boolean isAttached;

    private boolean loadOnly;
    private boolean isLoading;

    public BaseAdView(Context context) {
        this(context, null);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        handler = new Handler(Looper.getMainLooper(), msg -> {
            processHandlerMessage(msg);
            return true;
        });
    }

    protected abstract void createAdView();

    protected abstract JSONObject getData();

    protected abstract void onAdLoadFailed(int errorCode, String reason);

    public void setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    /**
     * Starts loading unless a load is already running, the view is paused, no AdInfo is set or
     * preStartLoad refuses. In load-only mode a received ad waits to be shown.
     */
    public void startLoad(boolean isLoadOnly) {
        loadOnly = isLoadOnly;
        if (isLoading || isPaused) {
            return;
        }
        if (adInfo == null) {
            AdMixerLog.d("AdInfo not set : " + getClass().getSimpleName());
            return;
        }
        if (!preStartLoad()) {
            return;
        }
        isLoading = true;
        slotLoadingTime = System.currentTimeMillis();
        retryCountInSlot = 0;
        loadAds();
    }

    protected void stopLoad() {
        isLoading = false;
    }

    protected void loadAds() {
        isProcessFinished = false;
        createAdView();
    }

    protected boolean isLoadOnly() {
        return loadOnly;
    }

    protected boolean preStartLoad() {
        return true;
    }

    protected void onAdReceived() {
        isProcessFinished = true;
    }

    protected void onAdReceiveAdFailed(int errorCode, String reason) {
        isProcessFinished = true;
    }

    protected void processHandlerMessage(@NonNull Message msg) {
        if (msg.what == 4) {
            stopLoad();
        }
    }

    /** Calls target.sendCommand(int, Object, Object) by reflection; null for no target. */
    protected Object sendCommand(Object target, int cmd, Object param1, Object param2) {
        if (target == null) {
            return null;
        }
        try {
            Method m = target.getClass().getMethod("sendCommand", int.class, Object.class, Object.class);
            return m.invoke(target, cmd, param1, param2);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Logs an impression; a null ad unit logs a slot that ended without an ad. */
    protected void sendImpressionLog(Object adUnit) {
        sendLog("impression", adUnit != null);
    }

    protected void sendClickLog() {
        sendLog("click", true);
    }

    private void sendLog(String type, boolean filled) {
        try {
            JSONObject data = getData();
            String url = AdMixer.getInstance().getServerUrl() + "/log/" + type
                    + "?media_key=" + URLEncoder.encode(String.valueOf(AdMixer.getInstance().getMediaKey()), "UTF-8")
                    + "&adunit_id=" + URLEncoder.encode(adInfo.getAdUnitId(), "UTF-8")
                    + "&ad_format=" + adFormat + "&interstitial=" + isInterstitial + "&filled=" + (filled ? 1 : 0)
                    + "&ad_id=" + URLEncoder.encode(data == null ? "" : data.optString("ad_id"), "UTF-8");
            AdCommandTask task = new AdCommandTask(mContext, null);
            task.setUrl(url);
            task.execute();
        } catch (Exception e) {
            AdMixerLog.e("AdMixer " + type + " log not sent : " + e.getMessage());
        }
    }
}
