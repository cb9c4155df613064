package com.lorvinia.pulse.utils.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

/**
 * An external (OES) texture with its SurfaceTexture and Surface, for a decoder or other producer
 * to render frames into; the frames are then drawn with the context that was current at create().
 */
public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "pulse.OutputSurface";
    private static final long FRAME_TIMEOUT_MS = 500;

    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private int mTexture;
    private int mProgram;
    private int mFramebuffer;
    private final float[] mTexMatrix = new float[16];

    private final Object mFrameSync = new Object();
    private boolean mFrameAvailable = false;

    public boolean create(GLContext ctx) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mTexture = ids[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, ids, 0);
        mFramebuffer = ids[0];
        mProgram = GLUtil.createTextureProgram(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        mSurfaceTexture = new SurfaceTexture(mTexture);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
        return true;
    }

    public Surface getSurface() {
        return mSurface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameSync) {
            mFrameAvailable = true;
            mFrameSync.notifyAll();
        }
    }

    /** Waits once, up to FRAME_TIMEOUT_MS, for the next frame and latches it; false when none came. */
    public boolean awaitNewImage() {
        synchronized (mFrameSync) {
            try {
                if (!mFrameAvailable) {
                    mFrameSync.wait(FRAME_TIMEOUT_MS);
                }
            } catch (InterruptedException e) {
                return false;
            }
            if (!mFrameAvailable) {
                Log.w(TAG, "awaitNewImage: no frame in " + FRAME_TIMEOUT_MS + " ms");
                return false;
            }
            mFrameAvailable = false;
        }
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        return true;
    }

    /** Draws the latched frame into the current surface at width x height. */
    public void drawImageToSurface(int width, int height) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
        GLUtil.drawTexture(mProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture, mTexMatrix);
    }

    /** Draws the latched frame into the 2D texture at width x height; returns the GL error. */
    public int drawImageTo(int texture, int width, int height) {
        bindTarget(texture, width, height);
        GLUtil.drawTexture(mProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture, mTexMatrix);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return GLES20.glGetError();
    }

    /** Clears the 2D texture to opaque black. */
    public void drawBlankImageTo(int texture, int width, int height) {
        bindTarget(texture, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void bindTarget(int texture, int width, int height) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glViewport(0, 0, width, height);
    }

    public void release() {
        mSurface.release();
        mSurfaceTexture.release();
        GLES20.glDeleteTextures(1, new int[]{mTexture}, 0);
        GLES20.glDeleteFramebuffers(1, new int[]{mFramebuffer}, 0);
        GLES20.glDeleteProgram(mProgram);
    }
}
