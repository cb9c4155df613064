/*
 * Drives VideoDecoder with packets from AVDemuxer over the shared fixture, 60 frames at 30 fps
 * judging by the expected pts, and checks which frames come out. The cases are thinning to an
 * output frame rate, stretch widening that rate, dropping frames before a minimum timestamp,
 * decoding again after flush, and opening from a codec id with an SPS and PPS header. It also
 * checks how CodecUtil splits that header into csd-0 and csd-1 and maps codec ids to MIME types.
 */
package com.lorvinia.pulse.utils.av;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.lorvinia.pulse.Engine;
import com.lorvinia.pulse.Fixtures;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    // decodes the whole input, returning the pts of each frame received
    private static List<Long> decode(VideoDecoder decoder, AVDemuxer demuxer) {
        List<Long> frames = new ArrayList<>();
        long pts = 0;
        for (AVDemuxer.Packet p = demuxer.readNextPacket(); ; p = demuxer.readNextPacket()) {
            // A null packet with pts 0 marks the end of input. Other packets' pts are divided by
            // 1000, and frames come back in that unit, 33 or 34 apart at 30 fps.
            assertTrue(decoder.sendPacket(p == null ? null : p.data, p == null ? 0 : p.pts / 1000) >= 0);
            while ((pts = decoder.receiveFrame(1)) != -66 && pts != -88) frames.add(pts);
            if (p == null) break;
        }
        while ((pts = decoder.receiveFrame(1)) != -88) if (pts != -66) frames.add(pts);
        return frames;
    }

    /**
     * Makes the main GL context current on this thread before the decoder is opened on it.
     */
    private static VideoDecoder open(AVDemuxer demuxer, int outFramerate, double stretch) {
        assertTrue(demuxer.openForVideo(Fixtures.INPUT));
        VideoDecoder.OpenParam param = new VideoDecoder.OpenParam();
        param.format = demuxer.getFormat();
        param.outFramerate = outFramerate;
        param.stretch = stretch;
        VideoDecoder decoder = new VideoDecoder();
        Engine.getInstance().getMainGLContext().makeCurrent();
        assertEquals(0, decoder.open(param, Engine.getInstance().getMainGLContext()));
        return decoder;
    }

    @Test
    public void decodesEveryFrameThinnedToTheOutputFrameRate() {
        AVDemuxer demuxer = new AVDemuxer();
        VideoDecoder decoder = open(demuxer, 15, 1.0);
        List<Long> expected = new ArrayList<>();
        // At 30 fps frame k has pts k * 100 / 3 (0, 33, 66, ...); a 15 fps output keeps only even
        // k, 30 frames in all.
        for (long k = 0; k < 60; k += 2) expected.add(k * 100 / 3);  // every other 30 fps frame
        assertEquals(expected, decode(decoder, demuxer));
        // Once the end of input has been sent, the decoder refuses further packets with -88.
        assertEquals(-88, decoder.sendPacket(new byte[1], 0));
        decoder.close();
        demuxer.close();
    }

    @Test
    public void stretchShortensTheOutputFrameTime() {
        AVDemuxer demuxer = new AVDemuxer();
        // With stretch 2.0 the 66 ms slot of 15 fps halves to 33 ms, so no 30 fps frame is
        // dropped.
        assertEquals(60, decode(open(demuxer, 15, 2.0), demuxer).size()); // 33 ms slots keep all
    }

    @Test
    public void skipsFramesBeforeTheMinimumTimestampAndRestartsAfterFlush() {
        AVDemuxer demuxer = new AVDemuxer();
        // An output frame rate of 0 keeps every frame, as the later count of 60 shows.
        VideoDecoder decoder = open(demuxer, 0, 1.0);
        decoder.setMinReceiveTimestamp(1000);
        List<Long> frames = decode(decoder, demuxer);
        // Frames 30 to 59 pass the 1000 limit, and frame 30 has pts 30 * 100 / 3 = 1000.
        assertEquals(30, frames.size());
        assertEquals(1000L, (long) frames.get(0));

        // After flush, with the minimum cleared by -1 and the demuxer seeked to 0, the same
        // decoder must yield all 60 frames again.
        decoder.flush();
        decoder.setMinReceiveTimestamp(-1);
        assertEquals(-88, decoder.sendPacket(new byte[1], -1)); // a packet's pts can't be negative
        demuxer.seekTo(0);
        assertEquals(60, decode(decoder, demuxer).size());
    }

    @Test
    public void opensFromCodecIdAndAnnexBHeader() {
        AVDemuxer demuxer = new AVDemuxer();
        assertTrue(demuxer.openForVideo(Fixtures.INPUT));
        VideoDecoder.OpenParam param = new VideoDecoder.OpenParam();
        param.codec = CodecUtil.CODEC_H264;
        param.codecData = concat(SPS, PPS);
        param.width = 64;
        param.height = 48;
        // Rotation 90 swaps the reported size, so the 64 x 48 input reads back as 48 wide and 64
        // high.
        param.rotation = 90;
        VideoDecoder decoder = new VideoDecoder();
        assertEquals(0, decoder.open(param, Engine.getInstance().getMainGLContext()));
        assertEquals(48, decoder.getWidth());
        assertEquals(64, decoder.getHeight());
        assertEquals(60, decode(decoder, demuxer).size());
    }

    @Test
    public void splitsTheHeaderIntoCodecSpecificData() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        // For AVC the header splits into an SPS for csd-0 and a PPS for csd-1, and an SPS with no
        // PPS gives -1.
        assertEquals(0, CodecUtil.setupFormatCSD(format, concat(SPS, PPS)));
        assertArrayEquals(SPS, bytes(format.getByteBuffer("csd-0")));
        assertArrayEquals(PPS, bytes(format.getByteBuffer("csd-1")));
        assertEquals(-1, CodecUtil.setupFormatCSD(format, SPS));

        // HEVC takes the whole header as csd-0, so the SPS alone is accepted.
        MediaFormat hevc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 64, 48);
        assertEquals(0, CodecUtil.setupFormatCSD(hevc, SPS));
        assertArrayEquals(SPS, bytes(hevc.getByteBuffer("csd-0")));
        assertEquals(MediaFormat.MIMETYPE_VIDEO_HEVC, CodecUtil.getMIME(CodecUtil.CODEC_HEVC));
        assertEquals(null, CodecUtil.getMIME(-1));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
    }

    private static byte[] bytes(ByteBuffer buf) {
        byte[] out = new byte[buf.remaining()];
        // Reads through a duplicate so that the format's buffer keeps its position and can be read
        // again.
        buf.duplicate().get(out);
        return out;
    }
}
