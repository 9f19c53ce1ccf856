/*
 * Connects the mediation base adapter to the Google Mobile Ads Ad Manager SDK for banner,
 * interstitial, rewarded and native ads. initAdapter must run first: it reads the ad unit code and
 * banner height from the matching network entry, and the native layout and view ids from the
 * adapter info. Each load method sends an asynchronous request, returns true once it is sent, and
 * turns SDK callbacks into the base class's fire* events. Full-screen ads pass through
 * handleAdLoaded, which shows them at once or, in load-only mode, sets hasAd so a later show()
 * presents them. closeAdapter releases the banner and native ads and drops the full-screen ones.
 */
package com.mitetix.admanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.mitetix.admixerssp.ads.AdInfo;
import com.mitetix.admixerssp.common.AdMixer;
import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.util.DebugUtils;
import com.mitetix.admixerssp.mediation.BaseAdAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmanagerAdapter extends BaseAdAdapter {

    /**
     * Set only by handleAdLoaded in load-only mode and cleared by show(), so a stored full-screen
     * ad is presented at most once per load.
     */
    private boolean hasAd = false;

    /**
     * The banner built by loadAd; getView returns it, and initAdapter and closeAdapter destroy it.
     */
    private AdManagerAdView adView;
    private AdManagerAdRequest adRequest;
    private AdManagerInterstitialAd interstitial;
    private RewardedAd rewardedAd;

    /**
     * Ad unit code taken from the first key_info entry in initAdapter; while it is null, every
     * load method returns false.
     */
    private String adunitId;
    /**
     * Set only when the context given to initAdapter is an Activity; full-screen ads are shown on
     * it.
     */
    private Activity baseActivity;

    private AdLoader adLoader;
    private NativeAd admobNativeAd;

    private String[] adSizeList = {"BANNER", "ADAPTIVE_BANNER", "SMART_BANNER", "LARGE_BANNER", "MEDIUM_RECTANGLE"};
    private String adSize = adSizeList[0];

    /**
     * Resource ids read from the adapter info in initAdapter; a value of 0 means the setting was
     * absent, and populateNativeAdView skips any view whose id is 0.
     */
    private int mNativeLayout;
    private int mIcon;
    private int mTitle;
    private int mSetAdvertiserId;
    private int mDesc;
    private int main_image;
    private int mBtn_cta;

    /**
     * Banner height in dp from the network entry; loadAd maps it to an ad size, and it stays 0
     * (the default banner) when the entry gives no positive height.
     */
    private int height = 0;

    /**
     * Multiplies by the display density and truncates, so 50 dp at density 3.0 gives 150 px, and
     * 10 dp at density 2.625 gives 26 px rather than 26.25.
     */
    private int convertDpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Converts the screen width from pixels to dp and asks the SDK for an anchored adaptive size
     * in the current orientation; for example, 1080 px at density 2.625 gives 411 dp. It needs
     * baseActivity to be set.
     */
    private AdSize getAdSize() {
        Display display = baseActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(baseActivity, adWidth);
    }

    /**
     * Binds the configured asset views to the NativeAdView, fills them from the ad, and registers
     * the ad last. Headline views must be TextViews, call-to-action views Buttons and icon views
     * ImageViews, or the casts below throw.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView nativeAdView, Context context) {
        TextView disclaimerView = null;
        RelativeLayout iv_main = null;

        if (mTitle != 0) nativeAdView.setHeadlineView(nativeAdView.findViewById(mTitle));
        // The body text goes into the view named by setAdvertiserId.
        if (mSetAdvertiserId != 0) nativeAdView.setBodyView(nativeAdView.findViewById(mSetAdvertiserId));
        if (mBtn_cta != 0) nativeAdView.setCallToActionView(nativeAdView.findViewById(mBtn_cta));
        if (mIcon != 0) nativeAdView.setIconView(nativeAdView.findViewById(mIcon));
        // The tv_desc view is hidden, not filled.
        if (mDesc != 0) {
            disclaimerView = (TextView) nativeAdView.findViewById(mDesc);
            if (disclaimerView != null) disclaimerView.setVisibility(View.GONE);
        }
        // The iv_main view must be a RelativeLayout; it only marks where the media goes.
        iv_main = (RelativeLayout) nativeAdView.findViewById(main_image);

        if (iv_main != null) {
            // Insert a MediaView at the placeholder's position, using its layout params
            MediaView admob_contentView = new MediaView(context);
            admob_contentView.setLayoutParams(iv_main.getLayoutParams());

            // Adding at the placeholder's index puts the MediaView in its slot and shifts the
            // placeholder one place later, so the media takes its position and layout params in
            // the parent.
            ViewGroup parent = (ViewGroup) iv_main.getParent();
            int indexChild = parent.indexOfChild(iv_main);
            parent.addView(admob_contentView, indexChild);
            nativeAdView.setMediaView(admob_contentView);
            admob_contentView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);

            // getMediaView returns the view registered just above, so this branch makes the
            // MediaView visible.
            if (nativeAdView.getMediaView() != null) admob_contentView.setVisibility(View.VISIBLE);
            else admob_contentView.setVisibility(View.GONE);
        }

        if (nativeAdView.getHeadlineView() != null)
            ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
        // Body, call-to-action and icon views are made visible only when the ad supplies that
        // asset, so a layout that hides them by default keeps unused ones hidden.
        if (nativeAd.getBody() != null && nativeAdView.getBodyView() != null) {
            nativeAdView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) (nativeAdView.getBodyView())).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() != null && nativeAdView.getCallToActionView() != null) {
            nativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) (nativeAdView.getCallToActionView())).setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() != null && nativeAdView.getIconView() != null) {
            ((ImageView) (nativeAdView.getIconView())).setImageDrawable(nativeAd.getIcon().getDrawable());
            nativeAdView.getIconView().setVisibility(View.VISIBLE);
        }
        // Must come after the asset views are assigned, so the SDK can track impressions and
        // clicks on them.
        nativeAdView.setNativeAd(nativeAd);
    }

    /**
     * Calls the base cleanup first. The banner's listener is detached before destroy so that late
     * callbacks do not reach this adapter.
     */
    @Override
    public void closeAdapter() {
        super.closeAdapter();

        if (adView != null) {
            AdMixerLog.d("Admanager close banner");
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }

        // Full-screen ads have no destroy call here; only the references are dropped.
        if (interstitial != null) {
            AdMixerLog.d("Admanager close interstitial");
            interstitial = null;
        }
        if (rewardedAd != null) {
            AdMixerLog.d("Admanager close reward");
            rewardedAd = null;
        }
        if (adLoader != null) {
            adLoader = null;
        }
        if (admobNativeAd != null) {
            admobNativeAd.destroy();
            admobNativeAd = null;
        }

    }

    @Override
    public String getAdapterName() {
        return "AdManager";
    }

    /**
     * Returns only the banner: null before loadAd, or after closeAdapter. Native and full-screen
     * ads are not exposed here.
     */
    @Override
    public View getView() {
        return this.adView;
    }

    /**
     * Shared success path for all load methods. A banner only triggers fireOnAdReceived, because
     * both full-screen references are null.
     */
    public void handleAdLoaded() {
        AdMixerLog.d("Admanager handleAdLoaded");
        if (this.interstitial != null) {
            // Unless in load-only mode, the ad is shown as soon as it loads; in load-only mode,
            // hasAd marks it ready for show().
            if (!loadOnly) {
                AdMixerLog.d("Admanager interstitial show");
                this.interstitial.show(this.baseActivity);
            } else {
                hasAd = true;
            }
        }
        if (this.rewardedAd != null) {
            if (!loadOnly) {
                AdMixerLog.d("Admanager rewardedAd show");
                this.rewardedAd.show(this.baseActivity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        int rewardAmount = rewardItem.getAmount();
                        String rewardType = rewardItem.getType();
                    }
                });
            } else {
                hasAd = true;
            }
        }
        // Received is always fired before shown, so listeners see the load event first.
        fireOnAdReceived();
        if (!loadOnly && this.interstitial != null) {
            fireOnInterstitialAdShown();
        }
        if (!loadOnly && this.rewardedAd != null) {
            // Rewarded ads are reported through the same interstitial-shown event.
            fireOnInterstitialAdShown();
        }
    }

    @Override
    public void initAdapter(Context context, ArrayList<AdMixer.AdnetworkInfo> key, AdInfo adInfo) {
        // Full-screen ads are shown on the Activity the adapter is set up with.
        super.initAdapter(context, key, adInfo);
        // Full-screen ads are shown on the Activity the adapter is set up with.
        if (context instanceof Activity) baseActivity = (Activity) context;
        // With no network list, failure is reported and any earlier adunitId and layout ids are
        // kept.
        if (key == null) {
            fireOnAdReceiveAdFailed(0, "key is null");
            return;
        }

        // Any banner from an earlier setup is torn down so that a later loadAd starts fresh.
        if (adView != null) {
            adView.setVisibility(View.GONE);
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }

        for (AdMixer.AdnetworkInfo f : key) {

            // Only the first entry named AdManager whose unit id matches the AdInfo is used,
            // because of the break below.
            if (f.name.equals("AdManager") && f.adUnitId.equals(adInfo.getAdUnitId())) {
                if(f.height>0)height = f.height;                                                                     //배너높이
                try{
                    JSONArray keyInfo = new JSONArray(f.key_info);
                    // An empty array leaves adunitId unchanged. optString with a null fallback
                    // leaves it null when adunit_code is missing, which later makes the load
                    // methods fail.
                    if (keyInfo.length() > 0) {
                        JSONObject dataJsonObject = keyInfo.optJSONObject(0);
                        if (dataJsonObject != null) {
                            adunitId = dataJsonObject.optString("adunit_code", null);                   //어드민애드 유닛 아이디
                            System.out.println("Adunit Code: " + adunitId);
                        }
                    }
                }catch (JSONException e) {
                    // On malformed JSON, failure is reported and the entry's key_info is
                    // overwritten with "0".
                    fireOnAdReceiveAdFailed(-2147483642, "parse error");
                    DebugUtils.sendError(context, adInfo, "Admanager parse error", e.getMessage());
                    f.key_info = "0";
                    e.printStackTrace();
                }
                break;
            }
        }
        // A bad value, such as a non-integer, aborts the reads that follow it, leaving those ids
        // at their previous values (0 on first setup).
        try {
            JSONObject obj = adInfo.getAdapterAdInfo(getAdapterName());
            if (obj != null) {
                if (obj.has("nativeLayout")) mNativeLayout = obj.getInt("nativeLayout");
                if (obj.has("iv_icon")) mIcon = obj.getInt("iv_icon");
                if (obj.has("tv_title")) mTitle = obj.getInt("tv_title");
                if (obj.has("setAdvertiserId")) mSetAdvertiserId = obj.getInt("setAdvertiserId");
                if (obj.has("tv_desc")) mDesc = obj.getInt("tv_desc");
                if (obj.has("iv_main")) main_image = obj.getInt("iv_main");
                if (obj.has("btn_cta")) mBtn_cta = obj.getInt("btn_cta");
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public boolean loadAd(Context context, RelativeLayout adsLayout) {

        // Without a unit code, the banner fails at once with the adapter's shared failure code.
        if (adunitId == null) {
            AdMixerLog.d("Admanager adunit id is empty.");
            fireOnAdReceiveAdFailed(-2147483642, "Admanager banner adunit id is empty.");
            return false;
        }
        adformat = "banner";
        isInterstitial = 0;
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        adView = new AdManagerAdView(context);
        adView.setAdUnitId(adunitId);
        AdSize adSize = AdSize.BANNER;
        // Maps the configured height in dp to an SDK size. For example, 100 gives LARGE_BANNER
        // (320x100), 480 gives a custom 320x480 size, and an unlisted height such as 90 falls back
        // to BANNER (320x50).
        switch (height) {
            case 50:
                adSize = AdSize.BANNER;
                break;
            case 100:
                adSize = AdSize.LARGE_BANNER;
                break;
            case 250:
                adSize = AdSize.MEDIUM_RECTANGLE;
                break;
            case 480:
                adSize = new AdSize(320, 480);
                break;
            default:
                adSize = AdSize.BANNER;
                break;
        }
        adView.setAdSize(adSize);
        adView.setLayoutParams(adParams);

        // SDK banner events are relayed: clicks become fireOnAdClick, load failures become
        // fireOnAdReceiveAdFailed, and a load goes through handleAdLoaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                fireOnAdClick();
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                super.onAdClosed();
                AdMixerLog.d("Admanager banner onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                adError.getResponseInfo();
                String err = "Admanager banner onAdFailedToLoad(" + adError.getMessage().toString() + ")";
                fireOnAdReceiveAdFailed(-2147483642, err);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AdMixerLog.d("Admanager banner onAdLoaded");
                AdmanagerAdapter.this.handleAdLoaded();
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                super.onAdOpened();
            }
        });
        // The banner is attached and the container made visible before the request, so a loaded
        // creative appears in place without another layout step.
        adsLayout.addView(adView);
        adsLayout.setVisibility(View.VISIBLE);

        adRequest = new AdManagerAdRequest.Builder().build();

        adView.loadAd(adRequest);
        AdMixerLog.d("Admanager load banner");
        return true;
    }

    @Override
    public boolean loadInterstitialAd(Context context, RelativeLayout adsLayout) {
        // Same guard as loadAd; the result arrives later through the load callback, so true means
        // only that the request was sent.
        if (adunitId == null) {
            AdMixerLog.d("Admanager adunit id is empty.");
            fireOnAdReceiveAdFailed(-2147483642, "Admanager interstitial adunit id is empty.");
            return false;
        }
        adformat = "banner";
        isInterstitial = 1;
        // Intialize and load ad here
        AdManagerAdRequest adRequestBuilder = adRequest = new AdManagerAdRequest.Builder().build();
        AdManagerInterstitialAd.load(context, adunitId, adRequestBuilder, new AdManagerInterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                String err = "Admanager interstitial onAdFailedToLoad(" + loadAdError.getMessage().toString() + ")";
                fireOnAdReceiveAdFailed(-2147483642, err);
            }

            @Override
            public void onAdLoaded(@NonNull AdManagerInterstitialAd ad) {
                super.onAdLoaded(ad);
                // The ad is stored before handleAdLoaded runs, because that method and show() act
                // only on a non-null interstitial.
                interstitial = ad;
                interstitial.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdClicked() {
                        // Called when a click is recorded for an ad.
                        AdMixerLog.d("Admanager interstitial onAdClicked");
                        super.onAdClicked();
                        AdmanagerAdapter.this.fireOnAdClick();
                    }

                    // Called when ad is dismissed.
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        AdMixerLog.d("Admanager interstitial onAdDismissedFullScreenContent");
                        super.onAdDismissedFullScreenContent();
                        // Dismissal is reported to the mediation layer as the interstitial
                        // closing.
                        AdmanagerAdapter.this.fireOnInterstitialAdClosed();
                    }

                    // Called when ad fails to show.
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {

                        super.onAdFailedToShowFullScreenContent(adError);
                        String err = "Admanager interstitial onAdFailedToShowFullScreenContent(" + adError.toString() + ")";
                        // A failure to show is reported through the same receive-failed event as a
                        // load failure.
                        AdmanagerAdapter.this.fireOnAdReceiveAdFailed(-2147483642, err);
                    }



                    @Override
                    public void onAdShowedFullScreenContent() {
                        AdMixerLog.d("Admanager interstitial onAdShowedFullScreenContent");
                        super.onAdShowedFullScreenContent();

                    }
                });
                AdMixerLog.d("Admanager interstitial onAdLoaded");
                AdmanagerAdapter.this.handleAdLoaded();
            }
        });

        return true;
    }

    @Override
    public boolean loadNativeAd(Context context, RelativeLayout adsLayout) {
        // Unlike the other formats, a missing unit code here is only logged; no failure event is
        // fired.
        if (adunitId == null) {
            AdMixerLog.d("Admanager adunit id is empty.");
            return false;
        }

        // The previous native ad is destroyed before the new request.
        if(admobNativeAd!=null) admobNativeAd.destroy();
        // The loader and NativeAdView use the base class's stored context, while inflation uses
        // the context passed in.
        AdLoader adLoader = new AdLoader.Builder(this.context, adunitId)
                .forNativeAd(nativeAd -> {
                    fireOnAdReceived();
                    if (admobNativeAd != null) {
                        admobNativeAd.destroy();
                        admobNativeAd = null;
                    }
                    admobNativeAd = nativeAd;
                    NativeAdView adView = new NativeAdView(AdmanagerAdapter.this.context);
                    // mNativeLayout must name a layout resource; inflating it without a parent
                    // leaves its root layout params to the NativeAdView wrapper.
                    View inflatedView = LayoutInflater.from(context).inflate(mNativeLayout, null);
                    adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    adView.setId(View.generateViewId());
                    adView.addView(inflatedView);
                    // Each loaded ad replaces whatever the container held, so only one native ad
                    // is on screen at a time.
                    adsLayout.removeAllViews();
                    adsLayout.addView(adView);
                    AdmanagerAdapter.this.populateNativeAdView(admobNativeAd, adView, context);

                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        fireOnAdClick();
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        AdMixerLog.d("Admanager Native onAdFailedToLoad");
                        fireOnAdReceiveAdFailed(-2147483642, "Admanager Native onAdFailedToLoad(" + adError.getMessage().toString() + ")");
                    }

                    // For native ads, the shown event is tied to the SDK's impression rather than
                    // to the load.
                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        AdMixerLog.d("Admanager Native onAdImpression");
                        AdmanagerAdapter.this.fireOnNativeAdShown();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();
        adLoader.loadAd(new AdManagerAdRequest.Builder().build());
        return true;
    }

    @Override
    public boolean loadRewardInterstitialAd(Context context, RelativeLayout adsLayout) {
        // Like the native path, a missing unit code only logs and returns false.
        if (adunitId == null) {
            AdMixerLog.d("Admanager adunit id is empty.");
            return false;
        }
        adformat = "banner";
        isInterstitial = 1;
        // Intialize and load ad here
        AdManagerAdRequest adRequestBuilder = adRequest = new AdManagerAdRequest.Builder().build();
        RewardedAd.load(context, adunitId, adRequestBuilder, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                AdMixerLog.d("Admanager reward onAdFailedToLoad");
                super.onAdFailedToLoad(adError);
                String err = "Admanager reward onAdFailedToLoad(" + adError.getMessage().toString() + ")";
                AdmanagerAdapter.this.fireOnAdReceiveAdFailed(-2147483642, err);
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                // Stored before handleAdLoaded, which checks this field to decide whether to show
                // the ad or mark it ready.
                AdmanagerAdapter.this.rewardedAd = ad;
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        // Called when a click is recorded for an ad.
                        AdMixerLog.d("Admanager reward onAdClicked");
                        super.onAdClicked();
                        AdmanagerAdapter.this.fireOnAdClick();
                    }

                    // Called when ad is dismissed.
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the ad reference to null so you don't show the ad a second time.
                        AdmanagerAdapter.this.rewardedAd = null;
                        AdMixerLog.d("Admanager reward onAdDismissedFullScreenContent");
                        super.onAdDismissedFullScreenContent();
                        // The reference is cleared before the close event, so show() cannot
                        // present a dismissed rewarded ad.
                        AdmanagerAdapter.this.fireOnInterstitialAdClosed();
                    }

                    // Called when ad fails to show.
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Set the ad reference to null so you don't show the ad a second time.
                        AdmanagerAdapter.this.rewardedAd = null;
                        super.onAdFailedToShowFullScreenContent(adError);
                        String err = "Admanager reward onAdFailedToShowFullScreenContent(" + adError.toString() + ")";
                        AdmanagerAdapter.this.fireOnAdReceiveAdFailed(-2147483642, err);
                    }

                    @Override
                    public void onAdImpression() {
                        AdMixerLog.d("Ad recorded an impression.");
                    }

                    // Called when ad is shown.
                    @Override
                    public void onAdShowedFullScreenContent() {
                        AdMixerLog.d("Admanager reward onAdShowedFullScreenContent");
                        super.onAdShowedFullScreenContent();
                    }

                });
                AdMixerLog.d("Admanager Reward onAdLoaded");
                AdmanagerAdapter.this.handleAdLoaded();
            }
        });

        return true;
    }

    /**
     * Returns true only when hasAd is set and a stored full-screen ad exists; in any other case it
     * returns false.
     */
    @Override
    public boolean show() {
        // Presents a stored interstitial or rewarded ad, and only once: hasAd is cleared before
        // showing so a second call returns false until another load sets it again.
        if (this.hasAd && this.interstitial != null) {
            this.hasAd = false;
            this.interstitial.show(this.baseActivity);
            AdMixerLog.d("Admanager interstitial show");
            fireOnInterstitialAdShown();
            return true;
        }
        // Reached only when no stored interstitial was shown, so an interstitial takes precedence
        // if both are held.
        if (this.hasAd && this.rewardedAd != null) {
            this.hasAd = false;
            // The reward callback here is empty, so earned rewards are not read on this path.
            this.rewardedAd.show(this.baseActivity, rewardItem -> { });
            AdMixerLog.d("Admanager rewardedAd show");
            fireOnInterstitialAdShown();
            return true;
        }
        return false;
    }

    /**
     * Always true: this adapter supports the load-only mode that handleAdLoaded and show() work
     * with.
     */
    @Override
    public boolean canLoadOnly() {
        return true;
    }
}
