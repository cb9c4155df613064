/*
 * Opens the shared fixture with AudioReader, checks its format, reads it to the end, then seeks
 * and counts the frames left. A second test checks the failure values for a missing file and an
 * unopened reader.
 */
package com.lorvinia.pulse.utils.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvinia.pulse.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest {
    /**
     * Counts frames until readNextFrame gives null.
     */
    private static int readToEnd(AudioReader reader) {
        int frames = 0;
        while (reader.readNextFrame() != null) frames++;
        return frames;
    }

    @Test
    public void readsEveryFrameAndSeeks() {
        AudioReader reader = new AudioReader();
        assertEquals(0, reader.open(Fixtures.INPUT));
        assertEquals(-1, reader.open(Fixtures.INPUT)); // already open
        assertEquals(44100, reader.getSampleRate());
        assertEquals(2, reader.getChannels());
        assertTrue(reader.getFrameSize() > 0);
        assertTrue(reader.getDuration() > 1900000); // us

        assertEquals(88, readToEnd(reader)); // the AAC frames of 2 s
        assertNull(reader.readNextFrame());

        long pos = reader.seekTo(1000);
        assertTrue("pos " + pos, pos > 970000 && pos <= 1000000);
        assertNotNull(reader.readNextFrame());
        // At 1024 samples a frame, pos = 1000000 us gives 1e6 * 44100 / 1.024e9 ≈ 43.07, rounded
        // to 43 frames before pos, so 88 - 1 - 43 = 44 remain after the frame just read.
        assertEquals(88 - 1 - Math.round(pos * 44100 / 1024e6), readToEnd(reader)); // from the sample at pos
        reader.close();
    }

    @Test
    public void refusesWhatItCannotRead() {
        assertEquals(-1, new AudioReader().open("src/test/resources/missing.mp4"));
        assertNull(new AudioReader().readNextFrame());
        assertEquals(-1, new AudioReader().seekTo(0));
    }
}
