/*
 * Shows a banner ad inside a centred content layout and reloads it on a timer, which is kept as a
 * delayed handler message. createAdView builds an AXAdView and passes it, through sendCommand, the
 * parent's visible area, this view as its event receiver and a JSON of media key, ad unit and
 * size. The ad view reports back through responseAXEvent, which sets hasAd and calls showAd.
 * showAd animates a snapshot of the old ad out and the new ad in, logs the impression, then either
 * stops loading or rearms the reload timer, depending on whether the ad unit retries. Attach,
 * detach and visibility callbacks start and stop loading, but return early in load-only mode.
 */
package com.mitetix.admixer.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.core.AXAdView;
import com.mitetix.admixer.common.util.AppInfoUtils;
import com.mitetix.admixer.common.util.CircleAnimation;
import com.mitetix.admixer.common.util.DeviceInfo;
import com.mitetix.admixer.common.util.DisplayUtils;
import com.mitetix.admixer.common.util.ViewCapture;

import org.json.JSONObject;

public class AdView extends BaseAdView implements Animation.AnimationListener {

	/**
	 * Each value picks both an entrance and an exit animation; Circle has only an entrance, and
	 * None has neither.
	 */
	public enum AdAnimation {
		None, LeftSlide, RightSlide, TopSlide, BottomSlide, FadeIn, Circle
	};

	public AdView(Context context) {
		this(context, null);
	}

	/**
	 * constructor
	 * @param context
	 * @param attrs
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		AdMixerLog.d("AdView created : " + this.getClass().getSimpleName());
		adFormat = "banner";
		isInterstitial = 0;
	}
	
	/**
	 * Builds the entrance from this view's size: a slide starts one full width or height away and
	 * ends at the ad's own position. With width 320, LeftSlide moves from x=+320 to 0, so the ad
	 * travels leftwards. Circle passes half the width to CircleAnimation, and None yields null.
	 */
	private Animation getInAnimation() {
		Animation anim;
		int width = getWidth();
		
		switch (adAnimation) {
		case LeftSlide:
			anim = new TranslateAnimation(width, 0, 0, 0);
			break;
		case RightSlide:
			anim = new TranslateAnimation(-width, 0, 0, 0);
			break;
		case TopSlide:
			anim = new TranslateAnimation(0, 0, getHeight(), 0);
			break;
		case BottomSlide:
			anim = new TranslateAnimation(0, 0, -getHeight(), 0);
			break;
		case FadeIn:
			anim = new AlphaAnimation(0, 1);
			break;
		case Circle:
			anim = new CircleAnimation(0, 359.9f, width / 2, 0, 0, false);
			break;
		case None:
		default:
			anim = null;
			break;
		}
		
		return anim;
	}

	/**
	 * Horizontal exits use the screen width rather than the view width, so the snapshot leaves
	 * fully off screen. It moves in the same direction the new ad arrives: LeftSlide goes 0 to
	 * -width here and +width to 0 on entry. Circle and None return null, so no snapshot animates
	 * for them.
	 */
	private Animation getOutAnimation() {
		Animation anim;
		int width = DisplayUtils.getScreenWidth(this.getContext());

		switch (adAnimation) {
		case LeftSlide:
			anim = new TranslateAnimation(0, -width, 0, 0); 
			break;
		case RightSlide:
			anim = new TranslateAnimation(0, width, 0, 0); 
			break;
		case TopSlide:
			anim = new TranslateAnimation(0, 0, 0, -getHeight());
			break;
		case BottomSlide:
			anim = new TranslateAnimation(0, 0, 0, getHeight());
			break;
		case FadeIn:
			anim = new AlphaAnimation(1, 0);
			break;
		case Circle:
		case None:
		default:
			anim = null;
			break;
		}

		return anim;
	}

	/**
	 * Gives the delay used for the handler, in milliseconds. A positive testReloadAdInterval is in
	 * seconds and overrides the rest, so 30 becomes 30000. Otherwise it uses the ad unit's
	 * interval from AdMixer, or the default while adInfo is unset.
	 */
	private long getRollingInterval() {
		if (testReloadAdInterval > 0) {
			return testReloadAdInterval * 1000;
		}
		
		if (adInfo != null) {
			return AdMixer.getInstance().getReloadAdInterval(adInfo.getAdUnitId());
		}

		return Constants.DEFAULT_RELOAD_INTERVAL;
	}

	/**
	 * Hit-tests a touch against the ad's current rectangle; with no ad view every touch is
	 * rejected, so no click is reported.
	 */
	private boolean isValidTouch(MotionEvent ev) {
		if (adView != null) {
			int tx = (int)ev.getX();
			int ty = (int)ev.getY();
			// The touch is in this view's coordinates, and the ad sits inside the centred content
			// layout, so its bounds are offset by the content layout's position.
			int left = contentView.getLeft() + adView.getLeft();
			int top = contentView.getTop() + adView.getTop();
			Rect rect = new Rect(left, top, left + adView.getWidth(), top + adView.getHeight());
			return rect.contains(tx, ty);
		}
		
		return false;
	}
	
