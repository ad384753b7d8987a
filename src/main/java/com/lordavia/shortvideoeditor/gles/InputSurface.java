package com.lordavia.shortvideoeditor.gles;

import android.view.Surface;

import com.lordavia.shortvideoeditor.media.EglOutputSurface;

/**
 * The encoder's input Surface as an EGL target. The OutputSurface created after makeCurrent, on
 * the same thread, draws into it: both halves are one EglOutputSurface.
 */
public class InputSurface {
    private static final ThreadLocal<InputSurface> current = new ThreadLocal<>();
    final Surface surface;
    EglOutputSurface egl;

    public InputSurface(Surface surface) {
        if (surface == null) {
            throw new NullPointerException("no encoder surface");
        }
        this.surface = surface;
    }

    static InputSurface current() {
        return current.get();
    }

    public void makeCurrent() {
        current.set(this);
        if (egl != null) {
            egl.switchSurface(1);
        }
    }

    public void setPresentationTime(long nsecs) {
        egl.setPresentationTime(nsecs);
    }

    public boolean swapBuffers() {
        return egl.swapBuffers();
    }

    public void release() {
        if (current.get() == this) {
            current.remove();
        }
        surface.release();
    }
}
