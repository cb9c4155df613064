package com.lorvinia.standin;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's hardware codecs (a Robolectric shadow over ShadowMediaCodec, which
 * passes input bytes through to output). It adds what a device does with Surfaces: an encoder's
 * input Surface, fed a frame each time an EGL window surface over it is swapped (see DeviceEGL),
 * and a decoder's output Surface, whose SurfaceTexture is told of each buffer released with
 * render=true, and no output buffer. It moves no pixels: an encoded frame is its pts as 8 bytes.
 */
@Implements(MediaCodec.class)
public class DeviceCodec extends ShadowMediaCodec {
    private static final int BUFFER_SIZE = 1 << 20;
    private static final Map<Surface, MediaCodec> INPUT_SURFACES = new ConcurrentHashMap<>();

    @RealObject private MediaCodec realCodec;
    private String mime;
    private boolean isEncoder;
    private Surface outputSurface;
    private final long[] outputTimes = new long[64];

    @Resetter
    public static void reset() {
        INPUT_SURFACES.clear();
        ShadowMediaCodec.clearCodecs();
    }

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        mime = name;
        isEncoder = encoder;
        CodecConfig config = new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in));
        if (encoder) {
            addEncoder(name, config);
        } else {
            addDecoder(name, config);
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Override
    @Implementation
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    Object descramblerBinder, int flags) {
        outputSurface = surface;
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Implementation
    protected MediaCodecInfo getCodecInfo() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        return MediaCodecInfoBuilder.newBuilder()
                .setName("standin." + (isEncoder ? "encoder." : "decoder.") + mime)
                .setIsEncoder(isEncoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(isEncoder)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build();
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        INPUT_SURFACES.put(surface, realCodec);
        return surface;
    }

    static MediaCodec encoderOf(Object window) {
        return window instanceof Surface ? INPUT_SURFACES.get(window) : null;
    }

    /** Queues a frame with the given pts into an encoder; an empty one with flags for the end. */
    static void queueFrame(MediaCodec codec, long ptsUs, int flags) {
        int index = codec.dequeueInputBuffer(1000000);
        if (index < 0) {
            return; // a full encoder drops the frame
        }
        int size = 0;
        if (flags == 0) {
            codec.getInputBuffer(index).putLong(ptsUs);
            size = 8;
        }
        codec.queueInputBuffer(index, 0, size, ptsUs, flags);
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queueFrame(realCodec, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    // a codec configured with an output Surface hands out no output buffers
    @Override
    @Implementation
    protected ByteBuffer getBuffer(boolean input, int index) {
        return !input && outputSurface != null ? null : super.getBuffer(input, index);
    }

    @Override
    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int index = super.native_dequeueOutputBuffer(info, timeoutUs);
        if (index >= 0) {
            outputTimes[index] = info.presentationTimeUs;
        }
        return index;
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (!render || outputSurface == null) {
            return;
        }
        SurfaceTexture st = ((ShadowSurface) Shadow.extract(outputSurface)).getSurfaceTexture();
        if (st == null) {
            return;
        }
        ((DeviceSurfaceTexture) Shadow.extract(st)).queueTimestamp(outputTimes[index] * 1000);
        Handler handler = ReflectionHelpers.getField(st, "mOnFrameAvailableHandler");
        if (handler != null) {
            handler.dispatchMessage(Message.obtain(handler));
        }
    }
}
