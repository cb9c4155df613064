/*
 * Shows images on a TextureView by running a GL render thread for each surface, while native code
 * holds the image and does the drawing. init registers the view as its own surface listener. When
 * a surface becomes available a RendererThread is started on it, and when the surface is destroyed
 * that thread is halted and joined. updateImage pushes an image to native code from the caller's
 * thread and then flags the renderer, which wakes, draws through nativeDisplay and swaps buffers.
 * The renderer's lock guards the ready flag, the done flag and the surface size, which the UI
 * thread and the render thread share.
 */
package com.lorvinia.pulse.filter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.lorvinia.pulse.utils.gl.GLContext;

public class FilterDisplayView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Opaque handle passed as the first argument to every native call; no Java code here assigns
     * it.
     */
    private long nativeHandle;
    /**
     * Null until the first surface is available; a new thread is created each time a surface
     * appears.
     */
    private RendererThread mRenderer = null;
    private GLContext mSharedCtx = null;
    private boolean mRunning = false;
    private int mBGColor = 0xff000000;

    /**
     * Owns the EGL context for one SurfaceTexture and draws only when signalled, so an idle view
     * renders no frames.
     */
    private static class RendererThread extends Thread {

        private static final String TAG = "DisplayView.Renderer";

        private FilterDisplayView mView;
        private GLContext mGLCtx;
        private GLContext mSharedGLCtx;

        /**
         * Guards mDone, mImageReady and the surface size; wait and notify on this object carry
         * both the draw signal and the stop signal.
         */
        private Object mLock = new Object();
        private boolean mDone = false;

        private int mSurfaceWidth = 0;
        private int mSurfaceHeight = 0;
        private SurfaceTexture mSurfaceTexture;

        /**
         * A boolean rather than a counter, so several updates that arrive before the thread wakes
         * collapse into one draw.
         */
        private boolean mImageReady = false;

        public RendererThread(FilterDisplayView view,
                              GLContext sharedCtx,
                              SurfaceTexture surfaceTexture,
                              int surfaceWidth,
                              int surfaceHeight) {
            super("PULSE.TextureView GL Renderer");

            mView = view;
            mSurfaceTexture = surfaceTexture;
            mSurfaceWidth = surfaceWidth;
            mSurfaceHeight = surfaceHeight;
            mSharedGLCtx = sharedCtx;
        }

        /**
         * Sets the done flag and wakes the thread, then blocks the caller until run has cleaned up
         * native display state, destroyed its context and released the surface texture. References
         * are dropped only after join returns, because run dereferences them until it exits.
         */
        public void halt(){
            synchronized(mLock) {
                mDone = true;
                mLock.notify();
            }

            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mView = null;
            mSharedGLCtx = null;
        }

        @Override
        public void run() {
            // Created on this thread, so the context is current here; it is built against the
            // shared context passed to the constructor.
            mGLCtx = new GLContext("display2");
            mGLCtx.createForDisplay(mSharedGLCtx, mSurfaceTexture);
            mGLCtx.makeCurrent();

            Log.w(TAG, "Render " + mSurfaceWidth + "x" + mSurfaceHeight + " EGL surface");
            // Native display setup gets the size known at start; later size changes reach only
            // nativeDisplay.
            mView.nativePrepareDisplay(mView.nativeHandle, mGLCtx, mSurfaceWidth, mSurfaceHeight);

            while(true) {

                synchronized (mLock) {
                    // The flags are checked before waiting, so a signal sent before the thread got
                    // here is not lost: if setImageReady already ran, the loop falls straight
                    // through to the draw.
                    while (!mDone && !mImageReady) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Done wins over a pending image: if both flags are set, the thread exits
                    // without drawing.
                    if (!mDone) {
                        mView.nativeDisplay(mView.nativeHandle, mGLCtx, mSurfaceWidth, mSurfaceHeight);
                        mGLCtx.swapBuffers();
                        // Cleared after the swap while the lock is still held, so an update that
                        // arrives during the draw sets the flag again only after this point and
                        // triggers one more draw.
                        mImageReady = false;
                    } else {
                        Log.w(TAG, "breaking Display");
                        break;
                    }
                }

            }

            mView.nativeCleanupDisplay(mView.nativeHandle, mGLCtx);
            mGLCtx.destroy();

            Log.e(TAG, "Releasing SurfaceTexture in renderer thread");
            // The view returns false from onSurfaceTextureDestroyed, which leaves releasing the
            // SurfaceTexture to the app; it is released here, after the EGL surface built on it is
            // gone.
            mSurfaceTexture.release();
            Log.e(TAG, "Renderer thread exiting..");
        }

        public void setImageReady(){
            synchronized (mLock) {
                mImageReady = true;
                mLock.notify();
            }
        }

    }

    private native boolean nativeInit();
    private native boolean nativePrepareDisplay(long nativeHandle, GLContext glContext, int width, int height);
    private native int nativeDisplay(long nativeHandle, GLContext glContext, int width, int height);
    private native void nativeUpdate(long nativeHandle, Image image, RectF scaleRect);
    private native void nativeCleanupDisplay(long nativeHandle, GLContext glContext);
    private native void nativeRelease(long nativeHandle);

    public FilterDisplayView(Context context) {
        super(context);
    }

    public FilterDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterDisplayView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    /**
     * get image rect in view
     *
     * @param imageWidth  image width
     * @param imageHeight image height
     * @return the rect the image fills inside the view, or null if any size is zero
     */
    public Rect getInteractionRect(int imageWidth, int imageHeight) {
        Rect realRect;
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        if (viewWidth == 0 || viewHeight == 0 || imageWidth == 0 || imageHeight == 0) {
            return null;
        }

        float viewRatio;
        float imageRatio = (float) imageWidth / (float) imageHeight;

        viewRatio = (float) viewWidth / (float) viewHeight;

        // Letterboxes the image to fit. For a 1080x1920 view and a 1920x1080 image, imageRatio
        // 1.78 exceeds viewRatio 0.5625, so barHeight is (1920 - 607.5) / 2 = 656.25 and the rect
        // is (0, 656, 1080, 1263). A taller image gets side bars instead.
        if (imageRatio > viewRatio) {
            double barHeight = viewHeight - (viewWidth / imageRatio);
            barHeight = barHeight / 2;
            realRect = new Rect(0, (int) barHeight, viewWidth, (int) (viewHeight - barHeight));
        } else {
            double barWidth = viewWidth - (imageRatio * viewHeight);
            barWidth = barWidth / 2;
            realRect = new Rect((int) barWidth, 0, (int) (viewWidth - barWidth), viewHeight);
        }
        return realRect;
    }

    /**
     * Must be called once before use; a second call while running throws. nativeInit has returned
     * before the listener is set, so no surface callback can start the renderer earlier.
     */
    public void init(GLContext sharedCtx) {
        if (mRunning) {
            throw new IllegalStateException("already init!");
        }

        nativeInit();
        mSharedCtx = sharedCtx;
        this.setSurfaceTextureListener(this);
        mRunning = true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.e("FilterDisplayView", "onSurfaceTextureAvailable : " + surface + ", (" + width + "x" + height + ")");

        mRenderer = new RendererThread(this, mSharedCtx, surface, width, height);
        mRenderer.start();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.e("FilterDisplayView", "onSurfaceTextureDestroyed : " + surface);
        // Blocks until the renderer has exited, so by the time this returns false the renderer has
        // already released the surface itself.
        mRenderer.halt();
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.e("FilterDisplayView", "onSurfaceTextureSizeChanged : " + surface + ", (" + width + "x" + height + ")");
        if(mRenderer != null) {
            // The renderer draws under mLock, so it never sees half of a new size.
            synchronized (mRenderer.mLock) {
                mRenderer.mSurfaceWidth = width;
                mRenderer.mSurfaceHeight = height;
            }
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Halts the renderer only after init, then always releases native state; clearing mRunning
     * lets init be called again.
     */
    public void release() {
        if (mRunning) {
            if (mRenderer != null) {
                mRenderer.halt();
            }
        }

        nativeRelease(nativeHandle);
        mRunning = false;
    }

    @Override
    public void setBackgroundColor(int color) {
        mBGColor = color;
    }

    /// hand a new image to native code and wake the renderer to draw it
    public void updateImage(Image image) {
        // The native update happens even with no renderer. A new renderer's flag starts false, so
        // an image sent before the surface exists is drawn only when a later update arrives.
        nativeUpdate(nativeHandle, image, null);
        if (mRenderer != null) {
            mRenderer.setImageReady();
        }
    }

    /**
     * Same as updateImage(Image), but it also passes a scale rect to native code; the
     * single-argument form passes null.
     */
    public void updateImage(Image image, RectF rectF) {
        nativeUpdate(nativeHandle, image, rectF);
        if (mRenderer != null) {
            mRenderer.setImageReady();
        }
    }
}
