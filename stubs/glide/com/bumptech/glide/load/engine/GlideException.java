/*
 * STAND-IN for the Glide image loader (served only as an AAR that Maven cannot put on a class
 * path): the members the SDK calls, written from those calls.
 */
package com.bumptech.glide.load.engine;

/** Why a load failed. */
public class GlideException extends Exception {
    public GlideException(String message) {
        super(message);
    }
}
