package com.lorvinia.standin;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceTexture;

/**
 * Stand-in for the device's SurfaceTexture (a Robolectric shadow): updateTexImage latches the
 * timestamp of the last frame rendered into it (see DeviceCodec), which getTimestamp answers;
 * release marks it released.
 */
@Implements(SurfaceTexture.class)
public class DeviceSurfaceTexture extends ShadowSurfaceTexture {
    private volatile long pendingTimestamp;
    private long timestamp;
    private boolean released = false;

    void queueTimestamp(long nsecs) {
        pendingTimestamp = nsecs;
    }

    @Implementation
    protected void updateTexImage() {
        timestamp = pendingTimestamp;
    }

    @Implementation
    protected long getTimestamp() {
        return timestamp;
    }

    @Implementation
    protected void release() {
        released = true;
    }

    @Implementation
    protected boolean isReleased() {
        return released;
    }
}
