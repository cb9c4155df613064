package com.lorvinia.pulse.example;

import com.lorvinia.pulse.VideoPreprocessor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Transcodes the first video track of an MP4 through VideoPreprocessor, hosted by Robolectric:
 * mvn -q test -Dtest=TranscodeExample -Dinput=in.mp4 [-Dstart=ms] [-Dduration=ms] [-Dframerate=fps]
 * It prints the listener's events and the size of target/transcoded.mp4.
 */
@RunWith(RobolectricTestRunner.class)
public class TranscodeExample {
    @Test
    public void transcode() {
        VideoPreprocessor.Config cfg = new VideoPreprocessor.Config();
        cfg.inputPath = System.getProperty("input");
        cfg.outputPath = new File("target/transcoded.mp4").getAbsolutePath();
        cfg.start = Long.getLong("start", cfg.start);
        cfg.duration = Long.getLong("duration", cfg.duration);
        cfg.outFramerate = Integer.getInteger("framerate", cfg.outFramerate);

        VideoPreprocessor vp = new VideoPreprocessor();
        vp.setListener((action, position) -> System.out.println(action + " " + position));
        if (cfg.inputPath == null || !vp.open(cfg)) {
            throw new IllegalArgumentException("cannot open -Dinput=" + cfg.inputPath);
        }
        vp.start();
        vp.close(true);
        System.out.println(cfg.outputPath + ": " + new File(cfg.outputPath).length() + " bytes");
    }
}
