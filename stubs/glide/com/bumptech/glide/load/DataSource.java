/*
 * STAND-IN for the Glide image loader (served only as an AAR that Maven cannot put on a class
 * path): the members the SDK calls, written from those calls.
 */
package com.bumptech.glide.load;

/** Where a loaded resource came from. */
public enum DataSource {
    REMOTE
}
