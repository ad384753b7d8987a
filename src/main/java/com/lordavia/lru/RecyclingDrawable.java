/*
 * A BitmapDrawable subtype that adds nothing, so cached drawables can be told apart by their
 * class.
 */
package com.lordavia.lru;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * The bitmap drawable of old platforms, whose bitmaps the cache recycles when they leave it.
 */
public class RecyclingDrawable extends BitmapDrawable {
    public RecyclingDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
}