	/**
	 * The entrance runs 1000 ms for Circle and 500 ms otherwise, with this view as listener so
	 * that onAnimationEnd can hide the exit snapshot.
	 */
	private void processInAnimation() {
		if (adAnimation == AdAnimation.None) {
			return;
		}

		Animation anim = getInAnimation();
		if (anim != null && adView != null) {
			anim.setDuration(adAnimation == AdAnimation.Circle ? 1000 : 500);
			anim.setAnimationListener(this);
			adView.startAnimation(anim);
		}
	}

	/**
	 * The old ad's exit is faked: adView is captured to a bitmap, the bitmap is shown on top in an
	 * ImageView, and that image gets the exit animation rather than the live view. showAd calls
	 * this before making the ad visible. A zero-sized adView is skipped because there is nothing
	 * to capture.
	 */
	private void processOutAnimation() {
		if (adAnimation == AdAnimation.None) {
			return;
		}
		
		// Created once and reused for every later exit; it stays in contentView and is only hidden
		// between animations.
		if (adImageCacheView == null) {
			adImageCacheView = new ImageView(getContext());
			
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			adImageCacheView.setLayoutParams(imageParams);
			adImageCacheView.setScaleType(ImageView.ScaleType.FIT_XY);
			contentView.addView(adImageCacheView);
		}
		
		if (adView != null) {
			Animation anim = getOutAnimation();
			if (anim != null) {
				if (adView.getWidth() > 0 && adView.getHeight() > 0) {
					final Bitmap bitmap = ViewCapture.capture(adView); 
					adImageCacheView.setImageBitmap(bitmap);
					adImageCacheView.setVisibility(View.VISIBLE);
					adImageCacheView.bringToFront();

					// Fill-after keeps the snapshot at its end position. It runs as long as the
					// entrance and is hidden again when the entrance animation ends.
					anim.setFillAfter(true);
					anim.setDuration(500);
					adImageCacheView.startAnimation(anim);
				}
			}
		}
	}
	
	/**
	 * reload
	 */
    private void startReloadTimer(long reloadDelay) {
        // Any pending reload is cancelled first, so only one reload message is queued at a time; a
        // delay of 0 leaves reloading off.
        stopReloadTimer();

        AdMixerLog.d("Reload Timer Delay : " + reloadDelay);
        if (reloadDelay == 0) {
            return;
        }

        // message 3 triggers a reload
        Message msg = handler.obtainMessage(3);
        handler.sendMessageDelayed(msg, reloadDelay);
    }

    private void stopReloadTimer() {
        handler.removeMessages(3);
    }

