/*
 * Stand-in for the obfuscated GPUImage renderer fork (not rebuilt; no GL here). It keeps the
 * filter and the frame size it is given, and hands a video source a Surface over a
 * SurfaceTexture at once, where the real renderer does so from its GL thread. It draws nothing.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class bn implements GLSurfaceView.Renderer {
    /**
     * A video source that decodes onto the renderer's Surface.
     */
    public interface a_2 {
        void setSurface(Surface surface);
    }

    private ag filter;
    private int frameWidth;
    private int frameHeight;

    public bn(ag filter) {
        this.filter = filter;
    }

    public void a(ag filter) {
        this.filter = filter;
    }

    public void a(a_2 source) {
        source.setSurface(new Surface(new SurfaceTexture(0)));
    }

    public void a(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
