package com.lordavia.shortvideoeditor.media;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.lordavia.core.service.Logger;

import jp.co.cyberagent.android.gpuimage.b.a_2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the external (decoder) texture of a SurfaceTexture over the whole current surface,
 * turned by the video's rotation, with a filter's colour transform.
 */
public class TextureRenderer {
    private static final String TAG = "TextureRenderer";
    private static final int FLOAT_SIZE_BYTES = 4;
    private static final int STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
    private static final float[] VERTICES = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f,
    };
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "  gl_Position = uMVPMatrix * aPosition;\n" +
            "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER_HEAD =
            "#extension GL_OES_EGL_image_external : require\n" +
            "#extension GL_OES_standard_derivatives : enable\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "  float grey = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n";

    /**
     * The fragment shader that draws the frame with the filter's colour transform; NORMAL copies
     * the frame as it is.
     */
    private static String fragmentShader(a_2.a_3 filterType) {
        String body;
        switch (filterType) {
            case GRAYSCALE:
                body = "  gl_FragColor = vec4(vec3(grey), color.a);\n";
                break;
            case SEPIA:
                body = "  gl_FragColor = vec4(min(vec3(dot(color.rgb, vec3(0.393, 0.769, 0.189)),\n" +
                        "      dot(color.rgb, vec3(0.349, 0.686, 0.168)), dot(color.rgb, vec3(0.272, 0.534, 0.131))), 1.0), color.a);\n";
                break;
            case INVERT:
                body = "  gl_FragColor = vec4(1.0 - color.rgb, color.a);\n";
                break;
            case SKETCH:
                // Dark lines where the brightness changes, on white.
                body = "  gl_FragColor = vec4(vec3(1.0 - clamp(8.0 * length(vec2(dFdx(grey), dFdy(grey))), 0.0, 1.0)), color.a);\n";
                break;
            default:
                body = "  gl_FragColor = color;\n";
        }
        return FRAGMENT_SHADER_HEAD + body + "}\n";
    }

    private final FloatBuffer vertices;
    private final float[] mvpMatrix = new float[16];
    private final float[] stMatrix = new float[16];
    private int program;
    private int textureId = -1;
    private int mvpMatrixHandle;
    private int stMatrixHandle;
    private int positionHandle;
    private int textureHandle;

    public TextureRenderer(int rotation) {
        vertices = ByteBuffer.allocateDirect(VERTICES.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(VERTICES).position(0);
        Matrix.setIdentityM(stMatrix, 0);
        Matrix.setRotateM(mvpMatrix, 0, rotation, 0, 0, 1);
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Builds the program and the external texture; needs a current EGL context.
     */
    public void initialize() {
        setFilter(a_2.a_3.NORMAL);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        logStep("glTexParameter");
    }

    /**
     * Builds the program that draws with the filter's colour transform, in place of the one
     * before; needs a current EGL context.
     */
    public void setFilter(a_2.a_3 filterType) {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
        program = createProgram(VERTEX_SHADER, fragmentShader(filterType));
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        textureHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
    }

    public void drawTexture(SurfaceTexture surfaceTexture) {
        surfaceTexture.getTransformMatrix(stMatrix);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, STRIDE_BYTES, vertices);
        GLES20.glEnableVertexAttribArray(positionHandle);
        vertices.position(3);
        GLES20.glVertexAttribPointer(textureHandle, 2, GLES20.GL_FLOAT, false, STRIDE_BYTES, vertices);
        GLES20.glEnableVertexAttribArray(textureHandle);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        logStep("glDrawArrays");
    }

    /**
     * Logs a GL error left by the step before.
     */
    public void logStep(String step) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Logger.error(TAG, step + ": glError " + error);
        }
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }
}
