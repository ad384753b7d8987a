/*
 * A BaseItem holding child items in the order they were added. Duplicates are kept, and the list
 * starts empty.
 */
package com.lordavia.core.service.items;

import java.util.ArrayList;
import java.util.List;

public class GroupItem extends BaseItem {
    private final List<BaseItem> items = new ArrayList<>();

    public GroupItem(int iconRes, int labelRes, int price) {
        super(iconRes, labelRes, price);
    }

    public void addItem(BaseItem item) {
        items.add(item);
    }
}
