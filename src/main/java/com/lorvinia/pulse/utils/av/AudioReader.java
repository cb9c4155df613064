/*
 * Decodes the audio track of a media file into 16-bit PCM byte arrays by feeding packets from an
 * AVDemuxer into a MediaCodec decoder and draining its output. open() must succeed before
 * readNextFrame() or seekTo() do anything, and it already decodes one frame to learn the
 * per-channel sample count, caching it so the next readNextFrame() returns it first. The flags
 * mReadEOS and mDecoderDone track whether end-of-stream has been queued and emitted; seekTo()
 * clears both and flushes the decoder so decoding can resume. close() releases the decoder and
 * demuxer only while the reader is open.
 */
package com.lorvinia.pulse.utils.av;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class AudioReader {
    /**
     * Result of one output dequeue: pcm and pts are filled only when bufferIdx is a real buffer
     * index (>= 0); otherwise bufferIdx holds the MediaCodec info code.
     */
    public class DequeOutRes {
        public byte pcm[] = null;
        public long pts = -1;
        public int bufferIdx = -1;
    }

    private MediaCodec mDecoder = null;
    private MediaFormat mFormat = null;
    private AVDemuxer mDemuxer = null;
    private MediaFormat mConfiguredFormat = null;

    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private MediaFormat mOutFormat = null;

    private int mTrackIdx = -1;
    /**
     * Frame decoded during open(), handed out by the first readNextFrame() call and dropped by
     * seekTo().
     */
    private byte[] mFirstFrameData = null;

    private int mFrameSize = 0;
    private int mSampleRate = 0;
    private int mChannels = 0;
    private long mDuration = 0;

    private boolean mDecoderDone = false;
    private boolean mReadEOS = false;
    private boolean mReady = false;

    // returns: pts of MILLI seconds
    private DequeOutRes dequeOutputBuffer() {

        DequeOutRes r = new DequeOutRes();
        // Waits up to 10000 microseconds (10 ms) for output.
        r.bufferIdx = mDecoder.dequeueOutputBuffer(mBufferInfo, 10000);
        if (r.bufferIdx >= 0) {

            ByteBuffer buf = mDecoder.getOutputBuffer(r.bufferIdx);
            // Microseconds to milliseconds, e.g. 1500000 us gives 1500.
            r.pts = mBufferInfo.presentationTimeUs / 1000;
            Log.d("AudioReader", "dequeOutputBuffer:  got : " + r.pts);

            // The bytes are copied out before releaseOutputBuffer(), because the buffer goes back
            // to the codec after release.
            r.pcm = new byte[mBufferInfo.size];
            buf.get(r.pcm);
            buf.clear();

            mDecoder.releaseOutputBuffer(r.bufferIdx, false);
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                mDecoderDone = true;
                Log.i("AudioReader", "dequeOutputBuffer: BUFFER_FLAG_END_OF_STREAM");
            }
        } else if (r.bufferIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            mOutFormat = mDecoder.getOutputFormat();
            Log.e("AudioReader", "dequeOutputBuffer: INFO_OUTPUT_FORMAT_CHANGED");
        } else if (r.bufferIdx != MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.e("AudioReader", "dequeOutputBuffer:  other : " + r.bufferIdx);
        }

        return r;
    }

    public void close() {
        if (!mReady) {
            return;
        }

        mDecoder.stop();
        mDecoder.release();
        mDemuxer.close();
        mReady = false;
    }

    public int getChannels() {
        return mChannels;
    }

    public long getDuration() {
        return mDuration;
    }

    public int getFrameSize() {
        return mFrameSize;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int open(String fn) {

        if (mReady) {
            return -1;
        }

        mDemuxer = new AVDemuxer();

        if (!mDemuxer.openForAudio(fn)) {
            return -1;
        }

        mFormat = mDemuxer.getFormat();
        mDuration = mDemuxer.getDuration();
        // A file whose reported duration is zero or negative is rejected with -2.
        if (mDuration <= 0) {
            mDemuxer.close();
            return -2;
        }

        if (mFormat.containsKey(MediaFormat.KEY_ENCODER_DELAY)) {
            int d = mFormat.getInteger(MediaFormat.KEY_ENCODER_DELAY);
            // Encoder delays above 50 are cleared to 0 before the format is given to the decoder;
            // delays of 50 or less are kept.
            if (d > 50) {
                mFormat.setInteger(MediaFormat.KEY_ENCODER_DELAY, 0);
            }
        }

        try {
            mDecoder = MediaCodec.createDecoderByType(mFormat.getString(MediaFormat.KEY_MIME));
            mDecoder.configure(mFormat, null, null, 0);
        } catch (Exception e) {
            e.printStackTrace();
            if (mDecoder != null) {
                mDecoder.release();
            }
            mDemuxer.close();
            return -3;
        }

        // Sample rate and channel count are taken from the decoder's output format right after
        // configure(), not from the demuxer's format.
        mConfiguredFormat = mDecoder.getOutputFormat();

        mSampleRate = mConfiguredFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        mChannels = mConfiguredFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        mDecoder.start();

        // Set before readNextFrame(), which returns null while the reader is not ready.
        mReady = true;

        mFirstFrameData = readNextFrame();
        if (mFirstFrameData == null) {
            mReady = false;
            mDecoder.stop();
            mDecoder.release();
            mDemuxer.close();
            return -6;
        }

        // Bytes / channels / 2 bytes per sample, e.g. 4096 bytes in stereo gives 1024 samples per
        // channel.
        mFrameSize = (mFirstFrameData.length / mChannels) / 2;

        Log.i("AudioReader", "sample rate : " + mSampleRate);
        Log.i("AudioReader", "channels : " + mChannels);
        Log.i("AudioReader", "frame size : " + mFrameSize);
        Log.i("AudioReader", "open() success");

        return 0;
    }

    // the return value is 16bit little edian, frame size is mChannels * mFrameSize * 2
    public byte[] readNextFrame() {
        if (!mReady) {
            return null;
        }

        if (mFirstFrameData != null) {
            Log.w("AudioReader", "readNextFrame() return cached ...");
            byte[] pcm = mFirstFrameData;
            mFirstFrameData = null;
            return pcm;
        }

        if (mDecoderDone) {
            Log.w("AudioReader", "readNextFrame() END ...");
            return null;
        }

        // dequeueOutputBuffer()
        DequeOutRes r = dequeOutputBuffer();
        // Output already waiting in the decoder is returned without feeding any new input.
        if (r.bufferIdx >= 0 && r.pcm != null && r.pcm.length > 0) {
            return r.pcm;
        }

        // loop, until the decoder is done :
        //  if : dequeInputBuffer(), until EOS has been sent
        //  while : dequeOutputBuffer()
        while (!mDecoderDone) {
            // SEND

            int bufferIdx = mReadEOS ? -1 : mDecoder.dequeueInputBuffer(10000);
            if (bufferIdx >= 0) {
                ByteBuffer buf = mDecoder.getInputBuffer(bufferIdx);

                AVDemuxer.Packet p = mDemuxer.readNextPacket();
                if (p != null) {
                    buf.put(p.data);
                    Log.d("AudioReader", "readNextFrame: sent : " + p.pts);
                    // Packet pts is handed to queueInputBuffer unchanged.
                    mDecoder.queueInputBuffer(bufferIdx, 0, p.size, p.pts, 0);
                } else {
                    Log.i("AudioReader", "readNextFrame: sent EOS ");
                    mDecoder.queueInputBuffer(bufferIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    mReadEOS = true;
                }
            }

            // RECEIVE: once EOS has been sent, keep draining the decoder
            do {
                // dequeueOutputBuffer()
                DequeOutRes r1 = dequeOutputBuffer();
                if (r1.bufferIdx >= 0 && r1.pcm != null && r1.pcm.length > 0) {
                    return r1.pcm;
                }

                // the decoder may signal EOS with an empty buffer
                if (mDecoderDone) {
                    return null;
                }

                Log.w("AudioReader", "dequeOutputBuffer():1 continue ...");
            }
            while (mReadEOS);
        }

        assert (false);
        return null;
    }

    // returns : the position reported by the demuxer; <0 : error occurs
    public long seekTo(long t) {

        if (!mReady) {
            return -1;
        }

        mFirstFrameData = null;

        // The millisecond position is multiplied by 1000 before reaching the demuxer, e.g. 2500
        // becomes 2500000.
        long pos = mDemuxer.seekTo(t * 1000);

        if (pos < 0) {
            Log.e("AudioReader", "omDemuxer.seekTo(" + (t * 1000) + ") return : " + pos);
            Log.e("AudioReader", "duration = " + mDemuxer.getDuration());
        }

        // Decoder state is reset and flushed even when the demuxer seek reported a negative
        // position.
        mDecoderDone = false;
        mReadEOS = false;
        mDecoder.flush();

        return pos;
    }
}
