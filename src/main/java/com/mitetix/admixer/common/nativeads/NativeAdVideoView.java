/*
 * A RelativeLayout that, on its first attach to a window, plays the first media file of a
 * VideoAdAsset in a VideoView and overlays image buttons for click-through, mute and skip.
 * Preparation ends in onPrepared, which derives the quartile seconds and seeks to the saved
 * position. The seek-complete callback starts playback, applies the mute state, sends the start
 * and impression trackers and starts a DelayedCommand loop tagged CID_TRACKER. Each tick in
 * onComplete fires quartile and progress trackers, schedules the next tick and runs a CID_TIMER
 * command that counts down to the skip button. Events reach the listener through reflection, and
 * setVastData must be called before attach or the view reports onFailedToReceiveAd.
 */
package com.mitetix.admixer.common.nativeads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.command.DelayedCommand;
import com.mitetix.admixer.common.command.AdCommandTask;
import com.mitetix.admixer.common.core.LinkOpener;
import com.mitetix.admixer.common.core.ImageResources;
import com.mitetix.admixer.common.util.TimeUtils;
import com.mitetix.admixer.common.util.DisplayUtils;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import java.util.Objects;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class NativeAdVideoView extends RelativeLayout
        implements Command.OnCommandCompletedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Top of the linear volume scale taken by setVolume, and also the base of the logarithm in its
     * gain formula.
     */
    private static final int MAX_VOLUME = 100;
    /**
     * Tags that onComplete uses to tell the two DelayedCommand callbacks apart.
     */
    private static final int CID_TRACKER = 1;
    private static final int CID_TIMER = 2;

    private ImageView btnSkip;
    private ImageView ivClickThrough;
    private ImageView ivClose;
    private ImageView ivMute;
    private VideoView videoView;
    private DelayedCommand timerCommand;
    private DelayedCommand trackingCommand;

    /**
     * Reached only by reflection: it needs a public responseAXEvent(Object, String, Integer,
     * Object) method.
     */
    private Object listener;
    private VideoAdAsset videoAdAsset;
    private Context context;
    private MediaPlayer mediaPlayer;
    /**
     * One-shot guards: each makes its event or tracker fire at most once for this view instance.
     */
    private boolean isClick;
    private boolean isClickTracking;
    private boolean isComplete;
    private boolean isDisplayed;
    private boolean isSendFirst, isSendImpressed, isSendMidPoint, isSendSkip, isSendStarted, isSendThird;
    /**
     * Starts true, so the first start plays at volume 0 with the mute icon, even though
     * setMuteButton first draws the unmute icon.
     */
    private boolean isMute = true;

    /**
     * All in whole seconds, derived by integer division in onPrepared; a 30 s video gives 30, 7,
     * 15 and 22.
     */
    private int complete;
    private int firstQuartile;
    private int midpoint;
    /**
     * Milliseconds, saved in onPause and passed to seekTo in onPrepared; 0 before any pause.
     */
    private int position;
    /**
     * Seconds until the skip button is armed; 0 or less keeps the button hidden.
     */
    private int skipOffset;
    private int thirdQuartile;
    /**
     * Stay 0 until onPrepared reads the player's size.
     */
    private int videoHeight;
    private int videoWidth;


    public NativeAdVideoView(Context context) {
        super(context);
        this.context = context;
    }

    public NativeAdVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /*
     *  뷰를 작성한다
     */
    private void createView() {
        // With no asset set before attach, nothing is built and only the failure event is sent.
        if (videoAdAsset == null) {
            String errorString = "VAST Error";
            AdMixerLog.d("AdMixer NativeVideoAd Load Failed : errorCode - 1, errorMsg : " + errorString);
            responseEvent("onFailedToReceiveAd", 1, errorString);
            return;
        }
        // Order matters: the buttons anchor to the VideoView's id, and the skip button uses
        // START_OF the click-through id, so both must exist first.
        setContainer();
        setVideoView();
        setClickThroughButton();
        setMuteButton();
        setSkipButton();
        playVideo();
        // built once: a later attach, such as scrolling back to the ad, keeps this player
        isDisplayed = true;
    }

    /*
     *  MediaPlayer 를 Pause 한다.
     */
    public void onPause() {
        if (videoView != null) {
            // Only pauses; the saved position is what the seekTo in onPrepared resumes from.
            position = videoView.getCurrentPosition();
            videoView.pause();
            // Unlike most trackers, PAUSE has no once-guard and is sent on every call.
            sendTracker(VideoAdAsset.TrackingEvent.PAUSE.toString(), "");
        }
    }

    /*
     *  비디오 플레이를 시작한다.
     */
    private void playVideo() {
        // Only the first media file is used; an empty list throws here. Preparation is
        // asynchronous and continues in onPrepared.
        videoView.setVideoPath(videoAdAsset.getMediaFileList().get(0));
        videoView.requestFocus();
    }

    /*
     *  리스너의 responseAXEvent 를 리플렉션으로 호출한다.
     */
    private void responseEvent(String methodName, int code, Object obj) {
        if (listener == null) { return; }

        try {
            // The parameter is Integer.class, not int, so a listener method declared with a
            // primitive int does not match.
            Method method = listener.getClass().getMethod("responseAXEvent", Object.class, String.class, Integer.class, Object.class);
            method.invoke(listener, this, methodName, code, obj);

        } catch (Throwable e) {
            // Any lookup or invocation failure is only printed, so a listener without the method
            // fails silently.
            e.printStackTrace();
        }
    }

    /*
     *  여러가지 경우의 트래킹을 보낸다.
     *
     *  params : key - 트래킹 타입
     *           value - 필요할 수도 있는 추가 정보
     */
    private void sendTracker(String key, String value) {

        ArrayList<String> urlList = null;

        // Four keys have dedicated lists; any other key, such as a TrackingEvent name or
        // "videoCompleteCallback", is looked up in the tracking event map. For "progress", value
        // is the second used as the key.
        switch (key) {
            case "impression" :  urlList = videoAdAsset.getImpression();         break;
            case "error" :       urlList = videoAdAsset.getError();              break;
            case "progress" :    urlList = videoAdAsset.getTrackingEventProgressList().get(value);   break;
            case "clickTracking" : urlList = videoAdAsset.getClickTracking();    break;
            default :            urlList = videoAdAsset.getTrackingEventList().get(key);             break;
        }

        // A key with no registered URLs returns without logging.
        if (urlList == null) { return; }

        AdMixerLog.d("sendTracker : " + key);

        // Each non-empty URL gets its own task with this view as listener; onComplete acts only on
        // the two command tags.
        for (int i=0; i<urlList.size(); i++) {
            if (!TextUtils.isEmpty(urlList.get(i))) {
                AdCommandTask commandTask = new AdCommandTask(context, this);
                commandTask.setUrl(urlList.get(i));
                commandTask.execute();
            }
        }
    }

    /*
     *  ClickThrough 버튼을 작성한다.
     */
    private void setClickThroughButton() {

        if (ivClickThrough == null) {
            // clickThrough 버튼
            ivClickThrough = new ImageView(context);
            ivClickThrough.setId(View.generateViewId());
            // Every tap opens the first click-through URL and throws if it is null; the click
            // event and click tracking fire only on the first tap.
            ivClickThrough.setOnClickListener(v -> {
                LinkOpener.openLink(context, Objects.requireNonNull(videoAdAsset.getClickThrough().get(0)));
                if (!isClick) {
                    isClick = true;
                    responseEvent("onClickedAd", 0, null);
                }

                if (!isClickTracking) {
                    isClickTracking = true;
                    sendTracker("clickTracking", "");
                }
            });

            ivClickThrough.setImageBitmap(ImageResources.getClickThroughImage());

            ivClickThrough.setAdjustViewBounds(true);
            ivClickThrough.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Bottom-right of the video; kept GONE until the seek-complete callback in onPrepared
            // shows it.
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, videoView.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());

            ivClickThrough.setLayoutParams(layoutParams);
            ivClickThrough.setVisibility(GONE);

            this.addView(ivClickThrough, layoutParams);
        }
    }


    /*
     *  커스텀 뷰의 포멧을 작성한다.
     */
    private void setContainer() {
        setBackgroundColor(Color.BLACK);
    }

    /*
     *  비디오를 음소거 한다.
     */
    private void setMute() {
        ivMute.setImageBitmap(ImageResources.getMuteImage());
        setVolume(0);
        isMute = true;
        sendTracker(VideoAdAsset.TrackingEvent.MUTE.toString(), "");
    }

    /*
     *  음소거 스위치를 작성한다.
     */
    private void setMuteButton() {

        // Built only once, so a second createView adds no duplicate button.
        if (ivMute == null) {
            // 음소거 버튼
            ivMute = new ImageView(context);
            ivMute.setOnClickListener(v -> {
                if (isMute) {
                    setUnMute();
                } else {
                    setMute();
                }
            });

            ivMute.setImageBitmap(ImageResources.getUnMuteImage());

            // A 34 dp square anchored bottom-left, with 10 dp of left and bottom padding.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(getContext(), 34), DisplayUtils.dpToPx(getContext(), 34));
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, videoView.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());

            int padding = DisplayUtils.dpToPx(context, 10);
            ivMute.setPadding(padding, 0, 0, padding);

            ivMute.setAdjustViewBounds(true);

            ivMute.setLayoutParams(layoutParams);
            ivMute.setVisibility(VISIBLE);

            this.addView(ivMute, layoutParams);
        }
    }

    /*
     *  Skip 버튼을 설정한다.
     */
    private void setSkipButton() {

        // Defaults to 3 seconds when the asset gives no skip offset; otherwise the offset string
        // is converted to seconds.
        skipOffset = 3;
        if (!TextUtils.isEmpty(videoAdAsset.getSkipOffset())) {
            skipOffset = TimeUtils.toSeconds(videoAdAsset.getSkipOffset());
        }

        if (btnSkip == null) {
            btnSkip = new ImageView(context);
            btnSkip.setAdjustViewBounds(true);
            btnSkip.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
            // Placed just left of the click-through button.
            layoutParams.addRule(RelativeLayout.START_OF, ivClickThrough.getId());
            btnSkip.setLayoutParams(layoutParams);
            btnSkip.setVisibility(GONE);
            this.addView(btnSkip, layoutParams);
        }
    }

    /*
     *  비디오의 음소거를 해제한다.
     */
    private void setUnMute() {
        ivMute.setImageBitmap(ImageResources.getUnMuteImage());
        setVolume(MAX_VOLUME);
        isMute = false;
        sendTracker(VideoAdAsset.TrackingEvent.UN_MUTE.toString(), "");
    }

    /*
     *  비디오뷰를 작성한다.
     */
    private void setVideoView() {

        if (videoView == null) {
            videoView = new VideoView(context);
            videoView.setId(View.generateViewId());
            videoView.setZOrderMediaOverlay(true);
            videoView.setKeepScreenOn(true);
            // The size-changed callback is not registered here, so onVideoSizeChanged is not wired
            // through this VideoView.
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setOnInfoListener(this);

            // Full width and centred; the other views align to this one.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.addView(videoView, layoutParams);
        }
    }

    /*
     *  볼륨 값을 로그 스케일로 변환하여 설정한다.
     */
    private void setVolume(int volume) {
        // Before onPrepared stores the player this does nothing, but callers still record isMute
        // for the later start.
        if (mediaPlayer != null) {
            // This maps a linear 0..100 volume onto a logarithmic gain of 1 - ln(100 - v) /
            // ln(100). For v = 100, attenuation is 0, which is guarded because log(0) is undefined,
            // giving gain 1. For v = 0 the gain is 0. For v = 50 the gain is about 1 - 3.91/4.61 =
            // 0.15.
            int attenuation = MAX_VOLUME - volume;
            float result = (float)(1 - (attenuation > 0 ? Math.log(attenuation) : 0) / Math.log(MAX_VOLUME));
            mediaPlayer.setVolume(result, result);
        }
    }

    /*
     *  비디오 재생을 중지한다.
     */
    private void stopVideo() {
        // Both commands are cancelled first so no pending tick or countdown runs against a stopped
        // player.
        if (trackingCommand != null) {
            trackingCommand.cancel();
            trackingCommand = null;
        }

        if (timerCommand != null) {
            timerCommand.cancel();
            timerCommand = null;
        }

        if (videoView != null) {
            videoView.stopPlayback();
        }

        if (btnSkip != null) {
            btnSkip.setVisibility(GONE);
        }

        if (ivMute != null) {
            ivMute.setVisibility(GONE);
        }

        // Nulling videoView is what makes any later tracker tick stop at the null check in
        // onComplete.
        videoView = null;
        mediaPlayer = null;
        ivClickThrough = null;
        ivMute = null;
    }



    public int getVideoHeight() {
        // Before onPrepared, the background's intrinsic height is returned instead; a drawable
        // with no intrinsic size reports -1.
        if (videoHeight == 0) {
            Drawable bg = getBackground();
            if (bg != null) { return bg.getIntrinsicHeight(); }
        }

        return videoHeight;
    }


    public int getVideoWidth() {
        // Same fallback as getVideoHeight, using the background's intrinsic width.
        if (videoWidth == 0) {
            Drawable bg = getBackground();
            if (bg != null) { return bg.getIntrinsicWidth(); }
        }

        return videoWidth;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        AdMixerLog.d("NativeVideoAd onAttachedToWindow");

        // createView sets isDisplayed, so later attaches keep the existing player and views.
        if (isDisplayed == false) { createView(); }
    }


    @Override
    public void onComplete(Command command) {

        if (command.getTag() == CID_TRACKER) {

            // The loop stops as soon as the video is not playing; the seek-complete callback in
            // onPrepared starts a fresh one.
            if (videoView == null || videoView.isPlaying() == false) {
                AdMixerLog.d(" MediaPlayer : " + ((videoView == null) ? " null " : "isPlaying : " + videoView.isPlaying()));
                return;
            }

            // Truncated to whole seconds: 7900 ms gives 7.
            int currentPosition = videoView.getCurrentPosition() / 1000;

            // Second 0 is skipped, so for a 3 s video, whose quartiles are 0, 1 and 2, the first
            // quartile never fires.
            if (currentPosition > 0) {

                 // At most one quartile fires per tick, and only if a tick lands inside that exact
                 // second; ticks come more often than once a second, so each second is normally
                 // seen.
                 if (currentPosition == firstQuartile && isSendFirst == false) {
                    isSendFirst = true;
                    sendTracker(VideoAdAsset.TrackingEvent.FIRST_QUARTILE.toString(), "");
                } else if (currentPosition == midpoint && isSendMidPoint == false) {
                    isSendMidPoint = true;
                    sendTracker(VideoAdAsset.TrackingEvent.MID_POINT.toString(), "");
                } else if (currentPosition == thirdQuartile && isSendThird == false) {
                    isSendThird = true;
                    sendTracker(VideoAdAsset.TrackingEvent.THIRD_QUARTILE.toString(), "");
                }
            }

            // Progress entries are keyed by second strings and removed from the asset's map once
            // sent, so each fires once.
            if (videoAdAsset.getTrackingEventProgressList() != null) {
                if (videoAdAsset.getTrackingEventProgressList().get(String.valueOf(currentPosition)) != null) {
                    sendTracker("progress", String.valueOf(currentPosition));
                    videoAdAsset.getTrackingEventProgressList().remove(String.valueOf(currentPosition));
                }
            }

            // The command made in onPrepared, with its 50 ms delay, is re-executed; the 500 ms one
            // is built only when none exists.
            if (trackingCommand == null) {
                trackingCommand = new DelayedCommand(500, this);
                trackingCommand.setTag(CID_TRACKER);
            }
            trackingCommand.execute();

            // Runs the skip countdown right after each tracker tick.
            if (timerCommand == null) {
                timerCommand = new DelayedCommand(0, this);
                timerCommand.setTag(CID_TIMER);
            }
            timerCommand.execute();

        }

        if (command.getTag() == CID_TIMER) {

            // A skip offset of 0 or less never shows the button.
            if (skipOffset > 0) {
                btnSkip.setVisibility(VISIBLE);
                int currentPosition = videoView.getCurrentPosition() / 1000;
                // With skipOffset 5 at 3.2 s: 5 - 3 = 2, so the image shows 2; at left == 0 the
                // click handler is armed and the countdown ends.
                int left = (skipOffset - currentPosition);

                if (left > 0) {
                    btnSkip.setImageBitmap(ImageResources.getSkipImage(left));
                } else if (left == 0) {
                    btnSkip.setImageBitmap(ImageResources.getSkipImage(left));
                    btnSkip.setOnClickListener(v -> {
                        if (!isSendSkip) {
                            isSendSkip = true;
                            // Stops first, then sends SKIP and the onSkipped event, once only.
                            stopVideo();
                            sendTracker(VideoAdAsset.TrackingEvent.SKIP.toString(), "");
                            responseEvent("onSkipped", 0, null);
                        }
                    });

                    // Drops the countdown; the next tracker tick builds a new timer command
                    // because the field is null.
                    timerCommand.cancel();
                    timerCommand = null;
                }
            }
        }
    }

    /*
     *  비디오가 완료 되었을 때 실행되는 콜백 메소드
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        // Stopping first cancels the tracking loop before the completion trackers go out.
        stopVideo();

        // COMPLETE and "videoCompleteCallback" are sent once, but onCompletion reaches the
        // listener on every call.
        if (isComplete == false) {
            isComplete = true;
            sendTracker(VideoAdAsset.TrackingEvent.COMPLETE.toString(), "");
            sendTracker("videoCompleteCallback", "");
        }

        responseEvent("onCompletion", 0, null);
    }

    /*
     *  비디오 재생 중에에러가 발생하였을 때 실행되는 콜백 메소드
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AdMixerLog.d("MediaPlayer Error : what = " + what + " / extra = " + extra);
        stopVideo();
        sendTracker("error", "");
        responseEvent("onFailedToReceiveAd", 1, "mediaPlayer Error");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }


    /*
     *  비디오 이벤트에 따라서 발생되는 콜백
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        // Every branch only logs and returns false.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            AdMixerLog.d("MediaPlayer MEDIA_INFO_VIDEO_RENDERING_START");
            return false;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START ) {
            AdMixerLog.d("MediaPlayer MEDIA_INFO_BUFFERING_START");
            return false;
        } else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            AdMixerLog.d("MediaPlayer MEDIA_INFO_BUFFERING_END");
            return false;
        }
        return false;
    }


    /*
     *  비디오를 재생할 준비가 되었을 때 실행되는 콜백 메소드
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // Stored before the null checks so setVolume can reach the player.
            mediaPlayer = mp;

            if (videoView == null) { return; }
            if (mp == null) { return; }

            // Duration in milliseconds, truncated to seconds: 30500 ms gives 30.
            complete = (videoView.getDuration()/1000);
            firstQuartile = (complete / 4);
            midpoint = (complete / 2);
            thirdQuartile = (complete * 3 / 4);

            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            // Playback starts only when the seek completes, including the first seekTo(0).
            mediaPlayer.setOnSeekCompleteListener(player -> {

                videoView.start();
                ivClickThrough.setVisibility(VISIBLE);

                // On a resume after the first start, the saved mute state is applied to the new
                // player. Note that this also resends the MUTE or UN_MUTE tracker. The first start
                // applies it without a tracker: playback begins muted.
                if (isSendStarted) {
                    if (isMute) {
                        setMute();
                    } else {
                        setUnMute();
                    }
                } else {
                    setVolume(isMute ? 0 : MAX_VOLUME);
                    ivMute.setImageBitmap(isMute ? ImageResources.getMuteImage() : ImageResources.getUnMuteImage());
                }

                if (isSendStarted == false) {
                    isSendStarted = true;
                    sendTracker(VideoAdAsset.TrackingEvent.START.toString(), "");
                }

                // Cancelling any pending tick keeps a resume from running two tracking loops at
                // once.
                if (trackingCommand != null) {
                    trackingCommand.cancel();
                    trackingCommand = null;
                }

                trackingCommand = new DelayedCommand(50, this);
                trackingCommand.setTag(CID_TRACKER);
                trackingCommand.execute();

                // Impression and creativeView are sent once, after the first start.
                if (isSendImpressed == false) {
                    isSendImpressed = true;
                    sendTracker("impression", "");
                    sendTracker(VideoAdAsset.TrackingEvent.CREATIVE_VIEW.toString(), "");
                }

            });

            // The saved position is 0 before any pause, or the value stored in onPause.
            if (videoView != null) { videoView.seekTo(position); }
        } catch (Exception e) {
            // Any exception during setup stops playback, sends the error tracker and reports the
            // exception message as a failure.
            stopVideo();
            sendTracker("error", "");
            responseEvent("onFailedToReceiveAd", 1, e.getMessage());
        }
    }



    /*
     *  비디오 사이즈가 변경되었을 때 실행되는 콜백 메소드
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        AdMixerLog.d("MediaPlayer : " + width + " x " + height);
    }


    /**
     * Any object with a public responseAXEvent method of the reflected signature can serve.
     */
    public void setListener(Object listener) { this.listener = listener; }

    /**
     * Must be set before the view is attached, since createView reads it then.
     */
    public void setVastData(VideoAdAsset videoAdAsset) { this.videoAdAsset = videoAdAsset; }
}
