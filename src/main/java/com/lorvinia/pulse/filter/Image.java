package com.lorvinia.pulse.filter;

/**
 * A GL texture of width x height that filters read and views draw. nativeHandle is the native
 * image behind it, 0 for one made in Java.
 */
public class Image {
    private final int texture;
    private final int width;
    private final int height;
    private final long nativeHandle;

    public Image(int texture, int width, int height, long nativeHandle) {
        this.texture = texture;
        this.width = width;
        this.height = height;
        this.nativeHandle = nativeHandle;
    }
}
