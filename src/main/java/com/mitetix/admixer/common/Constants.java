package com.mitetix.admixer.common;

public class Constants {
    /** Reload delay of an ad unit the media config does not set, in milliseconds. */
    public static final long DEFAULT_RELOAD_INTERVAL = 30000L;
    /** How long an interstitial may take to load before retrying stops, in milliseconds. */
    public static final long DEFAULT_INTERSTITIAL_TIMEOUT = 10000L;
}
