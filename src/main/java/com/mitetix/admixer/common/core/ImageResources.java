package com.mitetix.admixer.common.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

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

    /** A button image with a word on it, white on the button's colour. */
    private static Bitmap withWord(String name, String word) {
        Bitmap button = load(name);
        if (button == null) {
            return null;
        }
        Bitmap bitmap = button.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(bitmap.getHeight() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(bitmap).drawText(word, bitmap.getWidth() / 2f, bitmap.getHeight() * 0.68f, paint);
        return bitmap;
    }

    public static Bitmap getClickThroughImage() {
        return withWord("click_through.png", "More");
    }

    /** Seconds left before a skip, or "Skip" once it is allowed. */
    public static Bitmap getSkipImage(int secondsLeft) {
        return withWord("skip.png", secondsLeft > 0 ? String.valueOf(secondsLeft) : "Skip");
    }

    public static Bitmap getMuteImage() {
        return load("mute.png");
    }

    public static Bitmap getUnMuteImage() {
        return load("unmute.png");
    }
}
