/*
 * Decodes compressed video packets with MediaCodec onto an OutputSurface and copies each chosen
 * frame into a caller-supplied GL texture at the output size. open() builds the decoder format
 * either from a given MediaFormat or from OpenParam fields, then configures the codec against the
 * surface and works out input and output dimensions, with rotation taken into account. Callers
 * push data with sendPacket() and pull frames with receiveFrame(); an empty packet queues
 * end-of-stream, after which receiveFrame() blocks while draining. Frames may be skipped when they
 * fall below a minimum timestamp or land in the same output-frame slot as the last rendered one.
 * flush() resets the send/receive state for reuse after a seek.
 */
package com.lorvinia.pulse.utils.av;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.lorvinia.pulse.utils.gl.GLContext;
import com.lorvinia.pulse.utils.gl.GLUtil;
import com.lorvinia.pulse.utils.gl.OutputSurface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 视频解码实现
 */
public class VideoDecoder {
    private MediaCodec mDecoder = null;

    private MediaFormat mInputFormat = null;
    private MediaFormat mConfiguredFormat = null;
    private MediaFormat mOutFormat = null;

    private MediaCodec.BufferInfo mBufferInfo = null;
    private OutputSurface mOutSurface = null;

    private int mOutWidth = 0;
    private int mOutHeight = 0;
    /**
     * Input dimensions after rotation, so 90 and 270 degrees swap width and height.
     */
    private int mInWidth = 0;
    private int mInHeight = 0;
    private double mStretch = 1.0;
    /**
     * Milliseconds per output frame; stays -1 when no output frame rate is given, which turns off
     * duplicate-slot dropping.
     */
    private long mOutFrameTime = -1;
    private long mLastOutTime = -1;
    private boolean mEOSSet = false;
    private boolean mDecoderDone = false;
    private long mSendCount = 0;
    private long mRecvCount = 0;

    /**
     * Minimum pts in milliseconds; -1 disables the check.
     */
    private long mMinRecvTS = -1;

    /**
     * Output-frame slot index of the last rendered frame, compared against each new frame's slot.
     */
    private long mFramePos = -1;
    private boolean mReady = false;

