/*
 * A BaseItem that also keeps its own name, description and icon resource ids and a package name,
 * all set after construction. The constructor's values go only to BaseItem.
 */
package com.lordavia.core.service.items;

/**
 * Another app of the maker, offered in the coupon list.
 */
public class AppItem extends BaseItem {
    private int name;
    private int description;
    private int icon;
    private String packageName;

    public AppItem(int iconRes, int labelRes, int price) {
        super(iconRes, labelRes, price);
    }

    public void setName(int name) {
        this.name = name;
    }

    public void setDescription(int description) {
        this.description = description;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
