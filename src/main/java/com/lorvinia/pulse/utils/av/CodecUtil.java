package com.lorvinia.pulse.utils.av;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Codec ids of the native side (VideoDecoder.OpenParam.codec) and codec headers for MediaCodec.
 */
public class CodecUtil {
    public static final int CODEC_H264 = 27;
    public static final int CODEC_HEVC = 173;

    /** Returns the MIME type of a codec id, or null for one that is not supported. */
    public static String getMIME(int codec) {
        switch (codec) {
            case CODEC_H264:
                return MediaFormat.MIMETYPE_VIDEO_AVC;
            case CODEC_HEVC:
                return MediaFormat.MIMETYPE_VIDEO_HEVC;
            default:
                return null;
        }
    }

    /**
     * Puts an Annex B codec header into the format's csd buffers: for H.264 its SPS into csd-0 and
     * its PPS into csd-1, for other codecs the whole header into csd-0. Returns 0, or -1 when an
     * H.264 header lacks its SPS or PPS. A null or empty header sets nothing.
     */
    public static int setupFormatCSD(MediaFormat format, byte[] header) {
        if (header == null || header.length == 0) {
            return 0;
        }
        if (!MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME))) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(header));
            return 0;
        }

        int sps = -1, pps = -1, spsEnd = header.length, ppsEnd = header.length;
        for (int i = 0; i + 3 < header.length; i++) {
            if (header[i] != 0 || header[i + 1] != 0 || header[i + 2] != 1) {
                continue;
            }
            // a unit's start code begins at i, or at i - 1 when it has four bytes
            int start = (i > 0 && header[i - 1] == 0) ? i - 1 : i;
            if (sps >= 0 && spsEnd == header.length && start > sps) spsEnd = start;
            if (pps >= 0 && ppsEnd == header.length && start > pps) ppsEnd = start;
            int type = header[i + 3] & 0x1f;
            if (type == 7 && sps < 0) sps = start;
            if (type == 8 && pps < 0) pps = start;
        }
        if (sps < 0 || pps < 0) {
            return -1;
        }
        format.setByteBuffer("csd-0", ByteBuffer.wrap(header, sps, spsEnd - sps).slice());
        format.setByteBuffer("csd-1", ByteBuffer.wrap(header, pps, ppsEnd - pps).slice());
        return 0;
    }
}
