/*
 * Wraps a native filter chain and keeps a Java map from filter type to Filter that mirrors it. add
 * and delete change the map only when the native call reports success. process hands an image
 * through the native chain and returns whatever native code produces.
 */
package com.lorvinia.pulse.filter;

import java.util.HashMap;
import java.util.Iterator;

public class FilterPipe {

    private final String TAG = "FilterPipe";

    private long nativeHandle;
    private FilterContext mCtx;
    /**
     * Holds one filter per type; adding a type already present replaces the stored Filter.
     */
    private HashMap<Integer, Filter> mFilters = new HashMap<>();

    private native boolean nativeInit();
    private native void nativeRelease(long handle);
    private native FilterContext nativeGetContext(long handle);
    private native boolean nativeAddFilter(long handle, int type, Filter filter);
    private native boolean nativeDeleteFilter(long handle, int type);
    private native void nativeClearFilters(long handle);
    private native Image nativeProcess(long handle, Image image);

    public boolean create() {
        return nativeInit();
    }

    public void destroy() {
        // Drops the Java references only; unlike clearFilters, it does not call release on each
        // filter.
        mFilters.clear();
        nativeRelease(nativeHandle);
    }

    /**
     * Fetched from native code on the first call and cached; a null result is not cached, so the
     * next call asks again.
     */
    public FilterContext getContext() {
        if (mCtx != null) {
            return mCtx;
        }

        mCtx = nativeGetContext(nativeHandle);
        return mCtx;
    }

    public boolean addFilter(int type, Filter filter) {
        if (nativeAddFilter(nativeHandle, type, filter)) {
            mFilters.put(type, filter);
            return true;
        }

        return false;
    }

    public Filter getFilter(int type) {
        return mFilters.get(type);
    }

    public boolean deleteFilter(int type) {
        if (nativeDeleteFilter(nativeHandle, type)) {
            mFilters.remove(type);
            return true;
        }

        return false;
    }

    public void clearFilters() {
        // Each filter is released before the native chain is cleared and the map is emptied.
        Iterator<Filter> it = mFilters.values().iterator();
        while(it.hasNext()) {
            it.next().release();
        }

        nativeClearFilters(nativeHandle);
        mFilters.clear();
    }

    public Image process(Image image) {
        return nativeProcess(nativeHandle, image);
    }
}
