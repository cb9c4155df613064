package com.lorvinia.pulse.filter;

/**
 * A filter of a FilterPipe. The native side keeps its state under nativeHandle.
 */
public class Filter {
    private long nativeHandle;

    private native void nativeRelease(long handle);

    public void release() {
        nativeRelease(nativeHandle);
        nativeHandle = 0;
    }
}
