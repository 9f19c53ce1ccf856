/*
 * Holds the layout resource id a native ad inflates and the optional view ids inside it. The
 * setters return this so a binder can be built in one chain, and the getters hand the values to
 * whatever fills the layout.
 */
package com.mitetix.admixer.common.nativeads;

/**
 * Tells a native ad which of the app's layouts to fill and the ids of the views in it; an id of 0
 * leaves that part out.
 */
public class NativeAdViewBinder {
    /**
     * Fixed at construction; every other id may be set or changed later.
     */
    private final int layoutId;
    /**
     * Unset ids keep Java's default of 0.
     */
    private int titleId;
    private int advertiserId;
    private int descriptionId;
    private int ctaId;
    private int iconImageId;
    private int mainViewId;

    public NativeAdViewBinder(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Each setter overwrites the previous id, so calling it twice keeps the last value.
     */
    public NativeAdViewBinder setTitleId(int titleId) {
        this.titleId = titleId;
        return this;
    }

    public NativeAdViewBinder setAdvertiserId(int advertiserId) {
        this.advertiserId = advertiserId;
        return this;
    }

    public NativeAdViewBinder setDescriptionId(int descriptionId) {
        this.descriptionId = descriptionId;
        return this;
    }

    /** A Button. */
    public NativeAdViewBinder setCtaId(int ctaId) {
        this.ctaId = ctaId;
        return this;
    }

    /** An ImageView. */
    public NativeAdViewBinder setIconImageId(int iconImageId) {
        this.iconImageId = iconImageId;
        return this;
    }

    /** A NativeMainAdView. */
    public NativeAdViewBinder setMainViewId(int mainViewId) {
        this.mainViewId = mainViewId;
        return this;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getAdvertiserId() {
        return advertiserId;
    }

    public int getDescriptionId() {
        return descriptionId;
    }

    public int getCtaId() {
        return ctaId;
    }

    public int getIconImageId() {
        return iconImageId;
    }

    public int getMainViewId() {
        return mainViewId;
    }
}
