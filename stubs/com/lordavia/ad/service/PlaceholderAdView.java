/*
 * Stand-in for the ad networks' views (Xiaomi Mimo, Tuia, Tencent): not a real ad. It is a plain
 * placeholder, a labelled solid block, and loads nothing from the network.
 */
package com.lordavia.ad.service;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class PlaceholderAdView extends TextView {
    public PlaceholderAdView(Context context, String label) {
        super(context);
        setText(label);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x5D, 0x40, 0x37));
        setMinHeight((int) (48 * context.getResources().getDisplayMetrics().density));
    }
}