	@Override
	protected void createAdView() {
		AdMixerLog.d("[AdMixer] start banner");
		setClickable(true);
		// The timer is armed before anything is built; if it fires while loading is unfinished,
		// processHandlerMessage reports a reload failure.
		startReloadTimer(getRollingInterval());

		// contentView is created once and kept across loads; each call only puts a new ad view
		// inside it.
		if (contentView == null) {
			contentView = new RelativeLayout(getContext());
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			contentView.setLayoutParams(layoutParams);
			addView(contentView);
		}

        adView = new AXAdView(mContext);

        // set banner option
        JSONObject json = new JSONObject();
        // A failure part way leaves only the keys added so far; the ad view is still added and
        // configured.
        try {
            json.put("media_key", AdMixer.getInstance().getMediaKey());
            json.put("adunit_id", adInfo.getAdUnitId());
            json.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            json.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
        } catch (Exception e) {
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Kept hidden until showAd makes it visible after an ad has been received.
        adView.setVisibility(View.GONE);

        // pass the visible area of the parent
        Rect rect = new Rect();
        // contentView's parent is this view, so the rectangle sent is this view's visible area in
        // window coordinates.
        View view = (View) contentView.getParent();
        view.getGlobalVisibleRect(rect);
        sendCommand(adView, 2, rect, null);
        contentView.addView(adView, lp);

        // register this view as the event receiver
        sendCommand(adView, 1, this, null);

        // pass the banner options
        sendCommand(adView, 3, json, null);
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A click counts only when both the down and the up fall inside the ad's rectangle; a
		// press that starts outside is ignored. The event always goes on to super afterwards.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isValidTouch(ev)) {
				isTouchDown = true;
			}
			break;
			
		case MotionEvent.ACTION_UP:
			if (isTouchDown && isValidTouch(ev)) {
				sendClickLog();
				onAdClicked();
			}
			// Reset on every up, so a later up without a fresh down cannot count as a click.
			isTouchDown = false;
			break;
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * get inner data
	 */
	@Override
	protected JSONObject getData() {
        return (JSONObject) super.sendCommand(adView, 6, null, null);
	}

	/**
	 * loadAd
	 */
	public void loadAd() {
		// Clearing isAttached means preStartLoad lets this load through only in load-only mode or
		// while the view is visible.
		isAttached = false;
		startLoad(true);
	}

	protected void onAdClicked() {
		if (listener != null) {
			listener.onEventAd(this, AdEvent.CLICK);
		}
	}

	@Override
	protected void onAdLoadFailed(int error, String reason) {
		if (null != listener) {
			listener.onFailedToReceiveAd(this, error, reason);
		}
	}
	
    /**
     * Without retry, loading stops for good. With retry, a reload is scheduled 7000 ms later and
     * replaces any pending one. The listener is told in either case.
     */
    @Override
    protected void onAdReceiveAdFailed(int error, String reason) {
        super.onAdReceiveAdFailed(error, reason);
        
        if (!adInfo.isRetry()) {
            stopLoad();
        } else {
            startReloadTimer(7000L);
        }

        onAdLoadFailed(error, reason);
    }
    
    @Override
	protected void onAdReceived() {
        super.onAdReceived();

        // In load-only mode the reload timer is cancelled once an ad arrives, so the loaded ad is
        // not replaced before it is shown.
        if (isLoadOnly()) {
            stopReloadTimer();
        }
        if (null != listener) {
            listener.onReceivedAd(this);
        }
    }

	@Override
	public void onAnimationEnd(Animation animation) {
		// Only entrance animations have this view as listener, so the snapshot is hidden once the
		// new ad has finished arriving.
		if (adImageCacheView != null) {
			adImageCacheView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		AdMixerLog.d("AdView onAttachedToWindow");

		if (isLoadOnly()) {
			return;
		}

		// Starts a load only when no received ad is waiting; setting isAttached lets preStartLoad
		// accept it.
		if (!hasAd) {
			isAttached = true;
			startLoad(false);
		}
	}
	
	public void onDestroy() {
		AdMixerLog.d("AdView onDestroy");

		// Only hides and removes the ad view; loading and the reload timer are left running as
		// they are.
		if (adView != null) {
			adView.setVisibility(View.GONE);
			if (contentView != null) {
				contentView.removeView(adView);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		AdMixerLog.d("AdView onDetachedFromWindow");

		if (isLoadOnly()) {
			return;
		}
		
		// The ad view is removed here even for units that do not retry, whereas stopLoad removes
		// it only for retrying units.
		isAttached = false;
		if (adView != null) {
			adView.setVisibility(View.GONE);
			if (contentView != null) {
				contentView.removeView(adView);
			}
		}
		stopLoad();
	}
	
	/**
	 * pause/resume
	 */
	public void onPause() {
		AdMixerLog.d("AdView onPause");

		isPaused = true;
		stopLoad();
	}

	public void onResume() {
		AdMixerLog.d("AdView onResume");

		isPaused = false;
		// Resumes in whichever mode the view was in, load-only or showing.
		startLoad(isLoadOnly());
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
        if (isLoadOnly()) {
            return;
        }

		// A visible window starts loading; INVISIBLE or GONE stops it.
		if (visibility == View.VISIBLE) {
			isVisible = true;
			startLoad(false);
		} else {
            stopLoad();
			isVisible = false;
		}
	}

	@Override
	protected boolean preStartLoad() {
		// Returns true in load-only mode or while the view is visible or attached, and false
		// otherwise.
		if (isLoadOnly() || isVisible || isAttached) {
			return true;
		}

		return false;
	}

	@Override
	protected void processHandlerMessage(@NonNull Message msg) {
	    switch (msg.what) {
        case 3: // reload
            // A reload that fires while the previous load is unfinished counts as a failure, and
            // logs an impression with no ad unit before the reload.
            if (!isProcessFinished) {
                AdMixerLog.d("Reload timeout(all tried)");
                onAdReceiveAdFailed(-2147483644, "Reload failed");
                sendImpressionLog(null);
            }
            
            // When reloads are blocked for the app, nothing more is scheduled, so the reload cycle
            // ends here.
            if (AppInfoUtils.isReloadBlocked(getContext())) {
                return;
            }
            // If the device does not allow a reload now, the check is repeated after the default
            // interval instead.
            if (!DeviceInfo.isReloadAllowed(getContext())) {
                startReloadTimer(Constants.DEFAULT_RELOAD_INTERVAL);
            } else {
                AdMixerLog.d("Reloading..." + this);
                stopLoad();
                startLoad(isLoadOnly());
            }
            break;
        case 4: // stop loading, posted from another thread
            stopLoad();
            break;
        default:
            super.processHandlerMessage(msg);
            break;
	    }
	}
	
    /**
     * Receives events from the ad view registered in createAdView, dispatched by name; unknown
     * names are only logged.
     */
    public void responseAXEvent(Object parent, @NonNull String evtName, Integer param1, Object param2) {
        AdMixerLog.d("[AdMixer] - adView , Event : " + evtName + ", intParam : " + param1 + ", objParam : " + ((param2 != null) ? param2 : ""));

        switch (evtName) {
        case "onReceivedAd":
            AdMixerLog.d("[AdMixer] received adView");
            // hasAd must be set before showAd, which returns early without it.
            hasAd = true;
            onAdReceived();
            if (!isLoadOnly()) {
                AdMixerLog.d("[AdMixer] show adView called");
                if (!hasAd) {
                    AdMixerLog.d("[AdMixer] has no ad");
                }
                showAd();
            }
            break;

        case "onFailedToReceiveAd":
            final int error = param1;
            final String reason = (String) param2;
            AdMixerLog.d("[AdMixer] adView error : " + reason + "(" + error + ")");
            // The ad view's own error code is only logged; the listener gets a fixed code together
            // with the reason.
            onAdReceiveAdFailed(-2147483640, reason);
            break;

        case "onClickedAd":
            AdMixerLog.d("[AdMixer] adView clicked");
            break;
        }
    }

	public void setAdAnimation(AdAnimation anim) {
		adAnimation = anim;
	}

	public void setAdViewListener(Object listener) {
		this.listener = (AdListener)listener;
	}

	public void setAlwaysShowAdView(boolean isAlways) {
		if (isLoadOnly()) {
			return;
		}
		
        // Always-show mode adds an invisible full-width placeholder 50 dp high, which reserves
        // that height even when no ad is shown.
        if (isAlways) {
            hiddenView = new View(getContext());

            int height = DisplayUtils.dpToPx(getContext(), 50);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
            hiddenView.setLayoutParams(layoutParams);
            hiddenView.setVisibility(View.INVISIBLE);
            addView(hiddenView);
        } else if (hiddenView != null) {
            removeView(hiddenView);
            hiddenView = null;
        }
	}
	
	public void showAd() {
        // hasAd is consumed below, so a second call does nothing until the next ad arrives.
        if (!hasAd) {
            return;
        }

        // The snapshot and exit start before the ad is made visible, and the entrance runs after
        // it.
        processOutAnimation();

        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
            adView.bringToFront();
        }
        processInAnimation();

        hasAd = false;
        isVisible = true;
        // Retrying units rearm the timer with the rolling interval; for others the shown ad stays
        // and loading ends.
        if (!adInfo.isRetry()) {
            stopLoad();
        } else {
            stopReloadTimer();
            startReloadTimer(getRollingInterval());
        }

        sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));

        if (null != listener) {
            listener.onEventAd(this, AdEvent.DISPLAYED);
        }
	}

	public void showNextAdView() {
		// Forces a fresh ad by stopping the current load and starting a new one in showing mode.
		stopLoad();
		startLoad(false);
	}
	
    @Override
    protected void stopLoad() {
		// The view work below must happen on the main thread, so calls from other threads are
		// reposted; processHandlerMessage calls back here from the main thread.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
		    handler.sendMessage(handler.obtainMessage(4));
			return;
		}

		handler.removeMessages(2, this);
		
		// Only retrying units tear down the ad view here; for others it stays on screen after
		// loading stops.
		if (adView != null && adInfo.isRetry()) {
			adView.setVisibility(View.GONE);
			if (contentView != null) {
				contentView.removeView(adView);
			}
			AdMixerLog.d("[AdMixer] stop adView");
			sendCommand(adView, 4, null, null);
			// Nulled so that the next createAdView builds a new ad view and isValidTouch rejects
			// touches in the meantime.
			adView = null;
		}
		stopReloadTimer();
		
        super.stopLoad();
    }

    /**
     * base variable
     */
	private AdAnimation adAnimation = AdAnimation.None;

	/**
	 * The centred wrapper, added to this view once.
	 */
	private RelativeLayout contentView;
	/**
	 * The current ad view, replaced on each load and null after a retrying stopLoad.
	 */
	private View adView;

	/**
	 * Snapshot of the outgoing ad, used only by exit animations.
	 */
	private ImageView adImageCacheView;

	/**
	 * Set when the window becomes visible or an ad is shown; it is one of the conditions
	 * preStartLoad accepts.
	 */
	private boolean isVisible;

	private View hiddenView = null;

	private AdListener listener;

	/**
	 * True between a down inside the ad and the next up.
	 */
	private boolean isTouchDown;

    // testing variable
    public long testReloadAdInterval = 0; // second

    /**
     * True from onReceivedAd until showAd consumes it; while it is true, attaching to a window
     * starts no new load.
     */
    public boolean hasAd = false;
}
