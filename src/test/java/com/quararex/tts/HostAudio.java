package com.quararex.tts;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's audio output: counts the 16-bit samples that reach an AudioTrack (Robolectric
 * drops them unseen), by stream type, and takes as long as a phone takes to play them (16 kHz).
 */
@Implements(AudioTrack.class)
public class HostAudio extends ShadowAudioTrack {
    /** Samples written to the music stream (3) and to the ring stream (2). */
    public static final AtomicInteger music = new AtomicInteger();
    public static final AtomicInteger ring = new AtomicInteger();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        (ReflectionHelpers.<AudioTrack>getField(this, "audioTrack").getAudioAttributes().getVolumeControlStream() == 2 ? ring : music).addAndGet(size);
        try {
            // A 16 kHz stream plays 16 samples per millisecond, so 1600 samples hold the writer
            // for 100 ms, as a phone's blocking write would.
            Thread.sleep(size / 16);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller still sees it; the write then reports
            // every sample as written.
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
