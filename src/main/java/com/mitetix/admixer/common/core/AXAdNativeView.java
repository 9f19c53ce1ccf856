/*
 * Shows a native ad inside a RelativeLayout and reports what happens to it to a listener of no
 * fixed type. sendCommand drives it: load builds an AdConfig and starts a NativeAdController, and
 * the controller's response comes back through handleSingleEvent to handleAdResponse. That method
 * parses the asset and, when a video is present, follows VAST wrappers through requestVast.
 * renderAd then inflates the publisher's layout, fills whichever views it has and hands the image
 * URLs to loadImages, which reveals the ad once every image has arrived. dispatchDraw fires the
 * impression trackers on the first visible draw, and onClick opens the ad links and fires the
 * click trackers. The listener must be set before the response arrives, because responses are
 * dropped while it is null.
 */
package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.AdCommandTask;
import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.core.AdConfig.AdConfigBuilder;
import com.mitetix.admixer.common.core.MonitoringRequest.MonitoringRequestBuilder;
import com.mitetix.admixer.common.nativeads.NativeAdAsset;
import com.mitetix.admixer.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixer.common.nativeads.NativeMainAdView;
import com.mitetix.admixer.common.util.AdAssetParser;
import com.mitetix.admixer.common.util.AppInfoUtils;
import com.mitetix.admixer.common.util.DeviceInfo;
import com.mitetix.admixer.common.util.DisplayUtils;
import com.mitetix.admixer.common.util.PreferenceUtils;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AXAdNativeView extends RelativeLayout implements AdEventHandler, View.OnClickListener, Command.OnCommandCompletedListener {
    /**
     * Set by load only after the JSON config parses. Inflating, Glide, the trackers and monitoring
     * all use it, so none of them can work before a load.
     */
    private Context context;
    /**
     * Built in load. renderAd takes the view binder from it, and sendMonitoring takes the media
     * key, ad unit and ad type from it.
     */
    private AdConfig adConfig;
    /**
     * Non-null from load until stop, and load refuses to run while it is set, so each instance
     * loads one ad at a time.
     */
    private NativeAdController controller;
    /**
     * Any object with a public responseAXEvent(Object, String, Integer, Object) method. It is
     * looked up by reflection on every event, and while it is null both events and ad responses
     * are dropped.
     */
    private Object listener;
    private boolean impressionTracked;
    /**
     * The parsed response. Its video VAST is set to null whenever the video cannot be used, and
     * renderAd reads that field to choose between the video and the main image.
     */
    private NativeAdAsset nativeAsset;
    /**
     * Holds the parsed VAST and is replaced by each wrapper answer that parses, so after
     * requestVast it holds the last stage that parsed.
     */
    private VideoAdAsset videoAsset;
    private ViewGroup adContainer;
    private NativeAdViewBinder viewBinder;
    private ImageView iconView, privacyView;
    private TextView titleView, advertiserView, descriptionView;
    private Button ctaButton;
    private NativeMainAdView mainAdView;
    /**
     * Filled by renderAd and read by loadImages, where its size is the number of successful loads
     * needed before the ad is shown.
     */
    private HashMap imageViews; // imageView : image url
    /**
     * Set when the main view gets the video, and passed as the argument of onDisplayedAd.
     */
    private boolean videoShown;

    /**
     * The raw response text, kept so that failures in later steps can send it with their
     * monitoring reports.
     */
    private String adResponse;

    public AXAdNativeView(Context context) {
        super(context);
    }

    void setListener(Object listener) {
        this.listener = listener;
    }

    /**
     * Result 0 means paramObj carries the response text. Any other result is forwarded to the
     * listener as onFailedToReceiveAd with the same code and object.
     */
    private void handleAdResponse(int result, Object paramObj) {
        if (listener == null) {
            return;
        }
        if (result == 0) {
            AdMixerLog.d("AdMixer nativeAd received ad");
            try {
                adResponse = String.valueOf(paramObj);
                nativeAsset = AdAssetParser.parseNativeAsset(String.valueOf(paramObj));
                if (nativeAsset == null) {
                    AdMixerLog.d("AdMixer nativeAd failed to receive ad");
                    sendMonitoring("Native Asset parserError", String.valueOf(paramObj));
                    dispatchEvent("onFailedToReceiveAd", result, paramObj);
                    return;
                }

                // A non-empty VAST makes this a video ad. When that VAST does not parse, the ad
                // falls back to the image and text path below.
                if (!TextUtils.isEmpty(nativeAsset.getVideoVAST())) {
                    videoAsset = AdAssetParser.parseVideoAsset(nativeAsset.getVideoVAST());
                    if (videoAsset == null) {
                        AdMixerLog.d("AdMixer Native Video VAST Empty");
                        // Clearing the VAST is what makes renderAd show the main image instead of
                        // a video.
                        nativeAsset.setVideoVAST(null);
                        sendMonitoring("AdMixer Native Video VAST Empty", paramObj.toString());
                    } else {
                        // On a parsed VAST, requestVast renders the ad once the last wrapper is
                        // followed (at once when the VAST has no ad tag URI).
                        requestVast();
                        return;
                    }

                }

                // Reached by ads without video and by video ads whose VAST failed to parse.
                renderAd();

            } catch (Exception e) {
                // Any exception from parsing, or from starting the VAST request, ends as a failure
                // with code 1 and the exception message.
                sendMonitoring(e.getMessage(), String.valueOf(paramObj));
                dispatchEvent("onFailedToReceiveAd", 1, e.getMessage());
            }

        } else {
            AdMixerLog.d("AdMixer nativeAd failed to receive ad");
            dispatchEvent("onFailedToReceiveAd", result, paramObj);
        }
    }

    /**
     * Follows VAST wrappers one request at a time. Each answer is parsed, and the method calls
     * itself until the current asset has no ad tag URI, then renders. For example, a wrapper that
     * points to a second wrapper, which points to an inline VAST with media files, costs two
     * requests; the third call finds no URI and calls renderAd.
     */
    private void requestVast() {
        if (TextUtils.isEmpty(videoAsset.getVASTAdTagURI())) {
            renderAd();
        } else {
            // The callback runs when the request finishes and reads the answer's VAST text from
            // the data field of its JSON.
            AdCommandTask adRequestTask = new AdCommandTask(context, command -> {
                try {

                    // VAST Error Handling
                    videoAsset.setVASTAdTagURI(null);
                    // The current URI was cleared first. So when the answer does not parse, the
                    // old asset is kept without a URI and this stage ends in rendering instead of
                    // asking the same URL again.
                    VideoAdAsset vAsset = AdAssetParser.parseVideoAsset(((CommandData) command.getData()).getJson().getString("data"));

                    if (vAsset != null) {
                        videoAsset = vAsset;
                    }

                    // A stage with neither media files nor a further URI cannot play, so the video
                    // is dropped and the ad renders without it.
                    if (videoAsset != null && videoAsset.getMediaFileList() == null && TextUtils.isEmpty(videoAsset.getVASTAdTagURI())) {
                        sendMonitoring("error", String.valueOf(videoAsset.getError()));
                        AdMixerLog.d("AdMixer Native Video Load Failed : errorCode - 1, errorMsg : VAST Error");
                        nativeAsset.setVideoVAST(null);
                        sendMonitoring("VAST Error", adResponse);
                        renderAd();
                    } else {
                        // follow the next wrapper until no ad tag uri is left
                        requestVast();
                    }


                } catch (JSONException e) {
                    sendMonitoring(e.getMessage(), adResponse);
                    // an unreadable wrapper answer disables video, as a VAST without media does
                    nativeAsset.setVideoVAST(null);
                    renderAd();
                }
            });

            adRequestTask.setUrl(videoAsset.getVASTAdTagURI());
            adRequestTask.setTag(99);
            adRequestTask.execute();
        }
    }

    @Override
    public void onComplete(Command cmd) {

    }

    /**
     * Inflates the layout named by the view binder, fills each view the layout provides, then
     * hands the collected image URLs to loadImages. A view id that is missing from the layout
     * yields null, and that slot is skipped.
     */
    private void renderAd() {
        viewBinder = adConfig.getNativeViewBinder();

        // Inflating with no parent returns the layout's root view, which is added to this view
        // below.
        adContainer = (ViewGroup) inflate(context, viewBinder.getLayoutId(), null);
        if (adContainer != null) {
            try {
                imageViews = new HashMap();

                titleView = adContainer.findViewById(viewBinder.getTitleId());
                advertiserView = adContainer.findViewById(viewBinder.getAdvertiserId());
                ctaButton = adContainer.findViewById(viewBinder.getCtaId());
                descriptionView = adContainer.findViewById(viewBinder.getDescriptionId());
                mainAdView = adContainer.findViewById(viewBinder.getMainViewId());
                iconView = adContainer.findViewById(viewBinder.getIconImageId());
                // A fresh privacy icon view is made on each render, but it is attached only when
                // the privacy map has both URLs.
                privacyView = new ImageView(context);
                privacyView.setId(View.generateViewId());

                // The container stays hidden until loadImages reveals it. This also keeps
                // dispatchDraw from counting an impression for a half-loaded ad.
                adContainer.setVisibility(View.GONE);

                // Drops the container of any earlier render, so only one ad is attached.
                removeAllViews();

                addView(adContainer);

                if (iconView != null) {
                    if (!TextUtils.isEmpty(nativeAsset.getIconImage())) {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setAdjustViewBounds(true);
                        // imageViews maps view to URL, so two assets with the same URL each
                        // load into their own view.
                        imageViews.put(iconView, nativeAsset.getIconImage());
                    } else {
                        iconView.setVisibility(GONE);
                    }

                }

                if (titleView != null) {
                    if (!TextUtils.isEmpty(nativeAsset.getTitle())) {
                        titleView.setVisibility(View.VISIBLE);
                        titleView.setText(nativeAsset.getTitle());
                    } else {
                        titleView.setVisibility(GONE);
                    }
                }

                if (advertiserView != null) {
                    if (!TextUtils.isEmpty(nativeAsset.getAdvertiser())) {
                        advertiserView.setVisibility(View.VISIBLE);
                        advertiserView.setText(nativeAsset.getAdvertiser());
                    } else {
                        // Clears any text the layout itself sets, besides hiding the view.
                        advertiserView.setText("");
                        advertiserView.setVisibility(GONE);

                    }
                }

                if (descriptionView != null) {
                    if (!TextUtils.isEmpty(nativeAsset.getDescription())) {
                        descriptionView.setVisibility(View.VISIBLE);
                        descriptionView.setText(nativeAsset.getDescription());
                    } else {
                        if (TextUtils.isEmpty(nativeAsset.getTitle())) {
                            descriptionView.setVisibility(GONE);
                        } else {
                            // no description: show the title instead
                            descriptionView.setVisibility(View.VISIBLE);
                            descriptionView.setText(nativeAsset.getTitle());
                        }
                    }
                }

                // Video wins over the main image. The video is not added to imageViews, so it does
                // not hold back the reveal.
                if (mainAdView != null) {
                    if (!TextUtils.isEmpty(nativeAsset.getVideoVAST())) {
                        mainAdView.createView(0, 0, videoAsset, listener);
                        mainAdView.setVisibility(View.VISIBLE);
                        videoShown = true;
                    } else if (!TextUtils.isEmpty(nativeAsset.getMainImage())) {
                        mainAdView.createView(0, 0, nativeAsset.getMainImage());
                        mainAdView.setVisibility(View.VISIBLE);
                        // For an image, the main view's inner ImageView is tracked so that its
                        // load counts toward the reveal.
                        imageViews.put(mainAdView.getImageView(), nativeAsset.getMainImage());

                    } else {
                        mainAdView.setVisibility(View.GONE);
                    }
                }

                if (ctaButton != null) {
                    if (!TextUtils.isEmpty(nativeAsset.getCta())) {
                        ctaButton.setText(nativeAsset.getCta());
                    } else {
                        // A fixed default label is used when the asset has no call-to-action text.
                        ctaButton.setText("더보기");
                    }
                    // The button and the whole container share onClick, so both open the ad links
                    // and fire the click trackers.
                    ctaButton.setOnClickListener(this);
                }

                // The icon appears only when the privacy map holds both keys with non-empty
                // values.
                if (nativeAsset.getPrivacy() != null &&
                        nativeAsset.getPrivacy().containsKey("imageurl") &&
                        nativeAsset.getPrivacy().containsKey("clickurl")) {

                    if (!TextUtils.isEmpty(nativeAsset.getPrivacy().get("imageurl")) && !TextUtils.isEmpty(nativeAsset.getPrivacy().get("clickurl"))) {
                        // A 15 dp square pinned to the container's top right corner.
                        LayoutParams lp = new LayoutParams(DisplayUtils.dpToPx(context, 15), DisplayUtils.dpToPx(context, 15));
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        privacyView.setLayoutParams(lp);
                        adContainer.addView(privacyView);

                        // The privacy icon has its own listener, so tapping it opens only the
                        // privacy link and fires no click trackers.
                        privacyView.setOnClickListener(view -> LinkOpener.openLink(context, nativeAsset.getPrivacy().get("clickurl")));


                        imageViews.put(privacyView, nativeAsset.getPrivacy().get("imageurl"));
                    }
                }

                adContainer.setOnClickListener(this);
                loadImages();
            } catch (Exception e) {
                // Binding errors end as a failure with code 1 and the exception message.
                sendMonitoring(e.getMessage(), adResponse);
                dispatchEvent("onFailedToReceiveAd", 1, e.getMessage());
            }
        }
    }

    /**
     * Loads every image in imageViews with Glide. onReceivedAd fires only once the count of loaded
     * images equals the map size. Any single failure hides the container and reports a failure.
     */
    private void loadImages() {
        // Counts successful loads by URL in a list, not a set, so two views with the same URL
        // count twice. With an icon and a main image the map holds two entries, and the second
        // onResourceReady brings the count to 2 and reveals the ad.
        ArrayList loaded = new ArrayList<>();
        for (ImageView v : (Set<ImageView>) imageViews.keySet()) {
            String url = (String) imageViews.get(v);
            if (v == null) {
                continue;
            }
            RequestOptions options = new RequestOptions();

            // Only the icon gets rounded corners, with a 30 pixel radius.
            if (iconView != null && v == iconView) {
                options.transform(new RoundedCorners(30));
            }
            // Asks Glide for a 1200 by 1200 pixel target size instead of the view's measured size.
            options.override(1200);

            Glide.with(context)
                    .load(url).listener(new RequestListener() {

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            adContainer.setVisibility(GONE);
                            dispatchEvent("onFailedToReceiveAd", 1, e.getMessage());
                            AdMixerLog.e("ImageLoadError");
                            // Returning false lets Glide go on with its own error handling for the
                            // target.
                            return false;
                        }


                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            loaded.add(url);
                            // show the ad once every image has been loaded
                            if (loaded.size() == imageViews.size()) {
                                adContainer.setVisibility(VISIBLE);
                                dispatchEvent("onReceivedAd", 0, null);
                            }
                            // Returning false lets Glide set the image into the view as usual.
                            return false;
                        }
                    }).apply(options).into(v);
        }

        // With no images to wait for, a video or text-only ad would never be shown by the callbacks
        // above, so it is revealed here.
        if (imageViews.size() == 0) {
            adContainer.setVisibility(VISIBLE);
            dispatchEvent("onReceivedAd", 0, null);
        }
    }

    /**
     * getMethod finds only a public method with exactly these parameter types, and the int result
     * is boxed to Integer. Any error, including a missing method or an exception thrown by the
     * listener, is printed and never reaches the caller.
     */
    private void dispatchEvent(String type, int result, Object obj) {

        if (listener == null) {
            return;
        }

        try {
            Class cls = listener.getClass();
            Method m = cls.getMethod("responseAXEvent", Object.class, String.class, Integer.class, Object.class);
            m.invoke(listener, this, type, result, obj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 3 expects a Context in param1 and the JSON config in param2. Only code 6 returns a
     * value, the controller's ad info or null, and unknown codes do nothing.
     */
    public Object sendCommand(int cmd, Object param1, Object param2) {
        // 1: set listener, 3: load, 4: stop, 6: ad info
        switch (cmd) {
            case 3:
                load((Context) param1, (JSONObject) param2);
                break;
            case 4:
                stop();
                break;

            case 6:
                if (controller != null) {
                    return controller.getAdInfo();
                }
                break;
            case 1:
                setListener(param1);
        }
        return null;
    }

    /**
     * Reads media_key, adunit_id, width, height and nativeViewBinder from the config. A missing
     * key throws before any field changes, and the failure is reported as onFailedToReceiveAd.
     */
    private void load(Context context, JSONObject config) {
        if (controller != null) {
            AdMixerLog.d("AdMixer Native Already Loaded");
            return;
        }

        try {
            this.adConfig = new AdConfigBuilder(
                    config.getString("media_key"),
                    config.getString("adunit_id"),
                    "native",
                    config.getInt("width"),
                    config.getInt("height")
            ).setNativeViewBinder((NativeAdViewBinder) config.get("nativeViewBinder")).build();

            this.context = context;

            controller = new NativeAdController(this.context, this.adConfig);
            // The controller reports back through handleSingleEvent once it has an answer.
            controller.setEventHandler(this);

            int width = DisplayUtils.dpToPx(this.context, config.getInt("width"));
            int height = DisplayUtils.dpToPx(this.context, config.getInt("height"));

            Rect adRect = new Rect(0, 0, width, height);

            controller.setAdRect(adRect);
            controller.loadAd();

        } catch (JSONException e) {
            AdMixerLog.d("AdMixer Native Load Failed : errorCode - 1, errorMsg : Error Parsing Ad Info");
            // Context and config come from an earlier load; on a first load there are none.
            if (adConfig != null) {
                sendMonitoring(e.getMessage(), config.toString());
            }
            dispatchEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
        }

    }


    /**
     * Does nothing before a load. Clearing the controller lets load run again, and clearing the
     * listener silences any later callbacks. The impression flag and the parsed asset are kept.
     */
    private void stop() {
        if (controller == null)
            return;
        AdMixerLog.d("AdMixer NativeAd Stopping");
        controller.stop();
        controller = null;
        listener = null;
        removeAllViews();
        AdMixerLog.d("AdMixer NativeAd Stopped");
    }

    /**
     * Only response type 1, the ad response, is acted on; other types are ignored.
     */
    @Override
    public void handleSingleEvent(int responseType, int code, int errorCode, Object param) {
        switch (responseType) {
            case 1:
                handleAdResponse(code, param);
                break;

        }
    }

    @Override
    public void onClick(View v) {
        boolean isClicked = false;
        // Every link in the map is opened. The click is reported when any of them opened.
        if (nativeAsset.getLink() != null) {
            for (Iterator<String> it = nativeAsset.getLink().keySet().iterator(); it.hasNext(); ) {
                String type = it.next();
                boolean result = LinkOpener.openLink(context, nativeAsset.getLink().get(type));
                isClicked = isClicked || result;
            }
        }

        // Click trackers fire on every click, whether or not any link opened, with one request per
        // tracker URL.
        if (nativeAsset.getClickTrackers() != null) {
            for (Iterator<String> it = nativeAsset.getClickTrackers().keySet().iterator(); it.hasNext(); ) {
                String name = it.next();
                AdCommandTask adRequestTask = new AdCommandTask(context, this);
                adRequestTask.setUrl(nativeAsset.getClickTrackers().get(name));
                adRequestTask.setThreadPriority(Thread.NORM_PRIORITY);
                adRequestTask.execute();
            }
        }
        if (isClicked) {
            dispatchEvent("onClickedAd", 0, null);
        }
    }

    /**
     * Impression is counted at first draw while the ad is shown, once its images have loaded. The
     * flag makes it fire once per instance, even across several ads loaded later.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // dispatchDraw() 에서 Impression 기록하기

        if (!impressionTracked && adContainer != null && adContainer.getVisibility() == VISIBLE) {
            // A null tracker map sends nothing, while an empty one is reported through monitoring.
            // Either way, onDisplayedAd still fires.
            if (nativeAsset.getEventTrackers() != null) {
                if (nativeAsset.getEventTrackers().size() == 0) {
                    sendMonitoring("eventTrackers is empty", adResponse);
                } else {
                    for (Iterator<String> it = nativeAsset.getEventTrackers().keySet().iterator(); it.hasNext(); ) {
                        String name = it.next();
                        AdCommandTask adRequestTask = new AdCommandTask(context, this);
                        adRequestTask.setUrl(nativeAsset.getEventTrackers().get(name));
                        adRequestTask.setThreadPriority(Thread.NORM_PRIORITY);
                        adRequestTask.execute();
                    }
                }
            }

            // impression 발생 이벤트 콜백
            dispatchEvent("onDisplayedAd", 0, videoShown);
            // The flag is set after the callback, whose argument tells the listener whether the
            // main view holds a video.
            impressionTracked = true;
        }

        // Children are drawn on every pass, whether or not an impression was tracked.
        super.dispatchDraw(canvas);
    }

    /**
     * Reports a failure only when the stored monitoring type is non-zero and a monitoring URL is
     * stored. The report is a JSON body built from the ad config, the device and app details, the
     * message and the raw response, and it is sent by POST. It needs the context and adConfig set
     * by load.
     */
    private void sendMonitoring(String errorEventMessage, String adResponse) {
        int monitoring = PreferenceUtils.getIntValue(context, "monitoring_type", 0);
        if (monitoring == 0) {
            return;
        }

        String url = PreferenceUtils.getStrValue(context, "monitoring_url", "");
        if (TextUtils.isEmpty(url)) {
            return;
        }

        MonitoringRequestBuilder builder = new MonitoringRequestBuilder(adConfig.getMediaKey(), adConfig.getAdUnitId())
                .setAdType(adConfig.getAdType())
                .setAdFormat(adConfig.getAdFormat())
                .setDeviceInfo(DeviceInfo.getInfo(context))
                .setPackageName(AppInfoUtils.getPackageName(context))
                .setAppVersion(AppInfoUtils.getAppVersion(context))
                .setErrorMessage(errorEventMessage)
                .setAdResponse(adResponse);

        AdCommandTask adRequestTask = new AdCommandTask(context, this);
        adRequestTask.setThreadPriority(Thread.NORM_PRIORITY);
        adRequestTask.setUrl(url);
        adRequestTask.setRequestMethod("POST");
        adRequestTask.setRequestBody(String.valueOf(builder.build().toJson()));
        adRequestTask.execute();
    }

    private void fireTrackers(String type, ArrayList trackers) {
        if (trackers == null) {
            return;
        }

        for (int i = 0; i < trackers.size(); i++) {
            if (!TextUtils.isEmpty((String) trackers.get(i))) {
                AdCommandTask adRequestTask = new AdCommandTask(context, this);
                adRequestTask.setUrl((String) trackers.get(i));
                adRequestTask.execute();
            }
        }


    }


}
