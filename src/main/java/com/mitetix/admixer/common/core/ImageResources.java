package com.mitetix.admixer.common.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's own images, PNG files shipped beside this class.
 */
public class ImageResources {
    private static Bitmap load(String name) {
        try (InputStream in = ImageResources.class.getResourceAsStream(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap getCloseIconSmall() {
        return load("close_small.png");
    }

    public static Bitmap getCloseIconLarge() {
        return load("close_large.png");
    }
}
