package com.mitetix.admixer.common.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;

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

    /** The close images carry their word cut out, so that it still reads under a SRC_IN tint. */
    public static Bitmap getCloseIconSmall() {
        return withWord("close_small.png", "Close", true);
    }

    public static Bitmap getCloseIconLarge() {
        return withWord("close_large.png", "Close", true);
    }

    private static Bitmap withWord(String name, String word) {
        return withWord(name, word, false);
    }

    /**
     * A button image with a word on it, white on the button's colour or cut out of it (transparent
     * letters). The word shrinks to fit within three quarters of the image's width.
     */
    private static Bitmap withWord(String name, String word, boolean cutOut) {
        Bitmap button = load(name);
        if (button == null) {
            return null;
        }
        Bitmap bitmap = button.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        if (cutOut) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(bitmap.getHeight() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        float fit = bitmap.getWidth() * 0.75f / paint.measureText(word);
        if (fit < 1) {
            paint.setTextSize(paint.getTextSize() * fit);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = (bitmap.getHeight() - metrics.ascent - metrics.descent) / 2f;
        new Canvas(bitmap).drawText(word, bitmap.getWidth() / 2f, baseline, paint);
        return bitmap;
    }

    public static Bitmap getClickThroughImage() {
        return withWord("click_through.png", "More");
    }

    /** Seconds left before a skip, or "Skip" once it is allowed. */
    public static Bitmap getSkipImage(int secondsLeft) {
        return withWord("skip.png", secondsLeft > 0 ? String.valueOf(secondsLeft) : "Skip");
    }

    /** Shown while the sound is off. */
    public static Bitmap getMuteImage() {
        return withWord("mute.png", "Off");
    }

    /** Shown while the sound is on. */
    public static Bitmap getUnMuteImage() {
        return withWord("unmute.png", "On");
    }
}
