package com.quasavo.acoustictraining.util;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Real FFT in Ooura's rdft layout, computed by JTransforms.
 */
public class FFT {

    private final DoubleFFT_1D mFft;

    public FFT(int n) {
        mFft = new DoubleFFT_1D(n);
    }

    /**
     * isgn 1, forward: a[2k] = R[k], a[2k+1] = I[k] = sum of a[j] * sin(2 pi j k / n), a[1] = R[n/2].
     * isgn -1, inverse: unscaled, so that it gives n/2 times the input of the forward transform.
     */
    public void rdft(int isgn, double[] a) {
        if (isgn >= 0) {
            mFft.realForward(a);
            negateImaginary(a);
        } else {
            negateImaginary(a);
            mFft.realInverse(a, false);
        }
    }

    // JTransforms' imaginary parts have the other sign. a[1] holds the real R[n/2].
    private static void negateImaginary(double[] a) {
        for (int i = 3; i < a.length; i += 2) {
            a[i] = -a[i];
        }
    }
}
