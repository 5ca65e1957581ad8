/*
 * Tests the keyboard by ear. A shadow of AudioTrack keeps the first shorts written to each track.
 * sounding() clears every record and waits half a second while the tracks are written. It then
 * measures each track still being written and requires one unbroken sine. assertSounding matches
 * the sorted frequencies within 2 Hz. The first two tests work through MainActivity's touch
 * listeners and octave buttons; the third drives AudioTrackUtil directly.
 */
package com.quasavo.acoustictraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.view.MotionEvent;
import android.widget.RadioButton;

import com.quasavo.acoustictraining.util.AudioTrackUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingAudioTrack.class)
public class MainActivityTest {

    private static final int SAMPLE_RATE_HZ = 8000;
    /**
     * Caps the chunks each track keeps, and is also the fewest writes during the wait for a track
     * to count as sounding.
     */
    private static final int CHUNKS_KEPT = 16;

    /**
     * Robolectric's AudioTrack shadow, which also keeps the first chunks of shorts written to each
     * track, counts the writes and notes the release.
     */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        /**
         * Static and copy-on-write, since tracks add themselves as they are made while the test
         * may be iterating the list.
         */
        static final List<RecordingAudioTrack> sTracks = new CopyOnWriteArrayList<>();
        private final List<short[]> mChunks = new ArrayList<>();
        private int mWrites;
        /**
         * Volatile so the test thread sees a release done on another thread.
         */
        volatile boolean mReleased;

        public RecordingAudioTrack() {
            sTracks.add(this);
        }

        @Implementation
        protected synchronized int native_write_short(short[] data, int offset, int size, int format,
                boolean isBlocking) {
            // Every write is counted, even after CHUNKS_KEPT chunks are kept, so writes() shows
            // whether the track is still playing.
            mWrites++;
            if (mChunks.size() < CHUNKS_KEPT) {
                // A copy of just the written range, so a later write into the same array leaves
                // the kept chunk unchanged.
                mChunks.add(Arrays.copyOfRange(data, offset, offset + size));
            }
            // Like a device, the write takes a while.
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return size;
        }

        @Implementation
        protected void native_release() {
            mReleased = true;
        }

        synchronized void clear() {
            mWrites = 0;
            mChunks.clear();
        }

        synchronized int writes() {
            return mWrites;
        }

        /** The left channel of the chunks kept. */
        private short[] left() {
            // Chunks are interleaved stereo with left first, so a chunk of length 2f gives f left
            // samples at its even indices.
            int frames = 0;
            for (short[] chunk : mChunks) {
                frames += chunk.length / 2;
            }
            short[] left = new short[frames];
            frames = 0;
            for (short[] chunk : mChunks) {
                for (int i = 0; i < chunk.length; i += 2) {
                    left[frames++] = chunk[i];
                }
            }
            return left;
        }

        /** The frequency of the left channel, from its upward zero crossings. */
        synchronized double frequency() {
            short[] left = left();
            int crossings = 0;
            for (int i = 1; i < left.length; i++) {
                if (left[i - 1] < 0 && left[i] >= 0) {
                    crossings++;
                }
            }
            // Upward crossings per sample, times the rate: 800 left samples of a 110 Hz tone hold
            // 11 crossings, and 11 * 8000 / 800 = 110.
            return (double) crossings * SAMPLE_RATE_HZ / left.length;
        }

