package com.lorvinia.standin;

import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's EGL (a Robolectric shadow over ShadowEGL14, which fakes the rest): a
 * window surface over an encoder's input Surface queues a frame into that encoder at each swap,
 * with the presentation time last set on it. It draws nothing.
 */
@Implements(EGL14.class)
public class DeviceEGL extends ShadowEGL14 {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1000);
    private static final Map<Long, MediaCodec> ENCODERS = new ConcurrentHashMap<>();
    private static final Map<Long, Long> PRESENTATION_TIMES = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        ENCODERS.clear();
        PRESENTATION_TIMES.clear();
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object win,
                                                       int[] attribList, int offset) {
        long handle = NEXT_HANDLE.incrementAndGet();
        MediaCodec encoder = DeviceCodec.encoderOf(win);
        if (encoder != null) {
            ENCODERS.put(handle, encoder);
        }
        return ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, handle));
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
        MediaCodec encoder = ENCODERS.get(surface.getNativeHandle());
        if (encoder != null) {
            DeviceCodec.queueFrame(encoder, PRESENTATION_TIMES.getOrDefault(surface.getNativeHandle(), 0L) / 1000, 0);
        }
        return true;
    }

    /** The presentation time of the next frame swapped onto a window surface. */
    @Implements(EGLExt.class)
    public static class PresentationTime {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay dpy, EGLSurface surface, long nsecs) {
            PRESENTATION_TIMES.put(surface.getNativeHandle(), nsecs);
            return true;
        }
    }
}
