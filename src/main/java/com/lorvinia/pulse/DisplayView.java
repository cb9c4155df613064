/*
 * DisplayView is a TextureView that draws frames on a background GL thread through native code.
 * init must run first: it does native setup, stores a shared GL context and registers the view as
 * its own surface listener. When the surface appears, a RendererThread creates a display context
 * sharing that one, prepares native display, then draws and swaps until halted. Surface
 * destruction or release halts and joins the thread, while size changes are written into its
 * fields under its lock.
 */
package com.lorvinia.pulse;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.lorvinia.pulse.utils.gl.GLContext;

public class DisplayView extends TextureView implements TextureView.SurfaceTextureListener {
	private long nativeHandle;
	private RendererThread mRenderer = null;
	private GLContext mSharedCtx = null;
	private boolean mRunning = false;
	private int mBGColor = 0xff000000;
	
	public DisplayView(Context context) {
		super(context);
	}

	public DisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private native boolean nativeAttachPlayer(long handle, Player player);
	private native boolean nativeInit();
	private native int nativeDisplay(long handle, GLContext glContext, int surfaceWidth, int surfaceHeight);
	private native boolean nativePrepareDisplay(long handle, GLContext glContext, int surfaceWidth, int surfaceHeight);
	private native void nativeCleanupDisplay(long handle, GLContext glContext);

	private native void nativeRelease(long handle);

	/**
	 * A null player returns false without reaching native code.
	 */
	public boolean attachPlayer(Player player) {
		if (player == null) {
			return false;
		}
		
		return nativeAttachPlayer(this.nativeHandle, player);
	}

    /**
     * Returns null if any view or video dimension is zero; otherwise the fitted video area is
     * centred, with bars on two opposite sides.
     */
    public Rect getInteractionRect(int videoWidth, int videoHeight) {
        double barWidth, barHeight;
        Rect rect = null;
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0)
            return rect;

        float viewRatio = (float)viewWidth / (float)viewHeight;
        float videoRatio = (float)videoWidth / (float)videoHeight;

        // Video wider than the view leaves bars top and bottom; e.g. view 500x1000 and video
        // 1920x1080 give barHeight (1000-281.25)/2=359.375, so rect (0,359,500,640).
        if (videoRatio > viewRatio) {
            barHeight = viewHeight - viewWidth / videoRatio;
            barHeight = barHeight / 2;
            rect = new Rect(0, (int)barHeight, viewWidth, (int)(viewHeight - barHeight));
        } else {
            barWidth = viewWidth - videoRatio * viewHeight;
            barWidth = barWidth / 2;
            rect = new Rect((int)barWidth, 0, (int)(viewWidth - barWidth), viewHeight);
        }

        return rect;
    }
	
	/**
	 * A second call without release throws.
	 */
	public void init(GLContext glCtx) {
		if (mRunning) {
			throw new IllegalStateException("already init!");
		}
		
		nativeInit();
		
		mSharedCtx = glCtx;
		
		setSurfaceTextureListener(this);
		mRunning = true;
	}
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.e("DisplayView", "onSurfaceTextureAvailable : " + surfaceTexture + ", (" + width + "x" + height + ")");
		mRenderer = new RendererThread(this, mSharedCtx, surfaceTexture, width, height);
		mRenderer.start();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.e("DisplayView", "onSurfaceTextureDestroyed : " + surfaceTexture);
		mRenderer.halt();
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.e("DisplayView", "onSurfaceTextureSizeChanged : " + surfaceTexture + ", (" + width + "x" + height + ")");		
		// The render loop takes mLock each frame, so its next frame draws at the new size.
		if (mRenderer != null) {
			synchronized (mRenderer.mLock) {
				mRenderer.mSurfaceWidth = width;
				mRenderer.mSurfaceHeight = height;
			}
		}
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}

	/**
	 * Halts the renderer only if init ran, but always calls nativeRelease and clears the running
	 * flag.
	 */
	public void release() {
		if (mRunning) {
			if (null != mRenderer) {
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
	
	private static class RendererThread extends Thread {
		private static final String TAG = "DisplayView.Renderer";
		private Object mLock = new Object();
		private boolean mDone = false;
		private GLContext mSharedGLCtx;
		private GLContext mGLCtx;
		private SurfaceTexture mSurfaceTexture;
		private int mSurfaceWidth;
		private int mSurfaceHeight;
		private DisplayView mView;
		
		public RendererThread(DisplayView view, GLContext sharedGLCtx, SurfaceTexture surfaceTexture, int surfaceWidth, int surfaceHeight) {
			super("PULSE.TextureView GL Renderer");
			mView = view;
			mSurfaceTexture = surfaceTexture;
			mSurfaceWidth = surfaceWidth;
			mSurfaceHeight = surfaceHeight;
			mSharedGLCtx = sharedGLCtx;
		}
		
		/**
		 * join blocks until run has done its native cleanup, destroyed its context and released
		 * the SurfaceTexture, so all of that is finished when halt returns.
		 */
		public void halt() {
			synchronized (mLock) {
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
			mGLCtx = new GLContext("display");
			mGLCtx.createForDisplay(mSharedGLCtx, mSurfaceTexture);
			// The context must be current on this thread before native prepare and every draw
			// call.
			mGLCtx.makeCurrent();
			Log.w(TAG, "Render " + mSurfaceWidth + "x" + mSurfaceHeight + " EGL surface");
            
            mView.nativePrepareDisplay(mView.nativeHandle, mGLCtx, mSurfaceWidth, mSurfaceHeight);
            
			// The loop never waits; it draws continuously and checks mDone under the lock once per
			// frame.
			while (true) {
				synchronized (mLock) {
					if (mDone) {
						Log.w(TAG, "breaking Display");
						break;
					}
				}

                mView.nativeDisplay(mView.nativeHandle, mGLCtx, mSurfaceWidth, mSurfaceHeight);
                mGLCtx.swapBuffers();
			}
			
			// Native cleanup runs while the context is still current, before it is destroyed and
			// the surface released.
			mView.nativeCleanupDisplay(mView.nativeHandle, mGLCtx);
            mGLCtx.destroy();
			
			Log.e(TAG, "Releasing SurfaceTexture in renderer thread");			
			mSurfaceTexture.release();
			Log.e(TAG, "Renderer thread exiting..");
		}
	}
}
