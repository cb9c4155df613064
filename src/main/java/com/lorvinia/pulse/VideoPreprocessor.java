/*
 * Re-encodes the first video track of a media file into an MP4 file on a worker thread, optionally
 * trimmed to a start time and duration and resampled to a fixed output frame rate. open() sets up
 * the extractor, muxer and both codecs, starts the worker and blocks until the worker has built
 * the GL context on the encoder's input surface, and start() then releases the worker into its
 * loop. Each pass of the loop feeds compressed samples to the decoder, draws each kept decoded
 * frame through GL onto the encoder surface with a chosen timestamp, and writes encoder output to
 * the muxer. mState orders the calls: start() only after open(), cancel() only after start(), and
 * close() after either. The worker releases every codec, muxer and GL resource itself, and close()
 * waits for that.
 */
package com.lorvinia.pulse;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.lorvinia.pulse.utils.gl.GLContext;
import com.lorvinia.pulse.utils.gl.OutputSurface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoPreprocessor implements Runnable {

    /**
     * Read once by open(), which turns start and duration into microseconds; a duration of zero or
     * less means no end limit, and an outFramerate of zero or less keeps the decoded timestamps
     * instead of resampling.
     */
    public static class Config {
        public String   inputPath;
        public String   outputPath;
        public long     start       = 0L;           // ms
        public long     duration    = -1L;          // ms
        // 0: Intra key frame only.
        public int      keyint      = 1;
        public int      outFramerate = 30;
    }
    /**
     * Event kinds passed to the Listener; OPEN, START, CANCEL and CLOSE are sent on the calling
     * thread with position 0, and WRITTING on the worker thread with the written sample's time in
     * ms.
     */
    public enum Action {
        OPEN,
        CLOSE,
        START,
        CANCEL,
        WRITTING,
    }

    private MediaExtractor  mExtractor      = null;
    private MediaMuxer      mMuxer          = null;

    /**
     * Set in open() to the first track whose MIME type starts with video/; no other track is
     * selected or copied.
     */
    private int             videoInTrackIndex = -1;
    private MediaFormat     videoInFMT        = null;
    private int             mInWidth        = 0;
    private int             mInHeight       = 0;
    private int             mInRotate       = 0;
    private int             mInFPS          = 0;

    /**
     * Encoder frame size: the input size, with the sides swapped for a rotation of 90 or 270
     * degrees.
     */
    private int             mWidth          = 0;
    private int             mHeight         = 0;

    /**
     * Trim bounds in microseconds; mDuration stays -1 when no limit is set.
     */
    private long            mStart          = 0;
    private long            mDuration       = -1;

    private long            mStartOffset    = -1;
    private long            mLastOutTime    = -1;
    /**
     * Milliseconds per output frame, or 0 when no output rate is set.
     */
    private double          mOutFrameTime   = 0;

    /**
     * Output frame slot drawn last; another decoded frame falling into the same slot is dropped.
     */
    private long            mCurFramePos    = -1;

    /**
     * Per-stage end flags for extractor input, decoder output and encoder output; a stage is no
     * longer serviced once its flag is set.
     */
    private boolean         mReadEOS        = false;
    private boolean         mDecEOS         = false;
    private boolean         mEncEOS         = false;
    private boolean         mRunning        = true;
    private MediaFormat     videoFMT        = null;
    private int             mVideoTrackIndex = -1;

    private MediaCodec      mDecoder        = null;
    private MediaCodec      mEncoder        = null;

    private OutputSurface   mOutSurface     = null;
    private GLContext       mGLCtx          = new GLContext();

    private Surface         mEncoderSurface = null;

    private long            mFrames         = 0L;

    /**
     * Set by cancel() or close() and read under the instance lock in run(), where it makes the
     * worker send end of stream instead of the next sample.
     */
    private boolean         mAbort          = false;
    /**
     * Hand-offs between callers and the worker: mINITObj with mInited ends open()'s wait for GL
     * setup, mSTARTObj with mStarted releases the worker, and mENDObj with mEncEnd ends close()'s
     * wait for teardown.
     */
    private Object          mINITObj        = new Object();
    private Thread          mThread;
    private Object          mSTARTObj       = new Object();
    private Object          mENDObj         = new Object();
    private boolean         mEncEnd         = false;
    private boolean         mInited         = false;
    private boolean         mStarted        = false;
    public interface Listener {
        void onEvent(Action action, long position);
    };
    /**
     * 0 before open(), 1 after a successful open(), 2 after start(), -1 after close(); a failed
     * open() leaves it at 0.
     */
    private int             mState          = 0;
    private Listener        mListener       = null;

    /**
     * Needs mWidth and mHeight set first, since the bitrate scales with pixel count: 1280x720 in
     * CQ mode gets 921600 x 6 = 5,529,600 bit/s, or x 32 = 29,491,200 with keyint 0. Any keyint
     * other than 0 gives a one-second key frame interval.
     */
    private void setupEncFormat(MediaFormat format, Config cfg, MediaCodec codec) {
        boolean iframe0 = (cfg.keyint == 0);
        MediaCodecInfo info = codec.getCodecInfo();
        MediaCodecInfo.EncoderCapabilities encCaps = info.getCapabilitiesForType(format.getString(MediaFormat.KEY_MIME)).getEncoderCapabilities();
        int bitrate = 0;
        // The division is done in integers before the store, so an outFramerate of 30 gives 33 ms,
        // not 33.3.
        if (cfg.outFramerate > 0)
            mOutFrameTime = 1000 / cfg.outFramerate;
        if (encCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
            Log.i("VideoPreprocessor", "VideoEncoder::BITRATE_MODE_CQ...");
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
            bitrate = mWidth * mHeight * 6;
            if (iframe0)
                bitrate = mWidth * mHeight * 32;
        } else if (encCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
            Log.i("VideoPreprocessor", "VideoEncoder::BITRATE_MODE_CBR...");
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            bitrate = mWidth * mHeight * 8;
            if (iframe0)
                bitrate = mWidth * mHeight * 32;
        } else {
            Log.i("VideoPreprocessor", "VideoEncoder::BITRATE_MODE_Default...");
            bitrate = mWidth * mHeight * 10;
            if (iframe0)
                bitrate = mWidth * mHeight * 90;
        }

        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // Falls back to the input frame rate, which is 0 when the track format has none.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, cfg.outFramerate > 0 ? cfg.outFramerate : mInFPS);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframe0 ? 0 : 1);
        // The surface color format makes the encoder take frames from the input surface created in
        // open() rather than from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    }
    // releases what open() has made when it fails
    private boolean openFailed() {
        // The extractor and muxer exist on every path that gets here, as open() creates them
        // before any call to this method, while either codec may not exist yet.
        if (mDecoder != null)
            mDecoder.release();
        if (mEncoder != null)
            mEncoder.release();
        mExtractor.release();
        mMuxer.release();
        return false;
    }
    // 取消，清理未处理资源
    public boolean cancel() {
        // Only flags the abort and returns; the worker ends the stream at its next free decoder
        // input buffer and frees everything itself, so close() is still needed to wait for that.
        Log.e("VideoPreprocessor", "cancel()");
        if (mState != 2) {
            Log.e("VideoPreprocessor", "cancel(): start() not called");
            return false;
        }
        synchronized (this) {
            mAbort = true;
        }
        if (mListener != null)
            mListener.onEvent(Action.CANCEL, 0);
        return true;
    }
    // 停止
    public void close(boolean wait) {
        // Blocks the caller until run() has finished its teardown; afterwards mState is -1, so
        // start(), cancel() and close() refuse further calls.
        Log.e("VideoPreprocessor", "close(wait:" + wait + ")");
        if (mState != 1 && mState != 2) {
            Log.e("VideoPreprocessor", "close(): not allowed!");
            return;
        }
        // With wait set, the transcode runs to its end before close() returns. Without it, or
        // when it was never started, the transcode is aborted first.
        if (!wait || mState == 1) {
            synchronized (this) {
                mAbort = true;
            }
        }
        // An opened worker that was never started is woken, so it takes the abort path and
        // releases everything too.
        if (mState == 1) {
            synchronized (mSTARTObj) {
                mStarted = true;
                mSTARTObj.notifyAll();
            }
        }
        // 等待转码线程退出
        synchronized (mENDObj) {
            try {
                // The loop guards against spurious wakeups; an interrupt ends the wait early, and
                // close() then finishes even though the worker may still be running.
                while (!mEncEnd) {
                    mENDObj.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mListener != null)
            mListener.onEvent(Action.CLOSE, 0);
        mState = -1;
    }
    // 打开输入，配置编解码器
    public boolean open(Config cfg) {
        // On any failure, whether the output cannot be created, the input cannot be read, no video
        // track exists or codec setup throws, it returns false after releasing what it created. On
        // success the worker is already running and waiting for start().
        Log.e("VideoPreprocessor", "open()");
        try {
            mMuxer = new MediaMuxer(cfg.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(cfg.inputPath);
        } catch (IOException e) {
            e.printStackTrace();
            return openFailed();
        }
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            MediaFormat fmt = mExtractor.getTrackFormat(i);
            String mime = fmt.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                mExtractor.selectTrack(i);
                videoInTrackIndex = i;
                videoInFMT = fmt;
                break;
            }
        }
        if (cfg.start > 0) {
            // Seeking to the previous sync frame makes decoding begin at a key frame, so frames
            // before the start time are decoded too; they are dropped later only when an output
            // rate is set.
            mExtractor.seekTo(cfg.start * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            mStart = cfg.start * 1000;
        }
        if (cfg.duration > 0)
            mDuration = cfg.duration * 1000;
        if (videoInTrackIndex < 0) {
            Log.e("VideoPreprocessor", "open: video track not found!");
            return openFailed();
        }
        mInWidth = videoInFMT.getInteger(MediaFormat.KEY_WIDTH);
        mInHeight = videoInFMT.getInteger(MediaFormat.KEY_HEIGHT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            mInRotate = videoInFMT.getInteger(MediaFormat.KEY_ROTATION, 0);
        else
            mInRotate = videoInFMT.containsKey(MediaFormat.KEY_ROTATION) ? videoInFMT.getInteger(MediaFormat.KEY_ROTATION) : 0;
        // Not every input format carries a frame rate; without one only outFramerate can set it.
        mInFPS = videoInFMT.containsKey(MediaFormat.KEY_FRAME_RATE) ? videoInFMT.getInteger(MediaFormat.KEY_FRAME_RATE) : 0;
        // A 1920x1080 track with rotation 90 is encoded as 1080x1920.
        if ((mInRotate % 180) == 90) {
            mWidth = mInHeight;
            mHeight = mInWidth;
        } else {
            mWidth = mInWidth;
            mHeight = mInHeight;
        }
        String mime = videoInFMT.getString(MediaFormat.KEY_MIME);
        try {
            mDecoder = MediaCodec.createDecoderByType(mime);
            videoFMT = MediaFormat.createVideoFormat(mime, mWidth, mHeight);
            // The encoder is created for the input's MIME type, so the output keeps the input
            // codec.
            mEncoder = MediaCodec.createEncoderByType(mime);
            setupEncFormat(videoFMT, cfg, mEncoder);
            mEncoder.configure(videoFMT, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to exist before the worker starts, since run() builds its GL
            // context on it.
            mEncoderSurface = mEncoder.createInputSurface();
        } catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
            return openFailed();
        }
        mThread = new Thread(this);
        mThread.start();
        try {
            synchronized (mINITObj) {
                while (!mInited) {
                    mINITObj.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The decoder can only be configured at this point, because its output surface belongs to
        // the OutputSurface the worker created before setting mInited.
        mDecoder.configure(videoInFMT, mOutSurface.getSurface(), null, 0);

        if (mListener != null)
            mListener.onEvent(Action.OPEN, 0);
        mState = 1;
        return true;
    }

    /**
     * Worker body: builds the GL objects, waits for start(), loops through three stages per pass
     * until the encoder reports end of stream, then stops and releases everything before waking
     * close().
     */
    @Override
    public void run() {
        Log.e("VideoPreprocessor", "Handler 1111111");
        mGLCtx.createForEncoder(null, mEncoderSurface);
        mGLCtx.makeCurrent();
        mOutSurface = new OutputSurface();
        Log.e("VideoPreprocessor", "Handler 2222222");
        mOutSurface.create(mGLCtx);
        synchronized (mINITObj) {
            mInited = true;
            mINITObj.notifyAll();
        }
        try {
            synchronized (mSTARTObj) {
                while (!mStarted) {
                    mSTARTObj.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mEncoder.start();
        mDecoder.start();
        while (mRunning) {
            if (!mReadEOS) {
                // Waits up to 10 ms for a free input buffer; if none comes, the pass moves on to
                // draining.
                int inputIndex = mDecoder.dequeueInputBuffer(10000);
                if (inputIndex >= 0) {
                    synchronized (this) {
                        if (mAbort) {
                            Log.e("VideoPreprocessor", "mAbort: cancelled");
                            mDecoder.queueInputBuffer(inputIndex, 0, 0, 0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            mReadEOS = true;
                        } else {
                            // fill the input buffer with sample data
                            ByteBuffer inputBuffer = mDecoder.getInputBuffer(inputIndex);
                            inputBuffer.clear();
                            int chunkSize = mExtractor.readSampleData(inputBuffer, 0);
                            // The time is read before advance() so that it belongs to the sample
                            // just copied.
                            long pts = mExtractor.getSampleTime();
                            mExtractor.advance();
                            if (chunkSize >= 0) {
                                // With start 2000 ms and duration 5000 ms, samples up to 7,000,000
                                // µs are passed on, and the first later one is replaced by end of
                                // stream.
                                if (mDuration <= 0 || pts <= (mStart + mDuration)) {
                                    mDecoder.queueInputBuffer(inputIndex, 0, chunkSize, pts, 0);
                                } else {
                                    mDecoder.queueInputBuffer(inputIndex, 0, 0, 0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    Log.e("VideoPreprocessor", "onInputBufferAvailable: out of range [" + pts + " > " + mStart + "+" + mDuration);
                                    mReadEOS = true;
                                }
                            } else {
                                mDecoder.queueInputBuffer(inputIndex, 0, 0, 0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                Log.e("VideoPreprocessor", "onInputBufferAvailable: EOS");
                                mReadEOS = true;
                            }
                        }
                    }
                }
            }
            if (!mDecEOS) {
                // Once input is finished, the decoder is waited on without limit, since its
                // remaining output is the only work left.
                long timeout = mReadEOS ? -1 : 10000; // 10 ms
                MediaCodec.BufferInfo outinfo = new MediaCodec.BufferInfo();
                int outputIndex = mDecoder.dequeueOutputBuffer(outinfo, timeout);
                if (outputIndex >= 0) {
                    mDecoder.getOutputFormat(outputIndex);
                    long outpts = outinfo.presentationTimeUs / 1000;
                    long pos = -1;
                    // An empty buffer, such as a bare end-of-stream one, is never drawn.
                    boolean render = outinfo.size != 0;
                    if (mOutFrameTime > 0) {
                        // index of the output frame slot this decoded frame falls into
                        pos = (long)Math.floor(((double)(outinfo.presentationTimeUs - mStart) / 1000) / mOutFrameTime);
                        // With 33 ms slots and mStart 0, a frame at 100,000 µs gives floor(100 /
                        // 33) = 3; it is dropped if slot 3 was already drawn, and frames before
                        // mStart give a negative slot and are dropped too.
                        if (pos < 0 || mCurFramePos == pos)
                            render = false;
                    }
                    // Releasing with render true hands the frame to the decoder's output surface;
                    // only such frames are then waited for and drawn.
                    mDecoder.releaseOutputBuffer(outputIndex, render);
                    if (render) {
                        // OpenGL 纹理 -> 输出surface(encoder inputSurface)
                        mOutSurface.awaitNewImage();
                        mOutSurface.drawImageToSurface(mWidth, mHeight);
                        // Nanosecond output times: with slots, pos x ms x 1,000,000, so slot 3 at
                        // 33 ms gives 99,000,000 and output starts near zero; without slots, the
                        // decoder's microsecond time x 1000, which keeps the source times.
                        long outTime = mOutFrameTime > 0
                                ? (long)(pos * mOutFrameTime * 1000000) : outinfo.presentationTimeUs * 1000;
                        mGLCtx.setPresentationTime(outTime);
                        mGLCtx.swapBuffers();
                        Log.e("VideoPreprocessor", "output surface::[ " + mFrames + " ] in : " + outinfo.presentationTimeUs / 1000
                                + " -> out: " + (outTime / 1000000));
                        ++mFrames;
                        mLastOutTime = outpts;
                        mCurFramePos = pos;
                    }
                    // All decoded frames have been rendered, signal end of stream to the encoder
                    if ((outinfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.e("VideoPreprocessor",	"output surface: draw image 3:[ " + mFrames + " ] :EOS ");
                        mEncoder.signalEndOfInputStream();
                        mDecEOS = true;
                    }
                }
            }
            if (!mEncEOS) {
                // Polls without waiting while the decoder is still running, then blocks once only
                // encoder output remains.
                long timeout = mDecEOS ? -1 : 0;
                MediaCodec.BufferInfo outinfo = new MediaCodec.BufferInfo();
                int outputIndex = mEncoder.dequeueOutputBuffer(outinfo, timeout);
                if (outputIndex >= 0) {
                    ByteBuffer encData = mEncoder.getOutputBuffer(outputIndex);
                    // Codec config data reaches the muxer in the track format, and an empty
                    // end-of-stream buffer holds no sample, so neither is written.
                    if (outinfo.size > 0 && (outinfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        // Encoder::MediaMuxer - bitstream to mux
                        mMuxer.writeSampleData(mVideoTrackIndex, encData, outinfo);
                        if (mListener != null)
                            mListener.onEvent(Action.WRITTING, outinfo.presentationTimeUs / 1000);
                    }
                    mEncoder.releaseOutputBuffer(outputIndex, false);
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer starts only when the encoder reports its output format, which
                    // supplies the track; writeSampleData needs this track index.
                    mVideoTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                    mMuxer.start();
                }
                // All frames have been encoded, stop the loop
                if ((outinfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // outinfo keeps flags 0 when no buffer was dequeued, so only a real
                    // end-of-stream buffer gets here; this break is the only way the loop ends.
                    mEncEOS = true;
                    Log.e("VideoPreprocessor", "Encoder : BUFFER_FLAG_END_OF_STREAM");
                    break;
                }
            }
        }
        // The GL context is destroyed last, after the OutputSurface that was created on it.
        mMuxer.stop();

        // Encoder::EncThread::Action::Stop
        mEncoder.stop();
        mDecoder.stop();
        mEncoderSurface.release();
        mEncoder.release();
        mDecoder.release();
        mMuxer.release();
        mExtractor.release();
        mOutSurface.release();
        mGLCtx.destroy();
        // Encoder::ENDThread
        synchronized (mENDObj) {
            // close() is released only now, after the muxer, codecs and GL context are stopped
            // and released.
            mEncEnd = true;
            mENDObj.notifyAll();
        }
        // Encoder::EncThread::Action::Exit
    }
    // 设置回调
    public void setListener(Listener listener) {
        // Read on both threads without a lock; set it before open() to receive the OPEN event.
        mListener = listener;
    }
    // 开始
    public boolean start() {
        // Valid only after a successful open() and before start() has run; it wakes the worker,
        // which then starts both codecs.
        Log.e("VideoPreprocessor", "start()");
        if (mState != 1) {
            Log.e("VideoPreprocessor", "start(): open() not called");
            return false;
        }
        synchronized (mSTARTObj) {
            mStarted = true;
            mSTARTObj.notifyAll();
        }
        mState  = 2;
        if (mListener != null)
            mListener.onEvent(Action.START, 0);
        return true;
    }
}