    public VideoDecoder() {
        mBufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Fits the larger side to expect while keeping the aspect ratio, then rounds both sides down
     * to even, e.g. 1920x1080 with expect 1280 gives 1280x720; sizes within the limit are only
     * evened, and expect 0 gives null.
     */
    private static int[] calculateSize(int width, int height, int expect) {
        if (0 == expect) {
            return null;
        }

        if (width > expect || height > expect) {
            double ar = (double) width / (double) height;
            if (ar >= 1.0) {
                width = expect;
                height = (int) (width / ar);
            } else {
                height = expect;
                width = (int) (height * ar);
            }
        }

        return new int[]{(width / 2) * 2, (height / 2) * 2};
    }

    private static int setupFormat(MediaFormat format, OpenParam m) {
        // Rotation is written to the format only when non-zero.
        if (0 != m.rotation) {
            format.setInteger(MediaFormat.KEY_ROTATION, m.rotation);
        }

        // A negative result here makes open() fail with that value.
        return CodecUtil.setupFormatCSD(format, m.codecData);
    }

    public void close() {
        Log.i("pulse.VideoDecoder", "close() : " + mReady);
        if (!mReady) {
            return;
        }

        // A failing stop() is caught so that release() of codec and surface still runs.
        try {
            mDecoder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mDecoder.release();
        mOutSurface.release();

        mReady = false;
    }

    public void flush() {

        if (!mReady) {
            return;
        }

        Log.w("pulse.VideoDecoder", "flush()");

        try {
            mDecoder.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // mMinRecvTS and mOutFrameTime are kept across flush; only send/receive progress is reset
        // so sendPacket() accepts data again.
        mEOSSet = false;
        mDecoderDone = false;
        mSendCount = 0;
        mRecvCount = 0;
        mLastOutTime = -1;
        mFramePos = -1;
    }

    public int getHeight() {
        return mOutHeight;
    }

    public int getWidth() {
        return mOutWidth;
    }

    // returns 0 : success or already opened; <0 : error occurred
    public int open(OpenParam m, GLContext shared) {
        if (mReady) {
            return 0;
        }

        int width = 0;
        int height = 0;
        int rotation = 0;
        String mime = null;

        // A supplied MediaFormat takes precedence; its missing width, height or rotation keys
        // count as 0 and the codec, codecData, width, height and rotation fields of OpenParam are
        // ignored.
        if (null != m.format) {
            mInputFormat = m.format;
            mime = mInputFormat.getString(MediaFormat.KEY_MIME);

            if (mInputFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                rotation = mInputFormat.getInteger(MediaFormat.KEY_ROTATION);
            } else {
                rotation = 0;
            }

            if (mInputFormat.containsKey(MediaFormat.KEY_WIDTH)) {
                width = mInputFormat.getInteger(MediaFormat.KEY_WIDTH);
            } else {
                width = 0;
            }

            if (mInputFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                height = mInputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            } else {
                height = 0;
            }
        } else {
            mime = CodecUtil.getMIME(m.codec);
            width = m.width;
            height = m.height;
            rotation = m.rotation;

            mInputFormat = MediaFormat.createVideoFormat(mime, width, height);
            int error = setupFormat(mInputFormat, m);
            if (error < 0) {
                Log.e("pulse.VideoDecoder", "open() failure! bad codec header, return " + error);
                return error;
            }
        }

        try {
            mDecoder = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("pulse.VideoDecoder", "open() failure!, return -1");
            return -1;
        }

        // The decoder renders into this surface, which is created against the shared GL context so
        // its image can be drawn into the caller's texture.
        mOutSurface = new OutputSurface();
        mOutSurface.create(shared);

        try {
            mDecoder.configure(mInputFormat, mOutSurface.getSurface(), null, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("pulse.VideoDecoder", "open() failure!, return -4");
            // Each failure after the surface exists releases both the codec and the surface before
            // returning.
            mDecoder.release();
            mOutSurface.release();
            return -4;
        }

        mConfiguredFormat = mDecoder.getOutputFormat();

        try {
            mDecoder.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("pulse.VideoDecoder", "open() failure!, return -5");
            mDecoder.release();
            mOutSurface.release();
            return -5;
        }

        // For example 1920x1080 with rotation 90 gives an input size of 1080x1920.
        if (0 != (rotation % 180)) {
            mInWidth = height;
            mInHeight = width;
        } else {
            mInWidth = width;
            mInHeight = height;
        }

        if (m.outWidth > 0 && m.outHeight > 0) {
            mOutWidth = m.outWidth;
            mOutHeight = m.outHeight;
        } else {
            mOutWidth = mInWidth;
            mOutHeight = mInHeight;
        }

        mStretch = m.stretch;
        if (m.outFramerate > 0) {
            // 1000 / outFramerate is integer division before dividing by stretch, e.g. 30 fps
            // gives 33 ms, and with stretch 2.0 gives 16 ms.
            mOutFrameTime = (long) ((1000 / m.outFramerate) / mStretch);
        }
        mReady = true;

        Log.i("pulse.VideoDecoder", "width : " + mOutWidth);
        Log.i("pulse.VideoDecoder", "height : " + mOutHeight);
        Log.e("pulse.VideoDecoder", "STAT " +
                "outFramerate : " + m.outFramerate +
                ", ft: " + mOutFrameTime +
                ", stretch: " + mStretch);

        Log.i("pulse.VideoDecoder", "init() success");
        GLUtil.checkEglError("open out...");
        return 0;
    }

    // returns: pts of MILLI seconds
    public long receiveFrame(int texture) {

        if (!mReady) {
            return -1;
        }

        if (mDecoderDone) {
            Log.w("pulse.VideoDecoder", "receiveFrame() : decode done!");
            return -88;
        }

        // Normally polls without waiting; after EOS was queued a timeout of -1 blocks until output
        // arrives.
        long timeout = 0;    // 这个函数在解码流阻塞时可能会卡死，目前仅限于流的最后造成（如果造成）
        int bufidx = -128;
        if (mEOSSet) {
            Log.w("pulse.VideoDecoder", "receiveFrame(), draining :" + mEOSSet);
            timeout = -1;
        }
        try {
            bufidx = mDecoder.dequeueOutputBuffer(mBufferInfo, timeout);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("pulse.VideoDecoder", "ZZZR dequeueOutputBuffer() failure! : ");
            bufidx = -111;
        }

        if (bufidx >= 0) {

            // Empty output buffers are never rendered.
            boolean doRender = (mBufferInfo.size != 0);
            long t = mBufferInfo.presentationTimeUs / 1000;

            long cfn = -1;

            try {
                if (mMinRecvTS >= 0) {
                    if (t + 20 < mMinRecvTS) { // consider pts is inaccurate
                        doRender = false;
                    }
                }

                if (mOutFrameTime > 0) { // SEEK
                    // Frame slot index, e.g. with 33 ms per frame both pts 1000 and pts 1010 fall
                    // in slot 30, so the second is dropped.
                    cfn = (long) (mBufferInfo.presentationTimeUs / 1000.0 / mOutFrameTime);
                    // Slot comparison only applies once a frame has been rendered since open() or
                    // flush(), since mLastOutTime starts at -1.
                    if (mOutFrameTime > 0 && mLastOutTime >= 0) {
                        if (cfn == mFramePos) { // framePos
                            doRender = false;
                        }

                    }
                }

                // Releasing with doRender true sends the image to the output surface;
                // awaitNewImage() below waits for it before drawing.
                mDecoder.releaseOutputBuffer(bufidx, doRender);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("pulse.VideoDecoder", "ZZZR releaseOutputBuffer() failure! : ");
            }

            if (doRender) {
                mOutSurface.awaitNewImage();
                int error = mOutSurface.drawImageTo(texture, mOutWidth, mOutHeight);
                if (error != 0) {
                    Log.e("pulse.VideoDecoder", "render new image : glerror :" + error);
                }
                mRecvCount++;
                mLastOutTime = t;
                mFramePos = cfn;
            }

            if (0 != (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                Log.d("pulse.VideoDecoder", "video decoder: EOS");
                mDecoderDone = true;
                Log.e("pulse.VideoDecoder", "dequeOutputBuffer: BUFFER_FLAG_END_OF_STREAM");
            }

            // Dropped frames, including a final EOS buffer that was not rendered, report -66
            // rather than a pts.
            if (!doRender) {
                return -66;
            }
            return t;

        } else if (bufidx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { // MediaCodec.INFO_OUTPUT_FORMAT_CHANGED = -2
            mOutFormat = mDecoder.getOutputFormat();
            Log.i("pulse.VideoDecoder", "dequeOutputBuffer: INFO_OUTPUT_FORMAT_CHANGED");

        } else if (bufidx == -111) { // dequeueOutputBuffer() threw: draw a blank frame
            // Synthetic pts spaced one second apart by receive count, e.g. the third received
            // frame gets 2000.
            long t = mRecvCount * 1000;
            mRecvCount++;
            mLastOutTime = t;

            mOutSurface.drawBlankImageTo(texture, mOutWidth, mOutHeight);

            Log.e("pulse.VideoDecoder", "dequeOutputBuffer: bad es,  pts : " + t);
            return t;
        } else if (bufidx != MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.e("pulse.VideoDecoder", "dequeOutputBuffer: other : " + bufidx);
        }

        return -66;
    }

    // EOS: data is null or data.length is 0;
    // returns the input buffer index on success; -1, -66, -88, 111 or 112 on failure
    public int sendPacket(byte[] data, long pts) { // pts unit: ms

        if (!mReady) {
            return -1;
        }

        if (mEOSSet || mDecoderDone) {
            Log.e("pulse.VideoDecoder", "sendPacket() error: illegal state");
            return -88;
        }

        if (data != null && data.length > 0 && pts < 0) {
            Log.e("pulse.VideoDecoder", "sendPacket() error: invalid argument, pts: " + pts);
            return -88;
        }

        // Data packets wait at most 10 microseconds per attempt; the EOS packet blocks until an
        // input buffer is free.
        long timeout = 10;
        if (data == null || data.length == 0) {
            Log.w("pulse.VideoDecoder", "sendPacket() send EOS");
            timeout = -1;
        }

        int inputIndex = 0;
        int failCount = 4;
        // Up to four attempts; if none yields a buffer, -66 lets the caller try again later,
        // usually after draining output.
        do {
            try {
                inputIndex = mDecoder.dequeueInputBuffer(timeout);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("pulse.VideoDecoder", "mDecoder.dequeueInputBuffer() failure!");
                return 111;
            }

            failCount--;
        } while (inputIndex < 0 && failCount > 0);

        if (inputIndex < 0 && failCount <= 0) {
            return -66;
        }

        ByteBuffer inputBuffer = null;
        try {
            inputBuffer = mDecoder.getInputBuffer(inputIndex);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("pulse.VideoDecoder", "mDecoder.getInputBuffer() failure!");
            return 112;
        }

        if (data != null && data.length > 0) {
            inputBuffer.put(data);
            // Milliseconds are converted to the microseconds MediaCodec expects.
            mDecoder.queueInputBuffer(inputIndex, 0, data.length, pts * 1000, 0);
        } else {
            Log.e("pulse.VideoDecoder", "sendPacket: sent EOS ");
            mDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // After this, further sendPacket() calls return -88 until flush().
            mEOSSet = true;
        }

        mSendCount++;

        return inputIndex;
    }

    // frames whose pts is more than 20ms below this timestamp are not rendered
    public void setMinReceiveTimestamp(long minRecvTS) {
        // Compared with output pts in milliseconds; pass -1 to disable. flush() does not clear it.
        mMinRecvTS = minRecvTS;
    }

    /**
     * Open settings: format, when set, overrides codec, codecData, width, height and rotation;
     * outWidth and outHeight apply only when both are positive; outFramerate 0 disables slot-based
     * dropping and stretch divides the per-frame interval.
     */
    public static class OpenParam {
        public MediaFormat format = null;
        public int codec = 0;
        public byte[] codecData = null;    // codec header: SPS PPS ...
        public int width = 0;
        public int height = 0;
        public int rotation = 0;
        public double stretch = 1.0d;
        public int outWidth = 0;
        public int outHeight = 0;
        public int outFramerate = 0;
    }
}
