/*
 * Holds an icon resource id, a label resource id and a price, all fixed at construction.
 */
package com.lordavia.core.service.items;

/**
 * One row of the coupon list: an icon, a label and a price in coupon points.
 */
public class BaseItem {
    private final int iconRes;
    private final int labelRes;
    private final int price;

    public BaseItem(int iconRes, int labelRes, int price) {
        this.iconRes = iconRes;
        this.labelRes = labelRes;
        this.price = price;
    }
}
