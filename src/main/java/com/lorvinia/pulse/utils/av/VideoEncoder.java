package com.lorvinia.pulse.utils.av;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.lorvinia.pulse.utils.gl.GLContext;
import com.lorvinia.pulse.utils.gl.GLUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder fed from GL textures through its input Surface. Its GL context shares the one
 * given to open() and stays current on the thread that opened it.
 */
public class VideoEncoder {
    private static final String TAG = "pulse.VideoEncoder";

    public static class OpenParam {
        public int width = 0;
        public int height = 0;
        public int framerate = 30;
    }

    /** data is null when there is none; result is 0 with data, -66 for "try again", -88 at the end. */
    public static class Packet {
        public byte[] data = null;
        public long pts = 0;    // ms
        public int flags = 0;
        public int result = 0;
    }

    private MediaCodec mEncoder = null;
    private GLContext mGLCtx = null;
    private int mProgram = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    private boolean mEOSSent = false;
    private boolean mDone = false;
    private final float[] mTexMatrix = new float[16];
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    // returns 0 on success, <0 on failure
    public int open(OpenParam m, GLContext shared) {
        Surface inputSurface;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, m.width, m.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, m.width * m.height * 8);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, m.framerate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = mEncoder.createInputSurface();
            mEncoder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "open() failure : " + e);
            return -1;
        }
        mWidth = m.width;
        mHeight = m.height;

        mGLCtx = new GLContext("encoder");
        mGLCtx.createForEncoder(shared, inputSurface);
        mGLCtx.makeCurrent();
        mProgram = GLUtil.createTextureProgram(GLES20.GL_TEXTURE_2D);
        Matrix.setIdentityM(mTexMatrix, 0);
        return 0;
    }

    public GLContext getGLContext() {
        return mGLCtx;
    }

    public MediaFormat getFormat() {
        return mEncoder.getOutputFormat();
    }

    // texture 0 ends the input; pts in ms
    public void sendFrame(int texture, long pts) {
        if (texture == 0) {
            if (!mEOSSent) {
                mEncoder.signalEndOfInputStream();
                mEOSSent = true;
            }
            return;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLUtil.drawTexture(mProgram, GLES20.GL_TEXTURE_2D, texture, mTexMatrix);
        mGLCtx.setPresentationTime(pts * 1000000);
        mGLCtx.swapBuffers();
    }

    public Packet receivePacket() {
        Packet p = new Packet();
        if (mDone) {
            p.result = -88;
            return p;
        }
        int idx = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000);
        if (idx < 0) {
            p.result = -66;
            return p;
        }
        if (mBufferInfo.size > 0) {
            ByteBuffer buf = mEncoder.getOutputBuffer(idx);
            p.data = new byte[mBufferInfo.size];
            buf.get(p.data);
        }
        p.pts = mBufferInfo.presentationTimeUs / 1000;
        p.flags = mBufferInfo.flags;
        mEncoder.releaseOutputBuffer(idx, false);
        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            mDone = true;
            if (p.data == null) {
                p.result = -88;
            }
        } else if (p.data == null) {
            p.result = -66;
        }
        return p;
    }
}
