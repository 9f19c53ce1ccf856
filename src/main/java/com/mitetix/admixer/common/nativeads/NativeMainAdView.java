package com.mitetix.admixer.common.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mitetix.admixer.common.videoads.VideoAdAsset;

/**
 * The main part of a native ad, placed in the app's layout: the main image, or the ad's video.
 */
public class NativeMainAdView extends RelativeLayout {
    private ImageView imageView;

    public NativeMainAdView(Context context) {
        super(context);
    }

    public NativeMainAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static LayoutParams params(int width, int height) {
        return new LayoutParams(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** An image view for imageUrl, which the caller loads; 0 for a size fills the width or wraps. */
    public void createView(int width, int height, String imageUrl) {
        removeAllViews();
        imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setContentDescription(imageUrl);
        addView(imageView, params(width, height));
    }

    /**
     * A player for the VAST ad whose events go to listener. A wrapper not yet followed has no media
     * files: nothing is shown until it is.
     */
    public void createView(int width, int height, VideoAdAsset videoAsset, Object listener) {
        removeAllViews();
        imageView = null;
        if (videoAsset == null || videoAsset.getMediaFileList() == null) {
            return;
        }
        NativeAdVideoView videoView = new NativeAdVideoView(getContext());
        videoView.setVastData(videoAsset);
        videoView.setListener(listener);
        addView(videoView, params(width, height));
    }

    public ImageView getImageView() {
        return imageView;
    }
}
