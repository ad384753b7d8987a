package com.lordavia.shortvideoeditor.filter;

import jp.co.cyberagent.android.gpuimage.ag;

/**
 * The first filter of every group: draws the video frame as it is.
 */
public class PassthroughFilter extends ag {
    public PassthroughFilter() {
        super();
    }
}
