/*
 * Feeds three frames through an AVC decoder whose output Surface wraps the generator's
 * SurfaceTexture, and checks that the listener gets a non-null image for each frame with that
 * frame's time in milliseconds. It then checks that destroy returns within five seconds.
 */
package com.lorvinia.pulse.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.lorvinia.pulse.Fixtures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageGeneratorTest {
    @Test
    public void handsOnOneImageAFrameWithItsTimestamp() throws Exception {
        ImageGenerator generator = new ImageGenerator();
        generator.create(64, 48);
        List<Long> timestamps = new ArrayList<>();
        // Every access to the list, here and in the wait below, holds the list's lock.
        generator.setListener((image, timestamp) -> {
            assertNotNull(image);
            synchronized (timestamps) {
                timestamps.add(timestamp);
            }
        });

        MediaCodec decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        decoder.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48),
                new Surface(generator.getSurfaceTexture()), null, 0);
        decoder.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < 3; i++) {
            int in = decoder.dequeueInputBuffer(-1);
            // The bytes do not matter; the input pts i * 40000 us (0, 40000, 80000) is what should
            // come back, as 0, 40 and 80.
            decoder.getInputBuffer(in).put(new byte[16]);
            decoder.queueInputBuffer(in, 0, 16, i * 40000L, 0);
            int out;
            // Spins until the decoder hands out an output buffer, since a negative index means
            // none yet.
            while ((out = decoder.dequeueOutputBuffer(info, 10000)) < 0) { }
            // render=true makes the output Surface signal a new frame to the generator's
            // SurfaceTexture.
            decoder.releaseOutputBuffer(out, true);
            int n = i + 1;
            // Waits for this frame's callback before feeding the next, so each timestamp belongs
            // to one frame; n is a final copy of i + 1 for the lambda.
            Fixtures.await(() -> { synchronized (timestamps) { return timestamps.size() == n; } });
        }
        assertEquals(Arrays.asList(0L, 40L, 80L), timestamps);

        // destroy runs on its own thread, so a hang fails the isAlive check after 5 s instead of
        // blocking the test.
        Thread destroy = new Thread(generator::destroy);
        destroy.start();
        destroy.join(5000);
        assertEquals(false, destroy.isAlive());
        decoder.release();
    }
}
