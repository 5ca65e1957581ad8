/*
 * Processes fixed-size audio buffers: calculateFFT shifts a buffer's spectrum to change its pitch
 * and keeps a copy of the shifted spectrum, while cancelEcho runs an adaptive NLMS filter over
 * samples, using a ring of earlier buffers as reference. setup must run first, since it creates
 * the transform object, sets the sizes and randomizes the filter weights. The pitch offset and
 * echo delay set through changePitch and changeEchoCancel are read on every later call, and the
 * filter weights carry over from call to call.
 */
package com.quasavo.acoustictraining.util;

public class SoundEffect {

    private double[] mFFTResult;
    private int mPitch;
    private int mSampleRate;
    private double mResolution;

    private int mEcho;
    private int mBufferSize;
    private final int FILTER_SIZE = 128;
    /**
     * Tap weights shared by every cancelEcho call, so results depend on the order in which samples
     * are processed.
     */
    private double[] mAdaptiveFilterCoefficients = new double[FILTER_SIZE]; // 適応フィルタの係数
    private final double NLMS_STEP_SIZE = 0.01; // ステップサイズ
    private FFT mFft;

    public void setup(int sampleRate, int bufferSize) {
        mFft = new FFT(bufferSize);
        mSampleRate = sampleRate;
        mBufferSize = bufferSize;
        mPitch = 0;
        mEcho = 0;
        // Width of one array element in hertz; for example, 44100 Hz with a buffer of 1024 gives
        // 22050 / 1024 ≈ 21.53.
        mResolution = (mSampleRate / 2.0) / mBufferSize;
        for (int i = 0; i < FILTER_SIZE; i++) {
            // Math.random returns values in [0, 1), so each weight starts in [-0.5, 0.5).
            mAdaptiveFilterCoefficients[i] = Math.random() - 0.5; // ランダムに初期化
        }
        mFFTResult = new double[mBufferSize];
    }

    public void changePitch(int value) {
        mPitch = value;
    }

    public void changeEchoCancel(int value) {
        mEcho = value;
    }

