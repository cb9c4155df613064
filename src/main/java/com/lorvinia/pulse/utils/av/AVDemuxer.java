package com.lorvinia.pulse.utils.av;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the packets of the first audio or video track of a file. Times are in microseconds.
 */
public class AVDemuxer {
    public static class Packet {
        public byte[] data;
        public int size;
        public long pts;    // us
    }

    public static class CodecParam {
        public int width;
        public int height;
        public int framerate;
    }

    private MediaExtractor mExtractor = null;
    private MediaFormat mFormat = null;

    public boolean openForAudio(String path) {
        return open(path, "audio/");
    }

    public boolean openForVideo(String path) {
        return open(path, "video/");
    }

    private boolean open(String path, String kind) {
        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(path);
        } catch (IOException e) {
            Log.e("pulse.AVDemuxer", "open(" + path + ") : " + e);
            close();
            return false;
        }
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith(kind)) {
                mExtractor.selectTrack(i);
                mFormat = format;
                return true;
            }
        }
        Log.e("pulse.AVDemuxer", "open(" + path + ") : no " + kind + " track");
        close();
        return false;
    }

    public MediaFormat getFormat() {
        return mFormat;
    }

    // us, 0 when unknown
    public long getDuration() {
        return mFormat.containsKey(MediaFormat.KEY_DURATION) ? mFormat.getLong(MediaFormat.KEY_DURATION) : 0;
    }

    public CodecParam getCodecParam() {
        CodecParam cp = new CodecParam();
        cp.width = mFormat.getInteger(MediaFormat.KEY_WIDTH, 0);
        cp.height = mFormat.getInteger(MediaFormat.KEY_HEIGHT, 0);
        cp.framerate = mFormat.getInteger(MediaFormat.KEY_FRAME_RATE, 0);
        return cp;
    }

    // returns null at the end of the track
    public Packet readNextPacket() {
        long size = mExtractor.getSampleSize();
        if (size < 0) {
            return null;
        }
        Packet p = new Packet();
        ByteBuffer buf = ByteBuffer.allocate((int) size);
        p.size = mExtractor.readSampleData(buf, 0);
        p.data = buf.array();
        p.pts = mExtractor.getSampleTime();
        mExtractor.advance();
        return p;
    }

    // moves to the sync sample at or before t (us); returns its time, <0 when there is none
    public long seekTo(long t) {
        mExtractor.seekTo(t, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        return mExtractor.getSampleTime();
    }

    public void close() {
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
    }
}
