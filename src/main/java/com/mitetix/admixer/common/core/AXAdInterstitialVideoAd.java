/*
 * Loads a video or reward-video interstitial through a VideoAdController and launches
 * InterstitialVideoAdActivity to play it. Callers drive it with sendCommand codes: 1 sets the
 * listener, 3 loads from a JSON config, 5 shows, 4 stops and 6 returns ad info. The controller's
 * load result and playback events arrive in handleSingleEvent and are forwarded by reflection to
 * the listener's responseAXEvent method. A successful load stores the VideoAdAsset, which show
 * passes to the activity together with the AdConfig. VAST failures, and parse failures when an
 * earlier config exists, may also be posted to a monitoring URL read from preferences.
 */
package com.mitetix.admixer.common.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.AdCommandTask;
import com.mitetix.admixer.common.util.AppInfoUtils;
import com.mitetix.admixer.common.util.DeviceInfo;
import com.mitetix.admixer.common.util.DisplayUtils;
import com.mitetix.admixer.common.util.PreferenceUtils;
import com.mitetix.admixer.common.videoads.InterstitialVideoAdActivity;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class AXAdInterstitialVideoAd implements AdEventHandler {
  private VideoAdController controller;
  private AdConfig adConfig;
  /**
   * Set by a successful load; show does nothing while it is null.
   */
  private VideoAdAsset videoAsset;
  /**
   * The context from the last load, used both to start the activity and to read preferences.
   */
  private Context context;
  private Object listener;

  /**
   * Success with a null asset is treated as a VAST failure and reported with code 1. The asset is
   * kept for showing whether or not a listener is set.
   */
  private void onVideoLoadResult(int resultCode, Object param) {
    if (resultCode == 0) {
      AdMixerLog.d("AdMixer videoAd received ad");
      videoAsset = (VideoAdAsset) param;
      if (videoAsset == null) {
        AdMixerLog.d("AdMixer Video Load Failed : errorCode - 1, errorMsg : VAST Error");
        sendMonitoring("VAST Error", String.valueOf(param));
        notifyListener("onFailedToReceiveAd", 1, "VAST Error");
        return;
      }

      notifyListener("onReceivedAd", 0, videoAsset);

    } else {
      AdMixerLog.d("AdMixer videoAd failed to receive ad");
      notifyListener("onFailedToReceiveAd", resultCode, param);
    }
  }

  /**
   * Ignored while a controller exists, and stopAd clears it. videoType "3" selects the reward
   * format, and only then is custom_param read. The required keys are media_key, adunit_id, width,
   * height, isInterstitial, videoType, videoPlacement and mute_state; any missing key throws
   * before the controller is created.
   */
  private void loadAd(Context context, JSONObject config) {
    if (this.controller != null) {
      AdMixerLog.d("AdMixer InterstitialVideoAd Already Loaded");
      return;
    }

    try {
      String adFormat;
      if (!TextUtils.isEmpty(config.getString("videoType")) && config.getString("videoType").equals("3")) {
        adFormat = "reward";
      } else {
        adFormat = "video";
      }

      // The format passed to the builder is always "video"; adFormat here only decides whether
      // custom_param is read.
      AdConfig.AdConfigBuilder builder = new AdConfig.AdConfigBuilder(config.getString("media_key"), config.getString("adunit_id"), "video", config.getInt("width"), config.getInt("height"));
      builder.setInterstitial(config.getInt("isInterstitial"))
              .setVideoType(config.getString("videoType"))
              .setVideoPlacement(config.getString("videoPlacement"))
              .setMuteState(config.getBoolean("mute_state"));

      if (adFormat.equals("reward")) {
        if (config.has("custom_param")) {
          builder.setCustomParam(config.getString("custom_param"));
        }
      }

      this.context = context;
      this.adConfig = builder.build();

      controller = new VideoAdController(context, adConfig);

      controller.setEventHandler(this);

      // The display rect is the configured width and height in dp converted to pixels.
      int width = DisplayUtils.dpToPx(context, config.getInt("width"));
      int height = DisplayUtils.dpToPx(context, config.getInt("height"));

      Rect displayRect = new Rect(0, 0, width, height);
      controller.setAdRect(displayRect);

      controller.loadAd();

    } catch (JSONException e) {
      // adConfig here is the one from any earlier load, because the new config is not built
      // when parsing fails.
      if (adConfig != null) {
        sendMonitoring("Error Parsing AdInfo", adConfig.toString());
      }
      AdMixerLog.d("AdMixer Video Load Failed : errorCode - 1, errorMsg : Error Parsing Ad Info");
      notifyListener("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
    }
  }

  private void notifyListener(String event, int code, Object param) {
    if (this.listener == null) {
      return;
    }

    try {
      Method method = this.listener.getClass().getMethod("responseAXEvent", Object.class, String.class, Integer.class, Object.class);
      Object[] args = new Object[]{this, event, code, param};
      method.invoke(this.listener, args);

    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Does nothing unless the monitoring_type preference is nonzero and monitoring_url is non-empty.
   * Otherwise it posts a JSON MonitoringRequest built from adConfig, device info and app info,
   * with the event name as the error message and the value as the ad response. The task's
   * completion result is ignored. context and adConfig must already be set.
   */
  private void sendMonitoring(String eventName, String eventValue) {
    if (PreferenceUtils.getIntValue(context, "monitoring_type", 0) == 0) {
      return;
    }

    String monitoringUrl = PreferenceUtils.getStrValue(context, "monitoring_url", "");

    if (TextUtils.isEmpty(monitoringUrl)) {
      return;
    }

    MonitoringRequest.MonitoringRequestBuilder builder = new MonitoringRequest.MonitoringRequestBuilder(adConfig.getMediaKey(), adConfig.getAdUnitId())
            .setAdType(adConfig.getAdType())
            .setAdFormat(adConfig.getAdFormat())
            .setDeviceInfo(DeviceInfo.getInfo(context))
            .setPackageName(AppInfoUtils.getPackageName(context))
            .setAppVersion(AppInfoUtils.getAppVersion(context))
            .setErrorMessage(eventName)
            .setAdResponse(eventValue);

    AdCommandTask task = new AdCommandTask(context, command -> {
    });
    task.setThreadPriority(Thread.NORM_PRIORITY);
    task.setUrl(monitoringUrl);
    task.setRequestMethod("POST");
    task.setRequestBody(String.valueOf(builder.build().toJson()));
    task.execute();
  }

  void setListener(Object listener) {
    this.listener = listener;
  }

  @Override
  public void handleSingleEvent(int responseType, int resultCode, int errorCode, Object param) {
    // Type 1 is the load result, and 1003 to 1007 are playback events mapped to listener events
    // with code 0. Any other type is ignored.
    switch (responseType) {
      // ad load result
      case 1:
        this.onVideoLoadResult(resultCode, param);
        break;
      case 1005:
        notifyListener("onClickedAd", 0, null);
        break;
      case 1006:
        notifyListener("onCompletion", 0, null);
        break;
      case 1003:
        notifyListener("onClosedAd", 0, null);
        break;
      case 1004:
        notifyListener("onDisplayedAd", 0, null);
        break;
      case 1007:
        notifyListener("onSkipped", 0, null);
        break;
    }
  }

  /**
   * Show returns null rather than a result, and code 6 returns null when no controller exists.
   */
  public Object sendCommand(int commandCode, Object param1, Object param2) {
    switch (commandCode) {
      // load
      case 3:
        this.loadAd((Context) param1, (JSONObject) param2);
        break;
      // stop
      case 4:
        this.stopAd();
        break;
      // set event listener
      case 1:
        this.setListener(param1);
        break;
      // show
      case 5:
        this.showInterstitialVideoAd();
        break;
      // get state
      case 6:
        if (this.controller != null) {
          return controller.getAdInfo();
        }
    }
    return null;
  }

  /**
   * The NEW_TASK flag is required because context may be a non-Activity context. Without a prior
   * successful load, which fills in videoAsset, context and adConfig, there is nothing to show.
   */
  public void showInterstitialVideoAd() {
    if (videoAsset == null) {
      AdMixerLog.d("AdMixer InterstitialVideoAd has no ad");
      return;
    }
    Intent intent = new Intent(context, InterstitialVideoAdActivity.class);
    Bundle bundle = new Bundle();
    bundle.putSerializable("VideoAdAsset", videoAsset);
    bundle.putSerializable("AxAdInfo", adConfig);
    intent.putExtras(bundle);
    // Registers this instance with the activity class through its static setter before launch.
    InterstitialVideoAdActivity.setListener(this);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * Stops and drops the controller and clears the listener, so no later events are reported.
   * videoAsset, adConfig and context are left as they are.
   */
  private void stopAd() {
    if (this.controller == null) {
      return;
    }

    AdMixerLog.d("AdMixer InterstitialVideoAd Stopping");

    controller.stop();
    controller = null;

    listener = null;

    AdMixerLog.d("AdMixer InterstitialVideoAd Stopped");
  }
}