        /** The largest step of the left channel away from a sine of the given frequency. */
        synchronized double roughness(double frequency) {
            // A sampled sine obeys s[i] = 2cos(w) s[i-1] - s[i-2] with w = 2 pi f / rate, so the
            // residue stays near zero for a clean tone and jumps where the wave is cut or
            // restarted; at 110 Hz, twiceCos = 2cos(0.0864) ≈ 1.9925.
            double twiceCos = 2 * Math.cos(2 * Math.PI * frequency / SAMPLE_RATE_HZ);
            short[] left = left();
            double largest = 0;
            for (int i = 2; i < left.length; i++) {
                largest = Math.max(largest, Math.abs(left[i] - twiceCos * left[i - 1] + left[i - 2]));
            }
            return largest;
        }
    }

    @Before
    public void forgetTracks() {
        // sTracks outlives each test, so tracks from an earlier test are dropped here.
        RecordingAudioTrack.sTracks.clear();
    }

    /**
     * The frequencies of the tracks that are being written to, after a short wait. Each must be one
     * unbroken sine.
     */
    private static List<Double> sounding() {
        for (RecordingAudioTrack track : RecordingAudioTrack.sTracks) {
            // Clearing first means only what is written during the wait is measured, not an
            // earlier note.
            track.clear();
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        List<Double> frequencies = new ArrayList<>();
        for (RecordingAudioTrack track : RecordingAudioTrack.sTracks) {
            // A track written fewer than CHUNKS_KEPT times during the wait counts as silent, so a
            // stopped or released track drops out.
            if (track.writes() >= CHUNKS_KEPT) {
                double frequency = track.frequency();
                assertTrue("broken " + frequency + " Hz", track.roughness(frequency) < 100);
                frequencies.add(frequency);
            }
        }
        // Sorted so that expected frequencies are listed from low to high, whatever order the
        // tracks were made in.
        frequencies.sort(null);
        return frequencies;
    }

    private static void assertSounding(List<Double> actual, double... expected) {
        assertEquals(actual.toString(), expected.length, actual.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(actual.toString(), expected[i], actual.get(i), 2.0);
        }
    }

    private static void touch(MainActivity activity, int keyId, int action) {
        // A bare event at (0, 0); dispatchTouchEvent hands it to the key's OnTouchListener, and
        // the event is recycled afterwards.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 0, 0, 0);
        activity.findViewById(keyId).dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void keysPlayInTheCheckedOctaveAndTheOctaveIsRestored() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With nothing saved yet, the C2 button is checked, and in that octave A1 plays 110 Hz.
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonC2)).isChecked());

        touch(activity, R.id.buttonA1, MotionEvent.ACTION_DOWN);
        assertSounding(sounding(), 110.0);
        touch(activity, R.id.buttonA1, MotionEvent.ACTION_UP);
        assertSounding(sounding());

        // performClick checks C4, whose listener both switches the table and saves the choice; A1
        // then plays 440 Hz, four times 110.
        activity.findViewById(R.id.radioButtonC4).performClick();
        touch(activity, R.id.buttonA1, MotionEvent.ACTION_DOWN);
        assertSounding(sounding(), 440.0);
        touch(activity, R.id.buttonA1, MotionEvent.ACTION_CANCEL);
        controller.destroy();

        // A new activity in the same test reads the saved octave, so C4 must be checked and A1
        // must again play 440 Hz.
        ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity again = restarted.get();
        assertTrue(((RadioButton) again.findViewById(R.id.radioButtonC4)).isChecked());
        touch(again, R.id.buttonA1, MotionEvent.ACTION_DOWN);
        assertSounding(sounding(), 440.0);
        restarted.destroy();
        // After destroy, no track is still being written and every track made has been released.
        assertSounding(sounding());
        for (RecordingAudioTrack track : RecordingAudioTrack.sTracks) {
            assertTrue(track.mReleased);
        }
    }

    @Test
    public void voiceLimitHoldsAndReleasedVoicesSoundAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        touch(activity, R.id.buttonC1, MotionEvent.ACTION_DOWN);
        touch(activity, R.id.buttonE1, MotionEvent.ACTION_DOWN);
        touch(activity, R.id.buttonG1, MotionEvent.ACTION_DOWN);
        touch(activity, R.id.buttonA1, MotionEvent.ACTION_DOWN);
        touch(activity, R.id.buttonB1, MotionEvent.ACTION_UP);
        // Only three voices exist, so A1, the fourth key pressed, gets none while C1, E1 and G1
        // hold them.
        assertSounding(sounding(), 65.406, 82.407, 97.999);

        touch(activity, R.id.buttonC1, MotionEvent.ACTION_UP);
        touch(activity, R.id.buttonE1, MotionEvent.ACTION_UP);
        touch(activity, R.id.buttonG1, MotionEvent.ACTION_UP);
        touch(activity, R.id.buttonA1, MotionEvent.ACTION_UP);
        assertSounding(sounding());

        touch(activity, R.id.buttonD1, MotionEvent.ACTION_DOWN);
        touch(activity, R.id.buttonF1, MotionEvent.ACTION_DOWN);
        touch(activity, R.id.buttonA1, MotionEvent.ACTION_DOWN);
        // Freed voices are taken again, and A1 now sounds as the third voice.
        assertSounding(sounding(), 73.416, 87.307, 110.0);
        controller.destroy();
    }

    @Test
    public void aVoiceTakenAtOnceByTheNextKeySoundsClean() {
        // Two voices and no activity: keys are handed straight to AudioTrackUtil by id.
        AudioTrackUtil keyboard = new AudioTrackUtil(2);
        keyboard.put(R.id.buttonC1);
        keyboard.put(R.id.buttonG1);
        assertSounding(sounding(), 65.406, 97.999);

        keyboard.remove(R.id.buttonG1);
        // G1's voice is freed and given to A1 at once while C1 still holds the other voice, so the
        // roughness check requires A1 to start without a break.
        keyboard.put(R.id.buttonA1);
        keyboard.remove(R.id.buttonC1);
        assertSounding(sounding(), 110.0);
        keyboard.teardown();
    }
}
