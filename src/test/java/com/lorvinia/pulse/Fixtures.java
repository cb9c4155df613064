package com.lorvinia.pulse;

import java.util.function.BooleanSupplier;

/** The committed input (2 s, 64x48 H.264 at 30 fps, key frame every 15; stereo AAC) and a wait. */
public class Fixtures {
    public static final String INPUT = "src/test/resources/in.mp4";

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 2000) {
                throw new AssertionError("timed out"); // after 10 s
            }
            Thread.sleep(5);
        }
    }
}
