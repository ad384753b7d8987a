package com.lordavia.shortvideoeditor.gles;

import android.content.Context;
import android.view.Surface;

import com.lordavia.shortvideoeditor.media.EglOutputSurface;

import jp.co.cyberagent.android.gpuimage.b.a_2;

/**
 * The decoder's output: a SurfaceTexture whose frames are drawn into the current InputSurface.
 * The frames are drawn with the filter type's colour transform.
 */
public class OutputSurface {
    private final EglOutputSurface egl;

    public OutputSurface(Context context, a_2.a_3 filterType, int width, int height, String label) {
        InputSurface target = InputSurface.current();
        if (target == null) {
            throw new IllegalStateException("makeCurrent an InputSurface first");
        }
        egl = new EglOutputSurface(width, height, 0, 1f, target.surface);
        egl.setFilter(filterType);
        target.egl = egl;
        target.makeCurrent();
    }

    public Surface getSurface() {
        return egl.getSurface();
    }

    public void awaitNewImage() {
        egl.awaitNewImage();
    }

    public void drawImage() {
        egl.drawImage(false);
    }

    public void release() {
        egl.release();
    }
}
