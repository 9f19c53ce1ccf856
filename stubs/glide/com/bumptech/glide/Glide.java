/*
 * STAND-IN for the Glide image loader (served only as an AAR that Maven cannot put on a class
 * path): the members the SDK calls, written from those calls.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Glide.with(context).load(url).listener(l).apply(options).into(imageView): fetches the image on a
 * worker thread, decodes it within the size cap, applies the transformation, then on the main
 * thread tells the listener and, unless the listener handled it, sets the image.
 */
public class Glide {
    public static RequestBuilder with(Context context) {
        return new RequestBuilder(context);
    }

    public static class RequestBuilder {
        private final Context context;
        private String url;
        private RequestListener<Drawable> listener;
        private RequestOptions options = new RequestOptions();

        RequestBuilder(Context context) {
            this.context = context;
        }

        public RequestBuilder load(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder listener(RequestListener<Drawable> listener) {
            this.listener = listener;
            return this;
        }

        public RequestBuilder apply(RequestOptions options) {
            this.options = options;
            return this;
        }

        /**
         * Each call fetches on a new thread with no cache and does not cancel an earlier load into
         * the same ImageView; real Glide clears the view's previous request and serves repeats
         * from its memory and disk caches.
         */
        public Target<Drawable> into(ImageView view) {
            Target<Drawable> target = new Target<Drawable>() {
            };
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    Bitmap bitmap = options.transform(decode(fetch()));
                    main.post(() -> {
                        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                        // This always reports REMOTE and a first resource, whereas real Glide
                        // reports a cache source when it serves from memory or disk.
                        if (listener == null || !listener.onResourceReady(drawable, url, target, DataSource.REMOTE, true)) {
                            view.setImageDrawable(drawable);
                        }
                    });
                } catch (Exception e) {
                    GlideException error = new GlideException("Failed to load " + url + " : " + e.getMessage());
                    main.post(() -> {
                        if (listener != null) {
                            listener.onLoadFailed(error, url, target, true);
                        }
                    });
                }
            }, "GlideStandIn").start();
            return target;
        }

        private byte[] fetch() throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (conn.getResponseCode() >= 400) {
                    throw new Exception("HTTP " + conn.getResponseCode());
                }
                try (InputStream in = conn.getInputStream()) {
                    return in.readAllBytes();
                }
            } finally {
                conn.disconnect();
            }
        }

        private Bitmap decode(byte[] bytes) throws Exception {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            int cap = options.getOverrideSize();
            while (cap > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (opts.inSampleSize * 2) >= cap) {
                opts.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            if (bitmap == null) {
                throw new Exception("not an image");
            }
            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (cap > 0 && longest > cap) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * cap / longest, bitmap.getHeight() * cap / longest, true);
            }
            return bitmap;
        }
    }
}
