/*
 * A BaseItem with nothing added; the constructor's values go straight to BaseItem.
 */
package com.lordavia.core.service.items;

public class CouponItem extends BaseItem {
    public CouponItem(int iconRes, int labelRes, int price) {
        super(iconRes, labelRes, price);
    }
}
