package com.lorvinia.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPreprocessorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final List<VideoPreprocessor.Action> actions = new ArrayList<>();
    private final List<Long> written = new ArrayList<>();

    private VideoPreprocessor open(String input, long start, long duration, int fps, File out) {
        VideoPreprocessor.Config cfg = new VideoPreprocessor.Config();
        cfg.inputPath = input;
        cfg.outputPath = out.getPath();
        cfg.start = start;
        cfg.duration = duration;
        cfg.outFramerate = fps;
        VideoPreprocessor vp = new VideoPreprocessor();
        vp.setListener((action, position) -> {
            synchronized (actions) {
                actions.add(action);
                if (action == VideoPreprocessor.Action.WRITTING) written.add(position);
            }
        });
        assertTrue(vp.open(cfg));
        return vp;
    }

    @Test
    public void transcodesTheWindowAtTheOutputFrameTimes() throws Exception {
        File out = tmp.newFile("out.mp4");
        VideoPreprocessor vp = open(Fixtures.INPUT, 500, 1000, 15, out);
        assertFalse(vp.cancel()); // not started yet
        assertTrue(vp.start());
        vp.close(true);

        // 500..1500 ms at 30 fps thinned to one frame a 66 ms slot; the empty end of stream is not written
        List<Long> expected = new ArrayList<>();
        for (long i = 0; i < 16; i++) expected.add(i * 66);
        assertEquals(expected, written);
        assertEquals(16 * 8, out.length());
        assertEquals(VideoPreprocessor.Action.OPEN, actions.get(0));
        assertTrue(actions.contains(VideoPreprocessor.Action.START)); // the worker may write first
        assertEquals(VideoPreprocessor.Action.CLOSE, actions.get(actions.size() - 1));
        assertFalse(vp.start()); // closed
    }

    @Test
    public void dropsFramesDecodedBeforeTheStart() throws Exception {
        // decoding starts at the key frame at 500 ms, 10 ms before the start; slots are 16 ms
        VideoPreprocessor vp = open(Fixtures.INPUT, 510, 100, 60, tmp.newFile("out.mp4"));
        vp.start();
        vp.close(true);
        // 533, 566 and 600 ms fall 23, 56 and 90 ms after the start
        assertEquals(Arrays.asList(16L, 48L, 80L), written);
    }

    @Test(timeout = 20000)
    public void transcodesAnInputThatIsNotAVC() throws Exception {
        // 0.5 s of MPEG-4 Part 2 video at 10 fps: the encoder is made for that type
        VideoPreprocessor vp = open("src/test/resources/mpeg4.mp4", 0, -1, 10, tmp.newFile("out.mp4"));
        vp.start();
        vp.close(true);
        assertEquals(Arrays.asList(0L, 100L, 200L, 300L, 400L), written);
    }

    @Test
    public void closeWithoutStartEndsTheWorker() throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        VideoPreprocessor vp = open(Fixtures.INPUT, 0, -1, 30, tmp.newFile("out.mp4"));
        Set<Thread> worker = new HashSet<>(Thread.getAllStackTraces().keySet());
        worker.removeAll(before);
        assertEquals(1, worker.size());
        vp.close(true);
        Thread thread = worker.iterator().next();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(Arrays.asList(VideoPreprocessor.Action.OPEN, VideoPreprocessor.Action.CLOSE), actions);
    }

    @Test
    public void cancelEndsTheTranscodeEarly() throws Exception {
        VideoPreprocessor vp = open(Fixtures.INPUT, 0, -1, 0, tmp.newFile("out.mp4"));
        assertTrue(vp.start());
        assertTrue(vp.cancel());
        vp.close(true);
        assertTrue(actions.contains(VideoPreprocessor.Action.CANCEL));
        assertTrue("written " + written.size(), written.size() < 60);
    }
}
