/*
 * duration is 0 until setDuration is called, and the constructor's values go to BaseItem.
 */
package com.lordavia.core.service.items;

/**
 * A no-ad period bought with coupon points; the duration is in milliseconds.
 */
public class NoAdItem extends BaseItem {
    private long duration;

    public NoAdItem(int iconRes, int labelRes, int price) {
        super(iconRes, labelRes, price);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
