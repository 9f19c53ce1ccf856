package com.mitetix.admixer.ads;

/**
 * What an app tells an ad about the ad unit it shows.
 */
public class AdInfo {
    private final String adUnitId;
    private boolean retry = true;

    public AdInfo(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** A retry unit loads again after a failure and rolls to the next ad; others stop. */
    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }
}
