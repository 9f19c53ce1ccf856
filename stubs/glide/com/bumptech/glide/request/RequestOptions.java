/*
 * STAND-IN for the Glide image loader (served only as an AAR that Maven cannot put on a class
 * path): the members the SDK calls, written from those calls.
 */
package com.bumptech.glide.request;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/** A transformation and a size cap (the longest side, in pixels) for a load. */
public class RequestOptions {
    private RoundedCorners transformation;
    private int overrideSize;

    public RequestOptions transform(RoundedCorners transformation) {
        this.transformation = transformation;
        return this;
    }

    public RequestOptions override(int size) {
        this.overrideSize = size;
        return this;
    }

    public int getOverrideSize() {
        return overrideSize;
    }

    public Bitmap transform(Bitmap bitmap) {
        return transformation == null ? bitmap : transformation.transform(bitmap);
    }
}
