/*
 * Adds nothing to LinearLayoutManager: its one constructor passes the context on, which gives the
 * default vertical list.
 */
package com.lordavia.common.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }
}
