/*
 * Transcodes the video track of a given file on a background thread. Demuxed packets go to a
 * decoder that renders each frame into a GL texture, that texture is fed to an encoder at half the
 * source width and height, and the encoded packets are written into an MP4 by MediaMuxer. Test()
 * runs run() on a new thread. run() opens the encoder before the decoder so the decoder can share
 * the encoder's GL context, then loops until the encoder reports its end, and finally stops the
 * muxer and closes the decoder and demuxer.
 */
package com.lorvinia.pulse.utils.test;

import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.opengl.GLES30;
import android.util.Log;

import com.lorvinia.pulse.utils.av.AVDemuxer;
import com.lorvinia.pulse.utils.av.VideoDecoder;
import com.lorvinia.pulse.utils.av.VideoEncoder;
import com.lorvinia.pulse.utils.gl.GLContext;
import com.lorvinia.pulse.utils.gl.GLUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

import static android.opengl.GLES20.*;

public class TranscodeTest implements Runnable{
    private static final String TAG = "TranscodeTest";

    // Result code meaning "try again later" from the decoder/encoder
    private static final int EAGAIN = 66;

    private MediaMuxer mMuxer;
    private AVDemuxer mDemuxer;
    private VideoDecoder mDecoder;
    private VideoEncoder mEncoder;
    private GLContext mGLCtx;

    private String mPath = null;

    public TranscodeTest(String path){
        mPath = path;

        mDemuxer = new AVDemuxer();
        mDecoder = new VideoDecoder();
        mEncoder = new VideoEncoder();
        mGLCtx = new GLContext();
    }

    /**
     * Allocates a fixed-size w x h RGBA8 texture with one mip level and leaves it bound to
     * GL_TEXTURE_2D; it needs a current GL context on the calling thread.
     */
    private int createTexture(int w, int h){
        int[] textids = new int[1];
        glGenTextures(1, textids, 0);
        int tid = textids[0];

        glBindTexture(GL_TEXTURE_2D, tid);
        GLUtil.checkEglError("glBindTexture mTextureID");

        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

        GLES30.glTexStorage2D(GL_TEXTURE_2D, 1, GLES30.GL_RGBA8, w, h);
        GLUtil.checkEglError("glTexParameter");

        return tid;
    }

    /**
     * Each call starts another thread that works on the same fields.
     */
    public void Test(){
        Thread t = new Thread(this, "TranscodeTest");
        t.start();
    }

    @Override
    public void run() {
        try {
            mMuxer = new MediaMuxer("/storage/emulated/0/888.mp4", MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // If no video track can be opened, the muxer already created is released before throwing.
        if(!mDemuxer.openForVideo(mPath)) {
            mMuxer.release();
            throw new RuntimeException("openForVideo()");
        }
        AVDemuxer.CodecParam cp = mDemuxer.getCodecParam();

        {
            VideoDecoder.OpenParam vdp = new VideoDecoder.OpenParam();
            vdp.format = mDemuxer.getFormat();
            GLContext glCtx = new GLContext();
            glCtx.createForRender();

            VideoEncoder.OpenParam vep = new VideoEncoder.OpenParam();
            // Integer division halves the size, e.g. 1920x1080 becomes 960x540 and an odd width of
            // 1279 becomes 639.
            vep.width = cp.width/2;
            vep.height = cp.height/2;
            vep.framerate = cp.framerate;
            mEncoder.open(vep, glCtx);

            // The encoder must be opened first, because the decoder is opened with the encoder's
            // GL context so both can use the same texture.
            GLContext encCtx = mEncoder.getGLContext();
            mDecoder.open(vdp, encCtx);
        }

        // The texture matches the decoded frame size, not the halved encoder size.
        int tid = createTexture(mDecoder.getWidth(), mDecoder.getHeight());

        boolean decodeEnd = false;
        boolean decodeEof = false;
        boolean encodeEnd = false;

        int vTrackID = -1;
        boolean firstFrame = false;
        while (!encodeEnd){

            // demux and decode
            if(!decodeEnd){
                AVDemuxer.Packet pkt = mDemuxer.readNextPacket();
                // A null packet means input is exhausted: sending null marks end of stream for the
                // decoder, and decodeEnd stops any further reads.
                if(pkt == null) {
                    mDecoder.sendPacket(null, 0);
                    decodeEnd = true;
                }else{
                    // Timestamps are divided by 1000 here, e.g. 40000 becomes 40, and encoded pts
                    // is multiplied by 1000 again when written to the muxer.
                    mDecoder.sendPacket(pkt.data, pkt.pts/1000);
                }
            }

            while (!encodeEnd){
                if(!decodeEof) {

                    long pts = mDecoder.receiveFrame(tid);

                    // A negative value is a status: -EAGAIN breaks out to demux another packet,
                    // and any other negative value marks the decoder as finished.
                    if (pts < 0) {
                        if (pts != -EAGAIN) {
                            decodeEof = true;
                        }
                        break;
                    } else {
                        mEncoder.sendFrame(tid, pts);
                    }
                }else {
                    // Once decoding has finished, sendFrame(0, 0) is sent on every pass in place
                    // of a frame until the encoder reports its end.
                    mEncoder.sendFrame(0, 0);
                }

                while (!encodeEnd){
                    VideoEncoder.Packet packet = mEncoder.receivePacket();
                    if(packet.data != null) {

                        // The track is added from the encoder's output format and the muxer
                        // started on the first packet with data, since MediaMuxer needs addTrack
                        // before start and start before writeSampleData.
                        if(!firstFrame){
                            vTrackID = mMuxer.addTrack(mEncoder.getFormat());
                            mMuxer.start();
                            firstFrame = true;
                        }else {
                            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
                            ByteBuffer byteBuffer = ByteBuffer.allocate(1000000);
                            byteBuffer.put(packet.data);
                            bi.offset = 0;
                            bi.size = packet.data.length;
                            bi.flags = packet.flags;
                            bi.presentationTimeUs = packet.pts * 1000;
                            mMuxer.writeSampleData(vTrackID, byteBuffer, bi);
                        }
                        Log.w(TAG, "encode out : " + packet.pts + " ... size : " + packet.data.length );
                    }else{
                        // An empty packet whose result is not -EAGAIN ends encoding: an empty
                        // sample flagged end of stream is written and all loops exit; -EAGAIN
                        // instead goes back to feed another frame.
                        if(packet.result != -EAGAIN){
                            ByteBuffer byteBuffer = ByteBuffer.allocate(1000);
                            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
                            bi.offset = 0;
                            bi.size = 0;
                            bi.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                            mMuxer.writeSampleData(vTrackID, byteBuffer, bi);
                            encodeEnd = true;
                        }
                        break;
                    }
                }
            }

        }
        Log.w(TAG, "encode END : ");
        mMuxer.stop();
        mMuxer.release();
        mDecoder.close();
        mDemuxer.close();
    }
}
