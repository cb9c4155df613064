package com.lorvinia.pulse.utils.test;

import static org.junit.Assert.assertEquals;

import com.lorvinia.pulse.Fixtures;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranscodeTestTest {
    @Test
    public void writesTheHalfSizeTranscode() throws Exception {
        File out = new File("/storage/emulated/0/888.mp4"); // the device's storage
        out.getParentFile().mkdirs();
        out.delete();

        new TranscodeTest(Fixtures.INPUT).Test();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("TranscodeTest")) t.join(20000);
        }
        // 60 frames of 8 bytes each from the device stand-in; the first packet only starts the muxer
        assertEquals(59 * 8, out.length());
    }
}
