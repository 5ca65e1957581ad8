/*
 * Plain JUnit tests of SoundEffect on 256-sample frames at 8000 Hz. They cover an unshifted round
 * trip, pitch shifts that move spectrum elements, the encode and decode scale, the size rounding
 * done by changeFactorial, and echo cancelling against a silent history.
 */
package com.quasavo.acoustictraining.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundEffectTest {

    private static final int N = 256;

    /**
     * Exactly bin whole cycles over N samples, so the forward transform puts all of it into I[bin]
     * at element 2 * bin + 1.
     */
    private static double[] sine(int bin) {
        double[] a = new double[N];
        for (int j = 0; j < N; j++) {
            a[j] = Math.sin(2 * Math.PI * bin * j / N);
        }
        return a;
    }

    private static int indexOfMax(double[] a) {
        int max = 0;
        for (int i = 1; i < a.length; i++) {
            if (a[i] > a[max]) {
                max = i;
            }
        }
        return max;
    }

    @Test
    public void pitchZeroGivesTheInputBack() {
        SoundEffect effect = new SoundEffect();
        effect.setup(8000, N);
        double[] buffer = new double[N];
        for (int j = 0; j < N; j++) {
            buffer[j] = Math.sin(j * 0.3) + 0.5 * Math.cos(j * 1.7) + 0.25;
        }
        double[] input = buffer.clone();

        effect.calculateFFT(buffer);

        // With pitch at its start value, the forward and inverse steps cancel, scale included.
        assertArrayEquals(input, buffer, 1e-9);
    }

    @Test
    public void evenPitchMovesTheSinePeakUpAndDown() {
        SoundEffect effect = new SoundEffect();
        effect.setup(8000, N);
        // The shift counts array elements, not bins: 6 moves I[10] from element 21 to element 27,
        // which is I[13].
        effect.changePitch(6);

        effect.calculateFFT(sine(10));

        // A sine of bin k shows as I[k] = +n/2 at element 2k + 1, here moved up by the pitch.
        double[] spectrum = effect.getFFTResult();
        assertEquals(2 * 10 + 1 + 6, indexOfMax(spectrum));
        assertEquals(N / 2.0, spectrum[2 * 10 + 1 + 6], 1e-9);
        // 4000 / 256 = 15.625 Hz per step.
        assertEquals(4000.0 / N, effect.getFFTResolution(), 1e-12);

        // Moved past the top, the highest sine leaves nothing behind.
        effect.calculateFFT(sine(N / 2 - 1));
        // spectrum still refers to the array returned earlier, so it shows this call's result:
        // I[127] at element 255 is shifted past the end, leaving element 255 at zero.
        assertEquals(0, spectrum[N - 1], 1e-9);

        effect.changePitch(-6);
        effect.calculateFFT(sine(N / 2 - 2));
        // Down by 6: sine(126) sits at element 2 * 126 + 1 = 253 = N - 3, lands at 247, and its
        // old place is zeroed.
        assertEquals(N - 3 - 6, indexOfMax(spectrum));
        assertEquals(N / 2.0, spectrum[N - 3 - 6], 1e-9);
        assertEquals(0, spectrum[N - 3], 1e-9);
    }

    @Test
    public void encodeThenDecodeGivesHalfTheSizeTimesTheInput() {
        SoundEffect effect = new SoundEffect();
        effect.setup(8000, N);
        double[] buffer = sine(3);

        effect.encodeFFT(buffer);
        // encodeFFT alone is the forward transform: I[3] = N / 2 = 128 at element 7.
        assertEquals(N / 2.0, buffer[2 * 3 + 1], 1e-9);
        effect.decodeFFT(buffer);

        double[] expected = sine(3);
        for (int j = 0; j < N; j++) {
            expected[j] *= N / 2.0;
        }
        assertArrayEquals(expected, buffer, 1e-9);
    }

    @Test
    public void factorialRoundsUpToTheFilterSizeTimesAPowerOfTwoAndStopsAt65536() {
        SoundEffect effect = new SoundEffect();
        // Sizes are 128 times a power of two: 129 rounds up to 256 and 300 to 512, while 1000000
        // stops at 65536.
        assertEquals(128, effect.changeFactorial(1));
        assertEquals(128, effect.changeFactorial(128));
        assertEquals(256, effect.changeFactorial(129));
        assertEquals(512, effect.changeFactorial(300));
        assertEquals(65536, effect.changeFactorial(1000000));
    }

    @Test
    public void echoCancelling() {
        SoundEffect effect = new SoundEffect();
        effect.setup(8000, N);
        double[][] silentRing = new double[3][N];
        double[] buffer = {0.5, -0.5, 0.25, -0.25};

        // Echo cancelling starts off, so the buffer passes through unchanged.
        effect.cancelEcho(buffer, silentRing, 1);
        assertArrayEquals(new double[]{0.5, -0.5, 0.25, -0.25}, buffer, 0);

        effect.changeEchoCancel(10);
        // Once switched on, cancelling against an all-silent history still leaves the buffer as it
        // was.
        effect.cancelEcho(buffer, silentRing, 1);
        assertArrayEquals(new double[]{0.5, -0.5, 0.25, -0.25}, buffer, 0);
    }
}
