/*
 * Shows a banner-style interstitial ad in a full-screen translucent Dialog over an Activity,
 * driven by integer command codes through sendCommand: 1 sets a listener, 3 loads, 5 shows, 4
 * stops and 6 returns ad info. Loading parses a JSON config into an AdConfig and starts a
 * BannerAdController, which calls back through handleSingleEvent; a successful result sets
 * adReady, which showAd requires. Showing locks the Activity to portrait and builds either a Basic
 * layout with a corner close button or a Popup layout with one or two text buttons. It then hands
 * the controller its first web view. The close button, popup buttons, back key and dismiss all run
 * closeAd and then stopAd, which restores orientation and discards the controller, config and
 * dialog, so each display needs a fresh load. Events reach the listener by reflection.
 */
package com.mitetix.admixer.common.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.command.DelayedCommand;
import com.mitetix.admixer.common.util.DisplayUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class AXAdInterstitial implements AdEventHandler, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, Command.OnCommandCompletedListener {
	/**
	 * True from a successful showAd until stopAd; it gates both the onClosedAd report and the
	 * orientation restore.
	 */
	private boolean displayed = false;
	/**
	 * Keeps onClosedAd to one report per display, even when several close paths fire.
	 */
	private boolean closed = false;
	private BannerAdController controller;
	/**
	 * Any object with a public responseAXEvent(Object, String, Integer, Object) method; it is only
	 * ever called by reflection.
	 */
	private Object listener;
	private Activity activity;
	private Dialog dialog;
	private AdConfig adConfig;
	private DelayedCommand delayedCommand;
	private ImageButton closeButton;
	/**
	 * Set by a successful load result and cleared by both showAd and stopAd, so one load allows at
	 * most one show.
	 */
	boolean adReady;
	/**
	 * Captured by showAd before it forces portrait, and put back by stopAd.
	 */
	int savedOrientation;

	/**
	 * onClosedAd is reported only for the first close of a displayed ad, so a button click
	 * followed by the dialog's dismiss does not report twice. stopAd runs in every case, even when
	 * nothing was shown.
	 */
	private void closeAd() {
		if (displayed && !closed) {
			closed = true;
			notifyListener("onClosedAd", 0, null);
		}

		stopAd();
	}

	/**
	 * Basic ads get the close-button layout; any other ad type gets the popup layout with text
	 * buttons.
	 */
	private RelativeLayout createLayout() {
		Context context = activity.getApplicationContext();
		RelativeLayout layout = new RelativeLayout(context);

		if (adConfig.getAdType().equals(AdConfig.AdType.Basic)) {
			buildBasicLayout(layout);
		} else {
			buildPopupLayout(layout);
		}

		return layout;
	}

	/**
	 * Returns false with no side effects when no ad is ready or one is already showing. adReady is
	 * cleared before showing, so a second show needs another load.
	 */
	private boolean showAd() {
		AdMixerLog.d("AdMixer Interstitial try to display");

		if (!adReady) {
			AdMixerLog.d("AdMixer Interstitial has no ad");
			return false;
		}

		if (displayed) {
			AdMixerLog.d("AdMixer Interstitial is already displayed.");
			return false;

		} else {
			adReady = false;
			// The current orientation is saved before portrait is forced, so that stopAd can
			// restore it.
			savedOrientation = activity.getRequestedOrientation();
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			Dialog dialog = createDialog(this.controller);

			// Draws translucent black behind the ad (alpha 150 of 255) when background alpha is
			// enabled, which loadAd makes the default.
			if (adConfig.isBackgroundAlphaEnabled()) {
				ColorDrawable cd = new ColorDrawable(Color.BLACK);
				cd.setAlpha(150);
				dialog.getWindow().setBackgroundDrawable(cd);
			}

			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

			// For Popup ads the popup option can turn off the back key; otherwise the dialog stays
			// cancelable and the back key leads to onCancel.
			if (this.controller.adConfig.getAdType().equals(AdConfig.AdType.Popup) && this.controller.adConfig.getPopupOption() != null) {
				AdMixerLog.d("AdMixer Interstitial DisableBackKey : " + this.controller.adConfig.getPopupOption().isBackKeyDisabled());
				dialog.setCancelable(!this.controller.adConfig.getPopupOption().isBackKeyDisabled());
			}

			dialog.show();

			// displayed is set only once the dialog is showing, and closed is reset so that
			// closeAd can report this display's close.
			this.displayed = true;
			this.closed = false;

			notifyListener("onDisplayedAd", 0, null);
			// Once the dialog is up, the controller's first web item is handed back to it as its
			// active web view.
			attachWebView(this.controller.webItems.get(0).webView);

			AdMixerLog.d("AdMixer Interstitial displayed");
			return true;
		}
	}

	/**
	 * The controller argument is ignored; the method uses this.controller through createLayout. Dismiss
	 * and cancel both route back to closeAd. stopAd detaches these listeners before it dismisses
	 * the dialog, so they do not re-enter.
	 */
	private Dialog createDialog(@SuppressWarnings("unused") BannerAdController controller) {
		this.dialog = new Dialog(this.activity, android.R.style.Theme_Translucent_NoTitleBar);
		Context context = this.activity.getApplicationContext();
		this.dialog.setOnDismissListener(this);
		this.dialog.setOnCancelListener(this);
		RelativeLayout layout = createLayout();
		this.dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// With a nonzero close delay the close button starts hidden. The DelayedCommand tagged 1
		// finishes in onComplete, which makes the button visible. closeButton is assigned in
		// buildBasicLayout, which runs inside createLayout just above.
		if (adConfig.getCloseDelay() != 0 && closeButton != null) {
			closeButton.setVisibility(View.INVISIBLE);
			delayedCommand = new DelayedCommand(adConfig.getCloseDelay(), this);
			delayedCommand.setTag(1);
			delayedCommand.execute();
		}

		return this.dialog;
	}

	private void buildPopupLayout(RelativeLayout layout) {
		AdMixerLog.d("AdMixer Interstitial Full Popup");

		Context ctx = layout.getContext();

		int adViewWidth = this.controller.adRect.width();
		int adViewHeight = this.controller.adRect.height();
		float scale = this.controller.getScale();

		// Ad size in pixels is adRect times the controller's scale. The button strip is 12% of
		// that height; for example, a 500 px ad gives a 60 px strip.
		int width = (int) (adViewWidth * scale);
		int height = (int) (adViewHeight * scale);
		int buttonHeight = (int) (height * 0.12);

		// markDensity is 1 for normal or smaller screens, 1.5 for large screens and 2 for any
		// larger size class.
		int screenLayout = ctx.getApplicationContext().getResources().getConfiguration().screenLayout;
		int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		float markDensity = 1.0F;
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			markDensity = 1.5F;
		} else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			markDensity = 2;
		}

		// The strip is raised to at least 55 dp times markDensity. At density 2, a 60 px strip is
		// 30 dp, which is below 55, so it becomes 55 dp converted to pixels.
		float dp = buttonHeight / ctx.getResources().getDisplayMetrics().density;
		float minHeight = 55 * markDensity;

		if (dp < minHeight) {
			buttonHeight = DisplayUtils.dpToPx(ctx, minHeight);
		}

		RelativeLayout frameLayout = new RelativeLayout(ctx);
		// The centered frame is made tall enough to hold both the ad and the button strip.
		RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(width, height + buttonHeight);
		frameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(frameLayout, frameParams);

		RelativeLayout adContainer = new RelativeLayout(ctx);
		adContainer.setBackgroundColor(Color.argb(204, 0, 0, 0));

		LinearLayout.LayoutParams adContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		adContainerParams.weight = 1.0F;
		adContainerParams.setMargins(0, 0, 0, 0);
		frameLayout.addView(adContainer, adContainerParams);

		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		adContainer.addView(createAdView(), adParams);

		RelativeLayout buttonContainer = new RelativeLayout(ctx);
		// The strip sits at the bottom of adContainer and takes its color from the popup option,
		// so getPopupOption must be non-null for this layout.
		buttonContainer.setBackgroundColor(this.controller.adConfig.getPopupOption().getBackgroundColor());

		RelativeLayout.LayoutParams buttonContainerParams = new RelativeLayout.LayoutParams(width, buttonHeight);
		buttonContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonContainerParams.setMargins(0, 0, 0, 0);
		adContainer.addView(buttonContainer, buttonContainerParams);

		int interimMargin = (int) (20 * scale);

		//오른쪽 버튼이 없는 경우에는 왼쪽버튼을 중앙에 위치시킨다.!
		if (!this.controller.adConfig.getPopupOption().hasRightButton()) {
			// width is not used for any view after this point; it only feeds the margin. For a
			// width of 600 px it becomes 660 and the margin 165. That margin is applied as both
			// the row's left padding and the left button's right margin, which centers the single
			// button.
			width += 60;
			interimMargin = width / 4;
		}

		LinearLayout buttonsLayout = new LinearLayout(ctx);
		buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonsLayout.setPadding(interimMargin, 20, 0, 20);
		buttonContainer.addView(buttonsLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// sizeW and sizeH are both the ad scale, so the button's stroke and corner radius grow
		// with the ad.
		Button leftButton = this.createButton(ctx, scale, scale, this.controller.adConfig.getPopupOption().getLeftButtonText(), this.controller.adConfig.getPopupOption().getLeftButtonColor(), false);
		// Each button first reports its own event and then closes the ad.
		leftButton.setOnClickListener(view -> {
            notifyListener("onLeftButtonClicked", 0, null);
            closeAd();
        });

		LinearLayout.LayoutParams leftButtonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		leftButtonParams.weight = 1.0F;
		leftButtonParams.setMargins(0, 0, interimMargin, 0);
		buttonsLayout.addView(leftButton, leftButtonParams);

		if (this.controller.adConfig.getPopupOption().hasRightButton()) {
			Button rightButton = this.createButton(ctx, scale, scale, this.controller.adConfig.getPopupOption().getRightButtonText(), this.controller.adConfig.getPopupOption().getRightButtonColor(), false);
			rightButton.setOnClickListener(view -> {
                notifyListener("onRightButtonClicked", 0, null);
                closeAd();
            });

			// The right button reuses the left button's layout params, so the two buttons share
			// equal weight and the same right margin.
			buttonsLayout.addView(rightButton, leftButtonParams);
		}
	}

	/**
	 * The icon is tinted gray with SRC_IN over a transparent background, and tapping it runs
	 * closeAd.
	 */
	ImageButton createCloseButton(boolean isLargeIcon) {
		ImageButton imageBtn = new ImageButton(this.activity.getApplicationContext());
		BitmapDrawable drawable = new BitmapDrawable(this.activity.getApplicationContext().getResources(), isLargeIcon ? ImageResources.getCloseIconLarge() : ImageResources.getCloseIconSmall());
		drawable.setColorFilter(Color.parseColor("#a4a4a4"), PorterDuff.Mode.SRC_IN);
		imageBtn.setBackgroundColor(Color.TRANSPARENT);
		imageBtn.setImageDrawable(drawable);
		imageBtn.setScaleType(ImageView.ScaleType.FIT_XY);
		imageBtn.setOnClickListener(view -> closeAd());
		return imageBtn;
	}

	/**
	 * Builds a rounded gradient button from one base color. The normal state runs from lighter
	 * (1.36×) to darker (0.88×) top to bottom, and the pressed state reverses this. The border is
	 * 0.67× brightness unless border asks for black. Stroke width is 3×sizeW and corner radius
	 * 6×sizeW; for example, sizeW 2 gives a 6 px stroke and 12 px corners.
	 */
	Button createButton(Context context, float sizeW, float sizeH, String text, int color, boolean border) {
		int topColor = DisplayUtils.adjustBrightness(color, 1.36F);
		int bottomColor = DisplayUtils.adjustBrightness(color, 0.88F);

		int borderColor = border ? Color.BLACK : DisplayUtils.adjustBrightness(color, 0.67F);
		GradientDrawable topGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {topColor, bottomColor});
		topGradient.setStroke((int) (sizeW * 3), borderColor);
		topGradient.setCornerRadius(sizeW * 6);

		GradientDrawable bottomGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {bottomColor, topColor});
		bottomGradient.setStroke((int) (sizeW * 3), borderColor);
		bottomGradient.setCornerRadius(sizeW * 6);

		StateListDrawable states = new StateListDrawable();
		// The pressed entry must come before the wildcard, because a StateListDrawable uses the
		// first entry that matches.
		states.addState(new int[] {android.R.attr.state_pressed}, bottomGradient);
		states.addState(StateSet.WILD_CARD, topGradient);

		Button button = new Button(context);
		button.setText(text);
		float bright = DisplayUtils.getBrightness(color);

		// Text is black on bright base colors (brightness above 0.5) and white on darker ones.
		if (bright > 0.5F) {
			button.setTextColor(Color.BLACK);
		} else {
			button.setTextColor(Color.WHITE);
		}

		button.setPadding(0, 0, 0, 0);
		int screenLayout = context.getApplicationContext().getResources().getConfiguration().screenLayout;
		int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		float markDensity = 1.0F;
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			markDensity = 1.5F;
		} else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			markDensity = 2;
		}

		// Text size is 15 dp times the same screen-size factor the layouts use, which gives 22.5
		// dp on large screens.
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * markDensity);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setBackground(states);
		return button;
	}

	/**
	 * A received ad is ready to show whether or not a listener is set; without one the result is
	 * not reported.
	 */
	private void onAdLoadResult(int code, String reason) {
		String event = "onReceivedAd";
		Object param = null;
		// Code 0 means success; any other code is reported with the reason string as its
		// parameter.
		if (code == 0) {
			AdMixerLog.d("AdMixer Interstitial received ad");
			adReady = true;
		} else {
			AdMixerLog.d("AdMixer Interstitial failed to receive ad");
			event = "onFailedToReceiveAd";
			param = reason;
		}

		notifyListener(event, code, param);
	}

	/**
	 * Ignored while a controller exists, so stopAd must run before a new load. The config needs
	 * media_key, adunit_id, width, height and interstitial_ad_type, the last being an index into
	 * AdType.values(). close_delay defaults to 0, use_background_alpha to true and popup_option to
	 * an empty object.
	 */
	private void loadAd(Object ctx, JSONObject config) {
		if (this.controller != null) {
			AdMixerLog.d("AdMixer Interstitial Already Loaded");
		} else {
			AdConfig adconfig;
			try {
				adconfig = new AdConfig.AdConfigBuilder(config.getString("media_key"), config.getString("adunit_id"), "banner", config.getInt("width"), config.getInt("height"))
						.setInterstitial(1)
						.setCloseDelay(config.has("close_delay") ? config.getInt("close_delay") : 0)
						.setUseBackgroundAlpha(!config.has("use_background_alpha") || config.getBoolean("use_background_alpha"))
						.setAdType(AdConfig.AdType.values()[config.getInt("interstitial_ad_type")])
						.setPopupOption(config.has("popup_option") ? config.getJSONObject("popup_option") : new JSONObject())
						.build();

				this.adConfig = adconfig;

				// ctx must be an Activity; the dialog and the orientation changes both rely on it.
				this.activity = (Activity) ctx;
				this.controller = new BannerAdController(this.activity.getApplicationContext(), adconfig);

				this.controller.setEventHandler(this);

				Rect bounds = new Rect();
				// bounds receives the visible part of the activity's window.
				this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds);

				int orientation = this.activity.getResources().getConfiguration().orientation;

				// 언제나 화면전체 적용(가로 지원시)
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// In landscape the right and bottom edges are exchanged. This gives the screen
					// rect portrait proportions, the orientation that showAd later locks to.
					bounds.set(bounds.left, bounds.top, bounds.bottom, bounds.right);
				}

				Context context = this.activity.getApplicationContext();

				// The ad rect is the configured width and height in dp converted to pixels; the
				// layouts scale it again by getScale.
				int displayWidth = DisplayUtils.dpToPx(context, adconfig.getWidth());
				int displayHeight = DisplayUtils.dpToPx(context, adconfig.getHeight());

				Rect displayRect = new Rect(0, 0, displayWidth, displayHeight);
				this.controller.setAdRect(displayRect);
				this.controller.setScreenRect(bounds);
				this.controller.loadAd();

			} catch (JSONException e) {
				AdMixerLog.d("AdMixer Interstitial Load Failed : errorCode - 1, errorMsg : Error Parsing Ad Info");
				notifyListener("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
			}
		}
	}

	private void buildBasicLayout(RelativeLayout layout) {
		int viewWidth = this.controller.adRect.width();
		int viewHeight = this.controller.adRect.height();
		float scale = this.controller.getScale();

		Context ctx = layout.getContext();

		RelativeLayout frameLayout = new RelativeLayout(ctx);
		// The frame holds the ad at adRect times scale and is centered in the dialog.
		RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams((int) (viewWidth * scale), (int) (viewHeight * scale));

		frameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(frameLayout, frameParams);

		int screenLayout = ctx.getApplicationContext().getResources().getConfiguration().screenLayout;
		int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		float markDensity = 1.0F;
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			markDensity = 1.5F;
		} else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			markDensity = 2;
		}

		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		frameLayout.addView(this.createAdView(), adParams);

		// The close button is a 20 dp icon inside uneven padding that is wider on the left and
		// bottom, so the touch area reaches inward from the top-right corner. With markDensity 1
		// it is 40 by 40 dp; with 2 it is 80 by 80 dp.
		int paddingLeft = (int) (15 * markDensity);
		int paddingRight = (int) (5 * markDensity);
		int paddingTop = (int) (5 * markDensity);
		int paddingBottom = (int) (15 * markDensity);

		paddingLeft = DisplayUtils.dpToPx(ctx, paddingLeft);
		paddingRight = DisplayUtils.dpToPx(ctx, paddingRight);
		paddingTop = DisplayUtils.dpToPx(ctx, paddingTop);
		paddingBottom = DisplayUtils.dpToPx(ctx, paddingBottom);

		int btnWidth = (int)(20 * markDensity);
		int btnHeight = (int)(20 * markDensity);

		btnWidth = DisplayUtils.dpToPx(ctx, btnWidth);
		btnHeight = DisplayUtils.dpToPx(ctx, btnHeight);
		btnWidth = btnWidth + paddingLeft + paddingRight;
		btnHeight = btnHeight + paddingTop + paddingBottom;

		RelativeLayout.LayoutParams buttonContainerParams = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
		// The button is aligned to the frame's right edge and, having no vertical rule, to its
		// top.
		buttonContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		this.closeButton = this.createCloseButton(false);
		this.closeButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		frameLayout.addView(closeButton, buttonContainerParams);
	}

	/**
	 * Looks up the public responseAXEvent(Object, String, Integer, Object) method on the
	 * listener's class at each call, boxes code to Integer and passes this instance as the first
	 * argument. Any failure, including a missing method, is printed and swallowed, so callers
	 * never see an exception.
	 */
	private void notifyListener(String event, int code, Object param) {
		if (this.listener != null) {
			try {
				Method method = this.listener.getClass().getMethod("responseAXEvent", Object.class, String.class, Integer.class, Object.class);
				Object[] args = new Object[] {this, event, code, param};
				method.invoke(this.listener, args);

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private void attachWebView(WebView webView) {
		if (this.controller == null) {
			return;
		}

		this.controller.setWebView(webView);
	}

	private void setListener(Object listener) {
		this.listener = listener;
	}

	/**
	 * Sizes the controller's ad view to adRect times scale. The params a caller later passes to
	 * addView replace these FrameLayout params.
	 */
	private View createAdView() {
		int adViewWidth = this.controller.adRect.width();
		int adViewHeight = this.controller.adRect.height();
		float scale = this.controller.getScale();
		int width = (int) (adViewWidth * scale);
		int height = (int) (adViewHeight * scale);

		View view = this.controller.createAdView(0, true);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

		view.setLayoutParams(params);

		return view;
	}

	/**
	 * Returns at once when nothing is loaded. Orientation is restored only if an ad was displayed,
	 * since only showAd saves it, and any error from the activity is ignored.
	 */
	private void stopAd() {
		if (this.controller == null) {
			return;
		}

		if (this.activity != null && displayed) {
			try {
				this.activity.setRequestedOrientation(savedOrientation);
			} catch (Throwable e) {
			}
		}
		// A later load may be shown again.
		displayed = false;

		AdMixerLog.d("AdMixer Interstitial stopped");

		if (this.activity != null) {
			// The controller is stopped and the controller and activity references are cleared on
			// the UI thread. When called from another thread, this happens later, after the rest
			// of this method has run.
			this.activity.runOnUiThread(() -> {
				this.controller.stop();
				this.controller = null;
				this.activity = null;
			});
		}

		this.adConfig = null;
		// With adReady cleared, a new load is required before another show.
		adReady = false;

		if (dialog != null) {
			dialog.setOnCancelListener(null);
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}

		if (delayedCommand != null) {
			delayedCommand.cancel();
			delayedCommand = null;
		}
	}

	@Override
	public void handleSingleEvent(int responseType, int code, int errorCode, Object param) {
		switch (responseType) {
			// ad load result
			case 1:
				this.onAdLoadResult(code, (String) param);
				break;
			// ad clicked
			case 2:
				if (LinkOpener.openLink(this.activity, (String) param)) {
					notifyListener("onClickedAd", 0, null);
				}
				break;
			default:
		}
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		AdMixerLog.d("AdMixer Interstitial dialog canceled");
		this.closeAd();
	}

	@Override
	public void onComplete(Command command) {
		if (command.getTag() == 1) {
			this.closeButton.setVisibility(View.VISIBLE);
			this.delayedCommand = null;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		AdMixerLog.d("AdMixer Interstitial dialog dismissed");
		this.closeAd();
	}

	/**
	 * Code 5 returns the Boolean from showAd. Code 6 returns the controller's ad info, or null
	 * when nothing is loaded because that case falls through to default. Every other code,
	 * including 2, returns null.
	 */
	public Object sendCommand(int commandCode, Object param1, Object param2) {
		switch (commandCode) {
			// set event listener
			case 1:
				this.setListener(param1);
				break;
			// load
			case 3:
				this.loadAd(param1, (JSONObject) param2);
				break;
			// stop
			case 4:
				this.stopAd();
				break;
			// show
			case 5:
				return this.showAd();
			// get state
			case 6:
				if (this.controller != null) {
					return this.controller.getAdInfo();
				}
			default:
				break;
		}

		return null;
	}
}
