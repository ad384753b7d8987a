/*
 * Base view for banner ads: a FrameLayout whose subclasses hold the ad and implement the size and
 * lifecycle calls. The two constructors allow creation in code and from an XML layout.
 */
package com.lordavia.core.service;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner ad: a FrameLayout that holds the ad of its service.
 */
public abstract class ILordaViaBannerAdView extends FrameLayout {
    public ILordaViaBannerAdView(Context context) {
        super(context);
    }

    public ILordaViaBannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void destroy();

    public abstract void setAdSize(AdFormat.BannerSize size);

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();
}
