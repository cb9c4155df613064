package com.lorvinia.pulse;

import com.lorvinia.pulse.utils.gl.GLContext;

/**
 * The SDK's single engine: it loads the native library and owns the main GL context, an offscreen
 * context that the contexts of the SDK's renderers and generators share their objects with.
 */
public class Engine {
    static {
        System.loadLibrary("pulse");
    }

    private static Engine sInstance;

    private GLContext mMainGLContext;

    private Engine() {
    }

    public static synchronized Engine getInstance() {
        if (sInstance == null) {
            sInstance = new Engine();
        }
        return sInstance;
    }

    public synchronized GLContext getMainGLContext() {
        if (mMainGLContext == null) {
            mMainGLContext = new GLContext("main");
            mMainGLContext.createForRender();
        }
        return mMainGLContext;
    }
}
