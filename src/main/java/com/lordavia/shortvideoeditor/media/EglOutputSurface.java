/*
 * Runs an offscreen EGL setup. Frames written to getSurface() reach a SurfaceTexture, the
 * TextureRenderer draws them, and they are published to a Surface the caller supplies. The
 * constructor sizes the output, builds the display, two contexts that share objects, a pbuffer and
 * a window surface, and then creates the texture while the pbuffer context is current.
 * onFrameAvailable and awaitNewImage pass each frame through a flag guarded by frameLock, and
 * awaitNewImage latches it into the texture. setPresentationTime and swapBuffers always target the
 * window surface, so switchSurface chooses which surface receives drawing.
 */
package com.lordavia.shortvideoeditor.media;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.lordavia.core.service.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.cyberagent.android.gpuimage.b.a_2;

public class EglOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
	private static final String TAG = "EncodeDecodeSurface";

	/**
	 * The handles start at the EGL "no object" values, and release resets them to these values.
	 */
	private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
	private EGLContext eglSharedContext = EGL14.EGL_NO_CONTEXT;

	private EGLSurface pbufferSurface = EGL14.EGL_NO_SURFACE;
	private EGLSurface windowSurface = EGL14.EGL_NO_SURFACE;

	private SurfaceTexture surfaceTexture;
	private Surface inputSurface;
	private TextureRenderer renderer;
	/** 输出surface */
	public Surface surface;

	/**
	 * Set by onFrameAvailable and cleared by awaitNewImage, always while holding frameLock,
	 * because the two calls can run on different threads.
	 */
	private boolean frameAvailable;

    /**
     * Output size after the rotation swap and scaling, used for the pbuffer and the pixel buffer.
     */
    int width;
    int height;

    /**
     * 帧数据缓存
     */
    private ByteBuffer pixelBuffer;


    private Object frameLock = new Object();
    /**
     * For example, width 1280, height 720, rotation 90 and scale 0.5 give this.width 360 and
     * this.height 640. Any rotation other than 90, such as 180 or 270, keeps the original order.
     */
    public EglOutputSurface(int width, int height, int rotation, float scale, Surface surface) {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException();
        //旋转90度时宽高交换
        if(rotation == 90) {
            this.width = (int) (height * scale);
            this.height = (int) (width * scale);
        } else {
            this.width = (int) (width * scale);
            this.height = (int) (height * scale);
        }
        // initEgl must run after the size is set because the pbuffer uses it. makeCurrent must run
        // before setupTexture because the renderer's GL calls need a current context.
        initEgl(surface);
        makeCurrent();
        setupTexture(rotation);
    }

    private void setupTexture(int rotation) {
        renderer = new TextureRenderer(rotation);
        renderer.initialize();
        Logger.debug(TAG, "textureID=" + renderer.getTextureId());
        surfaceTexture = new SurfaceTexture(renderer.getTextureId());
        surfaceTexture.setOnFrameAvailableListener(this);
        inputSurface = new Surface(surfaceTexture);
        // Uses four bytes per RGBA pixel, so a 360x640 output needs 921,600 bytes.
        pixelBuffer = ByteBuffer.allocateDirect(width * height * 4);
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
	 * Prepares EGL: a GLES 2.0 context on a pbuffer and a shared context on the window surface.
	 */
	private void initEgl(Surface surface) {
		eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (eglDisplay == EGL14.EGL_NO_DISPLAY)
			throw new RuntimeException("unable to get EGL14 display");
		int[] version = new int[2];
		// EGL writes the major version into version[0] and the minor version into version[1].
		if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
			eglDisplay = null;
			throw new RuntimeException("unable to initialize EGL14");
		}
		// Configure EGL for an OpenGL ES 2.0 pbuffer, 8-bit RGBA.
		int[] attribList = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
				EGL14.EGL_NONE};
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Asks for at most one matching config. configs[0] then backs the first context and the
		// pbuffer.
		if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
			throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
		}
		// This second config, which may be null if chooseConfig fails, is used for the shared
		// context and the window surface.
		EGLConfig config = chooseConfig(2);

		// Configure context for OpenGL ES 2.0.
		int[] attrib_list = {
				EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL14.EGL_NONE
		};
		eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, attrib_list, 0);
		checkEglError("eglCreateContext");
		if (eglContext == null) {
			throw new RuntimeException("null context");
		}
		// Passing eglContext as the share context lets the texture created on the pbuffer context
		// also be used while the window surface is current.
		eglSharedContext = EGL14.eglCreateContext(eglDisplay, config, eglContext, attrib_list, 0);
		checkEglError("eglCreateContext");
		if (eglSharedContext == null) {
			throw new RuntimeException("null context2");
		}
		// Create a pbuffer surface of the output size.
		int[] surfaceAttrs = {
				EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height,
				EGL14.EGL_NONE};
		// The pbuffer has the rotated, scaled output size and gets no attributes other than the
		// size.
		pbufferSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], surfaceAttrs, 0);
		checkEglError("eglCreatePbufferSurface");
		if (pbufferSurface == null) {
			throw new RuntimeException("surface was null");
		}
		// Wraps the caller's Surface, so swapBuffers on this EGL surface delivers frames to that
		// Surface.
		EGLSurface eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, config, surface, new int [] {EGL14.EGL_NONE}, 0);
		checkEglError("eglCreateWindowSurface");
		if (eglSurface == null) {
			throw new RuntimeException("surface was null");
		}
		windowSurface = eglSurface;
		this.surface  = surface;
	}

	/**
	 * Discard all resources held by this class, notably the EGL context.
	 */
	public void release() {
		// Surfaces are destroyed before contexts, then the thread is released and the display
		// terminated. Because the handles are reset afterwards, a later call skips this EGL block.
		if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
			EGL14.eglDestroySurface(eglDisplay, pbufferSurface);
			EGL14.eglDestroySurface(eglDisplay, windowSurface);
			EGL14.eglDestroyContext(eglDisplay, eglContext);
			EGL14.eglDestroyContext(eglDisplay, eglSharedContext);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(eglDisplay);
		}
		eglDisplay  = EGL14.EGL_NO_DISPLAY;
		eglContext  = EGL14.EGL_NO_CONTEXT;
		pbufferSurface = EGL14.EGL_NO_SURFACE;
		windowSurface = EGL14.EGL_NO_SURFACE;
		eglSharedContext = EGL14.EGL_NO_CONTEXT;
		inputSurface.release();
		renderer = null;
		inputSurface = null;
		surface = null;
		surfaceTexture = null;
	}
	
	/**
	 * Sends the presentation time stamp to EGL.  Time is expressed in nanoseconds.
	 */
	public void setPresentationTime(long nsecs) {
		// Stamps the frame that the next swapBuffers on the window surface will publish.
		EGLExt.eglPresentationTimeANDROID(eglDisplay, windowSurface, nsecs);
		checkEglError("eglPresentationTimeANDROID");
	}
	
	/**
	 * Calls eglSwapBuffers.  Use this to "publish" the current frame.
	 */
	public boolean swapBuffers() {
		// On failure, checkEglError throws before the false result can be returned.
		boolean result = EGL14.eglSwapBuffers(eglDisplay, windowSurface);
		checkEglError("eglSwapBuffers");
		return result;
	}
	 /**
	  * Returns null and logs a warning instead of throwing when no config matches. A version of 3
	  * or higher also accepts ES3-capable configs.
	  */
	 private EGLConfig chooseConfig(int openGlVersion) {
	        int[] attribList = {
	                EGL14.EGL_RED_SIZE, 8,
	                EGL14.EGL_GREEN_SIZE, 8,
	                EGL14.EGL_BLUE_SIZE, 8,
	                EGL14.EGL_ALPHA_SIZE, 8,
	                EGL14.EGL_RENDERABLE_TYPE, openGlVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR | EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE, 0,
	                EGL14.EGL_NONE
	        };

	        EGLConfig[] configs = new EGLConfig[1];
	        int[] numConfigs = new int[1];
	        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length,numConfigs, 0)) {
	            Logger.warn(TAG, "unable to find RGB8888 / "  + openGlVersion + " EGLConfig");
	            return null;
	        }
	        return configs[0];
	    }
	 
	    /**
	     * Makes our EGL context and surface current.
	     */
	public void makeCurrent() {
		// Binds the pbuffer for both drawing and reading, using the first context.
		if (!EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	/**
	 * Makes the pbuffer (type 0) or the window surface with its shared context current.
	 */
	public void switchSurface(int type) {
		// Type 0 selects the pbuffer; any other value selects the window surface with the shared
		// context.
		if (type == 0) {
			if (!EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext)) {
				throw new RuntimeException("eglMakeCurrent failed");
			}
		} else if (!EGL14.eglMakeCurrent(eglDisplay, windowSurface, windowSurface, eglSharedContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	/**
	 * Returns the Surface that feeds the SurfaceTexture.
	 */
	public Surface getSurface() {
		return inputSurface;
	}

	/**
	 * Latches the next buffer into the texture, after the onFrameAvailable callback
	 * has signaled that new data is ready.
	 */
	public void awaitNewImage() {
		final int TIMEOUT_MS = 2500;
		synchronized (frameLock) {
			// The loop guards against spurious wakeups. A wait that ends with no frame after 2500
			// ms throws instead of looping again.
			while (!frameAvailable) {
				try {
					// Wait for onFrameAvailable() to signal us.  Use a timeout to avoid
					// stalling if it doesn't arrive.
					frameLock.wait(TIMEOUT_MS);
					if (!frameAvailable) {
						throw new RuntimeException("frame wait timed out");
					}
				} catch (InterruptedException ie) {
					throw new RuntimeException(ie);
				}
			}
			// The flag is cleared before latching so the next onFrameAvailable does not see a
			// frame still pending and throw.
			frameAvailable = false;
		}
		// Latch the data.
		renderer.logStep("before updateTexImage");
		// Must run on a thread whose current context shares the texture, namely the pbuffer or
		// shared context.
		surfaceTexture.updateTexImage();
	}

	/**
	 * Draws the frames from now on with the filter's colour transform; needs this surface's
	 * context current.
	 */
	public void setFilter(a_2.a_3 filterType) {
		renderer.setFilter(filterType);
	}

	// 绘制纹理
	public void drawImage(boolean invert) {
		// Draws the most recently latched image of surfaceTexture into whatever surface is
		// current.
		renderer.drawTexture(surfaceTexture);
	}

	/**
	 * Called when a new frame becomes available
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture st) {
		Logger.debug(TAG, "new frame available");
		synchronized (frameLock) {
			// Throws if the previous frame has not yet been consumed by awaitNewImage, rather than
			// overwriting it.
			if (frameAvailable) {
				throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
			}
			frameAvailable = true;
			frameLock.notifyAll();
		}
	}
	
	/**
	 * Checks for EGL errors.
	 */
	private void checkEglError(String msg) {
		int error;
		// eglGetError returns and clears the thread's last error, so each check reports only the
		// calls made since the previous check.
		if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
			throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
		}
	}
}
