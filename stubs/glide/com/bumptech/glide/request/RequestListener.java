/*
 * STAND-IN for the Glide image loader (served only as an AAR that Maven cannot put on a class
 * path): the members the SDK calls, written from those calls.
 */
package com.bumptech.glide.request;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

/** Told how a load ended; returning true means the listener has handled the result itself. */
public interface RequestListener<R> {
    boolean onLoadFailed(GlideException e, Object model, Target<R> target, boolean isFirstResource);

    boolean onResourceReady(R resource, Object model, Target<R> target, DataSource dataSource, boolean isFirstResource);
}
