/*
 * Reads a real MP4 through mp4parser into per-track sample times, sync flags and a format, and
 * serves the selected tracks' samples merged by time.
 */
package com.lorvinia.standin;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.ESDescriptor;
import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.support.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's MediaExtractor (a Robolectric shadow): it reads a real MP4 file, the
 * parsing done by mp4parser. Sample times are presentation times in microseconds; the samples of
 * the selected tracks come in time order.
 */
@Implements(MediaExtractor.class)
public class Mp4Extractor {
    private static final Map<String, String> MIMES = Map.of(
            "avc1", MediaFormat.MIMETYPE_VIDEO_AVC, "avc3", MediaFormat.MIMETYPE_VIDEO_AVC,
            "hvc1", MediaFormat.MIMETYPE_VIDEO_HEVC, "hev1", MediaFormat.MIMETYPE_VIDEO_HEVC,
            "mp4v", MediaFormat.MIMETYPE_VIDEO_MPEG4, "mp4a", MediaFormat.MIMETYPE_AUDIO_AAC);

    // channels of the AAC channel configurations 1 to 7; 0 leaves them to the sample entry
    private static final int[] CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8};

    private static class TrackInfo {
        Track track;
        MediaFormat format;
        long[] times;       // us
        boolean[] sync;
        int next = 0;
    }

    private final List<TrackInfo> mTracks = new ArrayList<>();
    private final TreeSet<Integer> mSelected = new TreeSet<>();

    @Implementation
    protected void setDataSource(String path) throws IOException {
        try {
            for (Track track : MovieCreator.build(path).getTracks()) {
                mTracks.add(load(track));
            }
        } catch (RuntimeException e) { // as mp4parser fails on a file with no movie box
            throw new IOException("not an MP4 file: " + path, e);
        }
    }

    private static TrackInfo load(Track track) {
        TrackInfo t = new TrackInfo();
        t.track = track;
        long scale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        int n = durations.length;
        long[] offsets = new long[n];
        int i = 0;
        if (track.getCompositionTimeEntries() != null) {
            for (CompositionTimeToSample.Entry e : track.getCompositionTimeEntries()) {
                for (int k = 0; k < e.getCount() && i < n; k++) offsets[i++] = e.getOffset();
            }
        }
        t.times = new long[n];
        t.sync = new boolean[n];
        Arrays.fill(t.sync, track.getSyncSamples() == null);
        if (track.getSyncSamples() != null) {
            for (long s : track.getSyncSamples()) t.sync[(int) s - 1] = true;
        }
        long dts = 0;
        for (i = 0; i < n; i++) {
            t.times[i] = (dts + offsets[i]) * 1000000L / scale;
            dts += durations[i];
        }

        SampleEntry entry = track.getSampleEntries().get(0);
        boolean video = "vide".equals(track.getHandler());
        String mime = MIMES.getOrDefault(entry.getType(), (video ? "video/" : "audio/") + entry.getType());
        // This format carries no codec-specific data (no csd-0 or csd-1), unlike the platform's
        // MediaExtractor, which puts it in AVC and AAC track formats.
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_MIME, mime);
        f.setLong(MediaFormat.KEY_DURATION, dts * 1000000L / scale);
        if (video) {
            f.setInteger(MediaFormat.KEY_WIDTH, (int) track.getTrackMetaData().getWidth());
            f.setInteger(MediaFormat.KEY_HEIGHT, (int) track.getTrackMetaData().getHeight());
            f.setInteger(MediaFormat.KEY_FRAME_RATE, dts == 0 ? 0 : (int) Math.round(n * (double) scale / dts));
            Matrix m = track.getTrackMetaData().getMatrix();
            f.setInteger(MediaFormat.KEY_ROTATION, Matrix.ROTATE_90.equals(m) ? 90
                    : Matrix.ROTATE_180.equals(m) ? 180 : Matrix.ROTATE_270.equals(m) ? 270 : 0);
        } else if (entry instanceof AudioSampleEntry) {
            AudioSampleEntry audio = (AudioSampleEntry) entry;
            AudioSpecificConfig config = audioConfig(audio);
            int layout = config == null ? 0 : config.getChannelConfiguration();
            f.setInteger(MediaFormat.KEY_SAMPLE_RATE,
                    config == null ? (int) audio.getSampleRate() : config.getSamplingFrequency());
            f.setInteger(MediaFormat.KEY_CHANNEL_COUNT,
                    layout > 0 && layout < CHANNELS.length ? CHANNELS[layout] : audio.getChannelCount());
        }
        t.format = f;
        return t;
    }

    // an AAC track's AudioSpecificConfig, in its esds box, or null: its rate and channels are the
    // track's own, where the sample entry may say 2 channels for a mono track
    private static AudioSpecificConfig audioConfig(AudioSampleEntry entry) {
        for (ESDescriptorBox esds : entry.getBoxes(ESDescriptorBox.class)) {
            ESDescriptor es = esds.getEsDescriptor();
            if (es != null && es.getDecoderConfigDescriptor() != null) {
                return es.getDecoderConfigDescriptor().getAudioSpecificInfo();
            }
        }
        return null;
    }

    @Implementation
    protected int getTrackCount() {
        return mTracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(mTracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        mSelected.add(index);
    }

    // the selected track whose next sample comes first, or null at the end of all of them
    private TrackInfo current() {
        TrackInfo cur = null;
        for (int index : mSelected) {
            TrackInfo t = mTracks.get(index);
            if (t.next < t.times.length && (cur == null || t.times[t.next] < cur.times[cur.next])) {
                cur = t;
            }
        }
        return cur;
    }

    @Implementation
    protected boolean advance() {
        TrackInfo t = current();
        if (t == null) {
            return false;
        }
        t.next++;
        return current() != null;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        TrackInfo t = current();
        if (t == null) {
            return -1;
        }
        ByteBuffer sample = t.track.getSamples().get(t.next).asByteBuffer();
        int size = sample.remaining();
        buffer.position(offset);
        buffer.put(sample);
        buffer.position(offset).limit(offset + size);
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        TrackInfo t = current();
        return t == null ? -1 : t.times[t.next];
    }

    @Implementation
    protected long getSampleSize() {
        TrackInfo t = current();
        return t == null ? -1 : t.track.getSamples().get(t.next).getSize();
    }

    // each selected track moves to its sync sample at or before (PREVIOUS), at or after (NEXT)
    // or nearest to (CLOSEST) timeUs
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int index : mSelected) {
            TrackInfo t = mTracks.get(index);
            int before = -1, after = -1;
            for (int i = 0; i < t.times.length; i++) {
                if (!t.sync[i]) continue;
                if (t.times[i] <= timeUs) before = i;
                if (t.times[i] >= timeUs && after < 0) after = i;
            }
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC || before < 0) {
                t.next = after < 0 ? t.times.length : after;
            } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && after >= 0
                    && t.times[after] - timeUs < timeUs - t.times[before]) {
                t.next = after;
            } else {
                t.next = before;
            }
        }
    }

    @Implementation
    protected void release() {
        mTracks.clear();
        mSelected.clear();
    }
}
