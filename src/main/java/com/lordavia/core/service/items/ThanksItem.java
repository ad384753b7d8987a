/*
 * A BaseItem with no behaviour of its own; it passes its icon, label and price up unchanged.
 */
package com.lordavia.core.service.items;

public class ThanksItem extends BaseItem {
    public ThanksItem(int iconRes, int labelRes, int price) {
        super(iconRes, labelRes, price);
    }
}
