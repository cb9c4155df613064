/*
 * Robolectric shadows give Java bodies to the native methods of the filter pipe, filter and two
 * display views, drawing nothing. Each pipe or view init takes the next handle from one shared
 * counter and writes it to the real object's nativeHandle field, and their release writes 0 back.
 * Most calls given handle 0 fail or return null. The views draw only after a prepare with a
 * nonzero handle, and they count draws and keep the thread and size of the last.
 */
package com.lorvinia.standin;

import android.graphics.RectF;
import android.util.Size;
import android.view.TextureView;

import com.lorvinia.pulse.DisplayView;
import com.lorvinia.pulse.Player;
import com.lorvinia.pulse.filter.Filter;
import com.lorvinia.pulse.filter.FilterContext;
import com.lorvinia.pulse.filter.FilterDisplayView;
import com.lorvinia.pulse.filter.FilterPipe;
import com.lorvinia.pulse.filter.Image;
import com.lorvinia.pulse.utils.gl.GLContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the SDK's native renderer library (Robolectric shadows of the classes that declare
 * its native methods). It keeps the bookkeeping that the native side would: handles, the pipe's
 * filters by type, the image and player to show, a count of draws and the size of the last. It
 * draws nothing.
 */
public class Renderer {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    @Implements(FilterPipe.class)
    public static class Pipe {
        @RealObject private FilterPipe real;
        private final Map<Integer, Filter> filters = new HashMap<>();

        @Implementation
        protected boolean nativeInit() {
            ReflectionHelpers.setField(real, "nativeHandle", NEXT_HANDLE.getAndIncrement());
            return true;
        }

        @Implementation
        protected void nativeRelease(long handle) {
            filters.clear();
            ReflectionHelpers.setField(real, "nativeHandle", 0L);
        }

        @Implementation
        protected FilterContext nativeGetContext(long handle) {
            return handle == 0 ? null : new FilterContext();
        }

        // one filter a type: a type that is taken is refused
        @Implementation
        protected boolean nativeAddFilter(long handle, int type, Filter filter) {
            if (handle == 0 || filter == null || filters.containsKey(type)) {
                return false;
            }
            filters.put(type, filter);
            return true;
        }

        @Implementation
        protected boolean nativeDeleteFilter(long handle, int type) {
            return handle != 0 && filters.remove(type) != null;
        }

        @Implementation
        protected void nativeClearFilters(long handle) {
            filters.clear();
        }

        // draws nothing, so the image comes back as it went in
        @Implementation
        protected Image nativeProcess(long handle, Image image) {
            return handle == 0 ? null : image;
        }
    }

    @Implements(Filter.class)
    public static class FilterNative {
        private boolean released = false;

        @Implementation
        protected void nativeRelease(long handle) {
            released = true;
        }

        public boolean isReleased() {
            return released;
        }
    }

    /** What both views' renderers share; each view's shadow hands its natives on to it. */
    public abstract static class View extends ShadowTextureView {
        @RealObject private TextureView real;
        private final AtomicInteger draws = new AtomicInteger();
        private volatile Thread drawThread;
        private volatile Size drawSize;
        private boolean prepared = false;
        private boolean released = false;

        boolean init() {
            ReflectionHelpers.setField(real, "nativeHandle", NEXT_HANDLE.getAndIncrement());
            return true;
        }

        boolean prepare(long handle) {
            prepared = handle != 0;
            return prepared;
        }

        int display(int width, int height) {
            if (!prepared) {
                return -1;
            }
            drawThread = Thread.currentThread();
            drawSize = new Size(width, height);
            draws.incrementAndGet();
            return 0;
        }

        void cleanup() {
            prepared = false;
        }

        void release() {
            released = true;
            ReflectionHelpers.setField(real, "nativeHandle", 0L);
        }

        public int getDraws() {
            return draws.get();
        }

        public Thread getDrawThread() {
            return drawThread;
        }

        public Size getDrawSize() {
            return drawSize;
        }

        public boolean isReleased() {
            return released;
        }
    }

    @Implements(FilterDisplayView.class)
    public static class ImageView extends View {
        private Image image;
        private RectF rect;

        @Implementation
        protected boolean nativeInit() {
            return init();
        }

        @Implementation
        protected boolean nativePrepareDisplay(long handle, GLContext glContext, int width, int height) {
            return prepare(handle);
        }

        @Implementation
        protected int nativeDisplay(long handle, GLContext glContext, int width, int height) {
            return display(width, height);
        }

        @Implementation
        protected void nativeCleanupDisplay(long handle, GLContext glContext) {
            cleanup();
        }

        @Implementation
        protected void nativeRelease(long handle) {
            release();
        }

        @Implementation
        protected void nativeUpdate(long handle, Image image, RectF scaleRect) {
            this.image = image;
            this.rect = scaleRect;
        }

        public Image getImage() {
            return image;
        }

        public RectF getRect() {
            return rect;
        }
    }

    @Implements(DisplayView.class)
    public static class PlayerView extends View {
        private Player player;

        @Implementation
        protected boolean nativeInit() {
            return init();
        }

        @Implementation
        protected boolean nativePrepareDisplay(long handle, GLContext glContext, int width, int height) {
            return prepare(handle);
        }

        @Implementation
        protected int nativeDisplay(long handle, GLContext glContext, int width, int height) {
            return display(width, height);
        }

        @Implementation
        protected void nativeCleanupDisplay(long handle, GLContext glContext) {
            cleanup();
        }

        @Implementation
        protected void nativeRelease(long handle) {
            release();
        }

        @Implementation
        protected boolean nativeAttachPlayer(long handle, Player player) {
            this.player = player;
            return handle != 0;
        }

        public Player getPlayer() {
            return player;
        }
    }
}
