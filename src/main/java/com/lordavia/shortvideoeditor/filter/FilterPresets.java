package com.lordavia.shortvideoeditor.filter;

import com.lordavia.R;

import jp.co.cyberagent.android.gpuimage.b.a_2;

/**
 * The filters offered in the filter panel, in the panel's order, NORMAL first.
 */
public class FilterPresets {
    public static class FilterPreset {
        public final a_2.a_3 type;
        public final int imageRes;
        public final int nameRes;

        FilterPreset(a_2.a_3 type, int imageRes, int nameRes) {
            this.type = type;
            this.imageRes = imageRes;
            this.nameRes = nameRes;
        }
    }

    public static FilterPreset[] getPresets() {
        return new FilterPreset[]{
                new FilterPreset(a_2.a_3.NORMAL, R.drawable.filter_normal, R.string.filter_normal),
                new FilterPreset(a_2.a_3.GRAYSCALE, R.drawable.filter_grayscale, R.string.filter_grayscale),
                new FilterPreset(a_2.a_3.SEPIA, R.drawable.filter_sepia, R.string.filter_sepia),
                new FilterPreset(a_2.a_3.INVERT, R.drawable.filter_invert, R.string.filter_invert),
                new FilterPreset(a_2.a_3.SKETCH, R.drawable.filter_sketch, R.string.filter_sketch),
        };
    }
}