    public void calculateFFT(double[] buffer) {
        mFft.rdft(1, buffer);

        changePitchMono(buffer);

        // Copies the shifted spectrum before the inverse transform overwrites buffer; buffer must
        // not be longer than the bufferSize given to setup.
        System.arraycopy(buffer, 0, mFFTResult, 0, buffer.length);

        mFft.rdft(-1, buffer);
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] *= 2.0 / buffer.length;
        }
    }

    public void encodeFFT(double[] buffer) {
        mFft.rdft(1, buffer);
    }

    public void decodeFFT(double[] buffer) {
        mFft.rdft(-1, buffer);
    }

    public double[] getFFTResult() {
        return mFFTResult;
    }

    public double getFFTResolution(){
        return mResolution;
    }

    // 周波数成分を mPitch 分ずらしてピッチを変える（実部・虚部の組単位）
    private void changePitch(double[] buffer){
        if( 0 < mPitch ) {
            for( int i = buffer.length - 2; mPitch <= i; i-- ){
                buffer[ i   ] = buffer[ i   - mPitch ];
                buffer[ i + 1 ] = buffer[ i + 1 - mPitch ];
            }
            for( int i = mPitch - 1; 0 < i; i -= 2 ) {
                buffer[ i     ] = buffer[ i + 2 ] * ( i / 2 + 1 ) / ( mPitch / 2 + 1 );
                buffer[ i + 1 ] = buffer[ i + 3 ] * ( i / 2 + 1 ) / ( mPitch / 2 + 1 );
            }
        }
        else if( mPitch < 0 ){
            for( int i = -mPitch; i < buffer.length; i += 2 ){
                buffer[ i + mPitch   ] = buffer[ i   ];
                buffer[ i + mPitch + 1 ] = buffer[ i + 1 ];
            }
            for( int i = buffer.length + mPitch, j = 1; i < buffer.length; i += 2 ){
                buffer[ i     ] = buffer[ i - 2 ] * ( j / 2 + 1 ) / ( -mPitch / 2 + 1 );
                buffer[ i + 1 ] = buffer[ i - 1 ] * ( j / 2 + 1 ) / ( -mPitch / 2 + 1 );
                j++;
            }
        }
    }

    // 周波数成分を mPitch 分ずらしてピッチを変える（要素単位）
    private void changePitchMono(double[] buffer){
        if( 0 < mPitch ) {
            // Walks from the top down so each source element is read before it is overwritten.
            for( int i = buffer.length - 1; mPitch <= i; i-- ){
                buffer[ i   ] = buffer[ i   - mPitch ];
            }
            // Refills the vacated low elements from two places higher, scaled by a ramp; for
            // mPitch 4, element 3 gets buffer[5]·2/3, element 2 gets buffer[4]·2/3, element 1 gets
            // buffer[3]·1/3, and element 0 stays.
            for( int i = mPitch - 1; 0 < i; i-- ) {
                buffer[ i ] = buffer[ i + 2 ] * ( i / 2 + 1 ) / ( mPitch / 2 + 1 );
            }
        }
        else if( mPitch < 0 ){
            // Walks upward so each element is moved before its slot is reused.
            for( int i = -mPitch; i < buffer.length; i++ ){
                buffer[ i + mPitch   ] = buffer[ i   ];
            }
            // Fills the last -mPitch elements from two places lower, so later ones read values
            // this loop just wrote; for mPitch -4 the factor (j/2+1)/3 runs 1/3, 2/3, 2/3, 1.
            for( int i = buffer.length + mPitch, j = 1; i < buffer.length; i++ ){
                buffer[ i ] = buffer[ i - 2 ] * ( j / 2 + 1 ) / ( -mPitch / 2 + 1 );
                j++;
            }
        }
    }

    public void cancelEcho(double[] buffer, double[][] states, int index) {
        // An echo delay of zero leaves the buffer untouched.
        if (mEcho == 0)
            return;

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = cancelEcho(buffer[i], states, index, i);
        }
    }

    public double cancelEcho(double sample, double[][] states, int stateIndex, int bufferIndex) {
        double echoSignal = 0.0;
        double inputPower = 0.0;
        for (int i = 0; i < FILTER_SIZE; i++) {
            // Tap i reads the reference sample mEcho + i places back; with bufferIndex 10, mEcho
            // 50 and bufferSize 1024, tap 0 gives -40, which maps to element 984 of the previous
            // state. The index stays non-negative only if mEcho + 127 is at most the bufferSize.
            int delayedIndex = bufferIndex - i - mEcho;
            int delayedStateIndex = stateIndex;

            // 遅延が大きすぎる場合の調整
            if (delayedIndex < 0) {
                delayedIndex += mBufferSize;  // 1つ前のバッファ内の位置に換算
                delayedStateIndex = (stateIndex - 1 + states.length) % states.length;  // 1つ前のstateから取得
            }
            echoSignal += mAdaptiveFilterCoefficients[i] * states[delayedStateIndex][delayedIndex];
            inputPower += states[delayedStateIndex][delayedIndex] * states[delayedStateIndex][delayedIndex];
        }

        // The residual left after subtracting the estimated echo is both the returned sample and
        // the signal that drives the weight update.
        double error = sample - echoSignal;

        // Updates are skipped when the reference window is nearly silent, which keeps the division
        // by its power from blowing up the weights.
        if (inputPower > 0.0001) {
            for (int i = 0; i < FILTER_SIZE; i++) {
                int delayedIndex = bufferIndex - i - mEcho;
                int delayedStateIndex = stateIndex;

                // 遅延が大きすぎる場合の調整
                if (delayedIndex < 0) {
                    delayedIndex += mBufferSize;  // 1つ前のバッファ内の位置に換算
                    delayedStateIndex = (stateIndex - 1 + states.length) % states.length;  // 1つ前のstateから取得
                }
                mAdaptiveFilterCoefficients[i] += NLMS_STEP_SIZE * states[delayedStateIndex][delayedIndex] * error / inputPower;
            }
        }

        return error;
    }

    public int changeFactorial(int n) {
        // Returns the smallest 128·2^k not below n, capped at 65536 after nine doublings; n = 300
        // goes 128, 256, 512 and returns 512, and any n up to 128 returns 128.
        int i, result = FILTER_SIZE;
        for (i = 1; i < 10; ++i) {
            if (n <= result) {
                break;
            }
            result = result * 2;
        }
        return result;
    }

}
