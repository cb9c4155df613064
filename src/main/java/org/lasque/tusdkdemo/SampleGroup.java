package org.lasque.tusdkdemo;

/**
 * The groups that the demo's samples are listed under.
 */
public class SampleGroup {
    public enum GroupType {
        VideoSample,
        FilterSample,
    }
}
