/*
 * Runs a GL thread that receives frames on a SurfaceTexture, copies each one into an RGBA texture
 * of the configured size and passes it to a listener as an Image with a millisecond timestamp.
 * create starts the thread and blocks until its GL context, output surface and texture exist.
 * destroy clears the running flag and blocks until the thread has freed them. mSync, together with
 * the mRunning and mDead flags, carries both handshakes.
 */
package com.lorvinia.pulse.filter;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;

import com.lorvinia.pulse.Engine;
import com.lorvinia.pulse.utils.gl.GLContext;
import com.lorvinia.pulse.utils.gl.OutputSurface;

import javax.microedition.khronos.opengles.GL10;

public class ImageGenerator implements Runnable {

    private final String TAG = "LorviNiaPulseFilter.ImageGenerator";

    public interface OnImageListener {
        void onNewImage(Image image, long timestamp);
    }

    private GLContext mGLCtx;
    private Thread mRenderThread;
    private OutputSurface mOutputSurface;
    private SurfaceTexture mSurfaceTex;
    private OnImageListener mListener;

    private Object mSync = new Object();
    private int mWidth = 0;
    private int mHeight = 0;
    private int mTmpTexture = 0;
    /**
     * Volatile because the render loop polls it without holding mSync.
     */
    private volatile boolean mRunning = false;
    private boolean mDead = false;

    /**
     * Must run on the render thread with its context current, like newTexture.
     */
    private void deleteTexture() {
        int[] textures = new int[]{mTmpTexture};
        GLES20.glDeleteTextures(1, textures, 0);
        mTmpTexture = 0;
    }

    /**
     * Allocates an mWidth x mHeight RGBA texture with no initial data, linear filtering and edge
     * clamping; every frame is drawn into this one texture.
     */
    private boolean newTexture() {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);

        mTmpTexture = texture[0];
        return true;
    }

    public boolean create(int width, int height){
        mWidth = width;
        mHeight = height;

        // reset before the thread starts so its "running" signal cannot be overwritten
        mRunning = false;

        mRenderThread = new Thread(this);
        mRenderThread.start();

        // Waits until run has set mRunning under mSync; the flag is checked before waiting, so an
        // earlier notify is not missed. Always returns true.
        synchronized (mSync) {
            while (!mRunning) {
                try {
                    mSync.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        return true;
    }

    /**
     * The flag is polled only between frames, so this can block until awaitNewImage returns or the
     * one-second retry sleep ends.
     */
    public void destroy(){
        mDead = false;
        mRunning = false;

        synchronized (mSync) {
            while (!mDead) {
                try {
                    mSync.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Null until the render thread has created the output surface; it is set once create returns.
     */
    public SurfaceTexture getSurfaceTexture(){
        return mSurfaceTex;
    }

    @Override
    public void run() {
        Log.i(TAG, "ImageGenerator::running() in");

        mGLCtx = new GLContext();
        mGLCtx.createForRender(Engine.getInstance().getMainGLContext().getEGLContext());
        mGLCtx.makeCurrent();

        mOutputSurface = new OutputSurface();
        mOutputSurface.create(mGLCtx);

        mSurfaceTex = mOutputSurface.getSurfaceTexture();
        newTexture();

        synchronized (mSync) {
            mRunning = true;
            mSync.notify();
        }

        while(mRunning) {
            // When no frame arrives, the thread sleeps one second before trying again, which also
            // bounds how quickly it notices destroy.
            if (!mOutputSurface.awaitNewImage()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                continue;
            }

            // Without a listener, frames are still awaited but not copied.
            if (mListener != null) {
                // nanoseconds to milliseconds
                long timestamp = mSurfaceTex.getTimestamp() / 1000000;
                // Each Image wraps the same texture id, so its contents are overwritten by the
                // next frame; the listener runs on this thread and must use the image before
                // returning.
                mOutputSurface.drawImageTo(mTmpTexture, mWidth, mHeight);
                Image image = new Image(mTmpTexture, mWidth, mHeight, 0L);
                mListener.onNewImage(image, timestamp);
            }

        }

        // Teardown runs in reverse order of setup on the thread that owns the context; mDead is
        // then raised under mSync to release destroy.
        deleteTexture();
        mOutputSurface.release();
        mGLCtx.unMakeCurrent();
        mGLCtx.destroy();

        synchronized (mSync) {
            mDead = true;
            mSync.notify();
        }

        Log.i(TAG, "ImageGenerator::running() out");
    }

    public void setListener(OnImageListener listener){
        mListener = listener;
    }

}
