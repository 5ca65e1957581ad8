/*
 * Plays continuous sine tones for on-screen keys through a fixed pool of streaming AudioTracks.
 * Static tables map each key id to a frequency for one of four ranges, and mScale picks the table.
 * put takes an idle AudioTrackPack from mQueue, records it under the key id and starts two pool
 * threads that share the pack: OscRunnableImp fills a ten-slot ring of sample buffers and
 * RunnableImp writes the filled slots to the track. remove stops both loops, waits for them and
 * returns the pack to mQueue; teardown releases every track and both pools, after which put does
 * nothing.
 */
package com.quasavo.acoustictraining.util;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.quasavo.acoustictraining.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AudioTrackUtil {

    /**
     * One key table: name holds the radio-button id for the range, and array maps each key's view
     * id to its sound.
     */
    public static class Instrument {
        int name;
        SparseArray<SoundStructure> array;

        public int getName() {
            return name;
        }

        public SparseArray<SoundStructure> getArray() {
            return array;
        }

        Instrument(int name, SparseArray<SoundStructure> array) {
            this.name = name;
            this.array = array;
        }
    }

    /**
     * Sound for one key: either a sine frequency (base, in Hz as generateSound uses it) with an
     * amplitude factor, or an id passed to MusicLibrary.playSE; isFreq, set by the constructor
     * chosen, says which.
     */
    public static class SoundStructure {
        float base;
        Float volume;
        boolean isFreq;
        int musicLibraryId;

        SoundStructure(float base, Float volume) {
            this.base = base;
            this.volume = volume;
            isFreq = true;
        }

        SoundStructure(int musicLibraryId) {
            this.musicLibraryId = musicLibraryId;
            isFreq = false;
        }

        public float getBase() {
            return base;
        }
    }

    /**
     * Samples per second per channel; generateSound divides by it, so a 440 Hz tone repeats every
     * 8000 / 440 ≈ 18.2 frames.
     */
    private final static int SAMPLE_RATE_HZ = 8000;
    private final static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Stereo means each frame is two shorts, which is why the oscillator writes every sample into
     * a pair of adjacent slots.
     */
    private final static int AUDIO_CHANNEL = AudioFormat.CHANNEL_OUT_STEREO;

    /**
     * Position in this list is the scale index used by setScale and submit: 0 to 3, in the order
     * the static block adds them.
     */
    private static final ArrayList<Instrument> INSTRUMENT_LIST = new ArrayList<>();

    static {
        // All four tables use the same thirteen key ids; each table's values are about twice the
        // previous one's (65.406 becomes 130.813), and a table's last value repeats as the next
        // table's first.
        SparseArray<SoundStructure> sound11 = new SparseArray<>();
        // One boxed volume object is shared by every entry and is unboxed for each sample in
        // OscRunnableImp.
        Float vol = 1.0f;
        sound11.put(R.id.buttonC1, new SoundStructure(65.406f,vol));
        sound11.put(R.id.buttonCS, new SoundStructure(69.296f,vol));
        sound11.put(R.id.buttonD1, new SoundStructure(73.416f,vol));
        sound11.put(R.id.buttonDS, new SoundStructure(77.782f,vol));
        sound11.put(R.id.buttonE1, new SoundStructure(82.407f,vol));
        sound11.put(R.id.buttonF1, new SoundStructure(87.307f,vol));
        sound11.put(R.id.buttonFS, new SoundStructure(92.499f,vol));
        sound11.put(R.id.buttonG1, new SoundStructure(97.999f,vol));
        sound11.put(R.id.buttonGS, new SoundStructure(103.826f,vol));
        sound11.put(R.id.buttonA1, new SoundStructure(110.000f,vol));
        sound11.put(R.id.buttonAS, new SoundStructure(116.541f,vol));
        sound11.put(R.id.buttonB1, new SoundStructure(123.471f,vol));
        sound11.put(R.id.buttonC2, new SoundStructure(130.813f,vol));
        INSTRUMENT_LIST.add(
                new Instrument(
                        R.id.radioButtonC2,
                        sound11
                )
        );

        SparseArray<SoundStructure> sound12 = new SparseArray<>();
        sound12.put(R.id.buttonC1, new SoundStructure(130.813f,vol));
        sound12.put(R.id.buttonCS, new SoundStructure(138.591f,vol));
        sound12.put(R.id.buttonD1, new SoundStructure(146.832f,vol));
        sound12.put(R.id.buttonDS, new SoundStructure(155.563f,vol));
        sound12.put(R.id.buttonE1, new SoundStructure(164.814f,vol));
        sound12.put(R.id.buttonF1, new SoundStructure(174.614f,vol));
        sound12.put(R.id.buttonFS, new SoundStructure(184.997f,vol));
        sound12.put(R.id.buttonG1, new SoundStructure(195.998f,vol));
        sound12.put(R.id.buttonGS, new SoundStructure(207.652f,vol));
        sound12.put(R.id.buttonA1, new SoundStructure(220.000f,vol));
        sound12.put(R.id.buttonAS, new SoundStructure(233.082f,vol));
        sound12.put(R.id.buttonB1, new SoundStructure(246.942f,vol));
        sound12.put(R.id.buttonC2, new SoundStructure(261.626f,vol));
        INSTRUMENT_LIST.add(
                new Instrument(
                        R.id.radioButtonC3,
                        sound12
                )
        );

        SparseArray<SoundStructure> sound13 = new SparseArray<>();
        sound13.put(R.id.buttonC1, new SoundStructure(261.62558f,vol));
        sound13.put(R.id.buttonCS, new SoundStructure(277.183f,vol));
        sound13.put(R.id.buttonD1, new SoundStructure(293.66476f,vol));
        sound13.put(R.id.buttonDS, new SoundStructure(311.127f,vol));
        sound13.put(R.id.buttonE1, new SoundStructure(329.62756f,vol));
        sound13.put(R.id.buttonF1, new SoundStructure(349.22824f,vol));
        sound13.put(R.id.buttonFS, new SoundStructure(369.994f,vol));
        sound13.put(R.id.buttonG1, new SoundStructure(391.99423f,vol));
        sound13.put(R.id.buttonGS, new SoundStructure(415.305f,vol));
        sound13.put(R.id.buttonA1, new SoundStructure(440.000f,vol));
        sound13.put(R.id.buttonAS, new SoundStructure(466.164f,vol));
        sound13.put(R.id.buttonB1, new SoundStructure(493.8833f,vol));
        sound13.put(R.id.buttonC2, new SoundStructure(523.25116f,vol));
        INSTRUMENT_LIST.add(
                new Instrument(
                        R.id.radioButtonC4,
                        sound13
                )
        );

        SparseArray<SoundStructure> sound14 = new SparseArray<>();
        sound14.put(R.id.buttonC1, new SoundStructure(523.251f,vol));
        sound14.put(R.id.buttonCS, new SoundStructure(554.365f,vol));
        sound14.put(R.id.buttonD1, new SoundStructure(587.330f,vol));
        sound14.put(R.id.buttonDS, new SoundStructure(622.254f,vol));
        sound14.put(R.id.buttonE1, new SoundStructure(659.255f,vol));
        sound14.put(R.id.buttonF1, new SoundStructure(698.456f,vol));
        sound14.put(R.id.buttonFS, new SoundStructure(739.989f,vol));
        sound14.put(R.id.buttonG1, new SoundStructure(783.991f,vol));
        sound14.put(R.id.buttonGS, new SoundStructure(830.609f,vol));
        sound14.put(R.id.buttonA1, new SoundStructure(880.000f,vol));
        sound14.put(R.id.buttonAS, new SoundStructure(932.328f,vol));
        sound14.put(R.id.buttonB1, new SoundStructure(987.767f,vol));
        sound14.put(R.id.buttonC2, new SoundStructure(1046.502f,vol));
        INSTRUMENT_LIST.add(
                new Instrument(
                        R.id.radioButtonC5,
                        sound14
                )
        );
    }

    /**
     * Idle packs; a pack is either here or in mAudioTrackPackArray, never both, so at most
     * maxStreams keys sound at once.
     */
    private Queue<AudioTrackPack> mQueue = new ArrayDeque<>();
    /**
     * Active packs keyed by the key id given to put, so remove can find the pack for a released
     * key.
     */
    private SparseArray<AudioTrackPack> mAudioTrackPackArray = new SparseArray<>();
    /**
     * Index into INSTRUMENT_LIST, read at each submit, so a change affects only keys pressed
     * afterwards; values outside 0 to 3 make ArrayList.get throw there.
     */
    private int mScale = 0;
    /**
     * Each active pack holds one thread of each pool while its loop runs; both pools get
     * maxStreams threads, matching the number of packs.
     */
    private ExecutorService mExServiceMusicCreate;
    private ExecutorService mExServicePlay;

    public void setScale(int scale){
        mScale = scale;
    }
    public int getScale() {
        return mScale;
    }

    /**
     * One reusable voice: an AudioTrack plus a ring of BUFFER_SIZE sample arrays shared by a
     * producer thread (OscRunnableImp) and a consumer thread (RunnableImp).
     */
    class AudioTrackPack {
        /**
         * Ring length; because the producer stops one slot short of mPlayIndex, at most nine slots
         * hold unplayed audio.
         */
        final int BUFFER_SIZE = 10;

        /**
         * mBufferIndex is written only by the producer and mPlayIndex only by the consumer;
         * volatile lets each thread see the other's latest value.
         */
        volatile int mBufferIndex;
        volatile int mPlayIndex;
        int mBufSize;
        int mId;
        AudioTrack mAudioTrack;
        short[] mAudioBuffers;
        short[][] mBuffer;
        /**
         * Both loops run while this is true; submit sets it and shutdown clears it.
         */
        volatile boolean mIsContinuous;
        SoundStructure mSoundStructure;
        Future<?> mCreateFuture;
        Future<?> mPlayFuture;

        AudioTrackPack() {

            // Platform minimum buffer size for 8000 Hz 16-bit stereo; the same number serves as
            // the track's buffer size and as the short count of each ring slot.
            mBufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE_HZ, AUDIO_CHANNEL, AUDIO_FORMAT);
            mAudioBuffers = new short[mBufSize];

            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE_HZ, AUDIO_CHANNEL, AUDIO_FORMAT, mBufSize, AudioTrack.MODE_STREAM);
            // Each slot holds mBufSize shorts, that is mBufSize / 2 stereo frames.
            mBuffer = new short[BUFFER_SIZE][mBufSize];
        }

        /**
         * Starts the sound for key id from the table selected by mScale; id must be a key of that
         * table, since a missing key leaves mSoundStructure null and the isFreq check then fails.
         */
        void submit(int id) {
            mId = id;
            mIsContinuous = true;
            mSoundStructure = INSTRUMENT_LIST.get(mScale).array.get(mId);

            // Equal indices read as an empty ring to the consumer, so nothing is written to the
            // track until the producer finishes slot 0.
            mBufferIndex = 0;
            mPlayIndex = 0;
            //「再生くり返しとは別スレッドで器を用意する。」
            if (mSoundStructure.isFreq) {
                // Producer and consumer run on separate pools, so sine generation never waits on
                // the consumer's blocking stream write.
                mCreateFuture = mExServiceMusicCreate.submit(
                        new OscRunnableImp().set(this)
                );

                mPlayFuture = mExServicePlay.submit(new RunnableImp().set(this));
            } else {
                // Library sounds start no threads, which is why shutdown skips the future waits
                // for them.
                MusicLibrary.getInstanse().playSE(mSoundStructure.musicLibraryId);
            }
        }

        /**
         * Mute before pausing. Clearing mIsContinuous ends both loops and frees their pool
         * threads; this waits for them, so the pack is idle when it is handed out again.
         */
        void shutdown() {
            // Volume drops to zero before pause so the track's tail is silent; an
            // IllegalStateException from pause is only printed.
            if (mSoundStructure.isFreq) {
                changeVolume(mAudioTrack, 0.0f);
                try {
                    mAudioTrack.pause();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                MusicLibrary.getInstanse().stopSE(mSoundStructure.musicLibraryId);
            }
            // Cleared after the output is stopped; both loops test it on every pass and then end.
            mIsContinuous = false;
            if (mSoundStructure.isFreq) {
                try {
                    // A failure inside either task surfaces here as ExecutionException and is only
                    // printed.
                    mCreateFuture.get();
                    mPlayFuture.get();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Consumer: writes each filled ring slot to the track in ring order.
     */
    class RunnableImp implements Runnable{
        private AudioTrackPack mPack;
        @Override
        public void run() {
            // flush drops any data still queued from the pack's previous use before play starts
            // again.
            mPack.mAudioTrack.flush();
            try {
                mPack.mAudioTrack.play();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // Restores full volume, undoing the zero that shutdown set at this pack's last stop.
            changeVolume(mPack.mAudioTrack, 1.0f);
            for (; mPack.mIsContinuous; ) {
                // Equal indices mean no filled slot; the loop then spins without sleeping until
                // the producer advances.
                if(mPack.mPlayIndex != mPack.mBufferIndex) {
                    mPack.mAudioTrack.write(mPack.mBuffer[mPack.mPlayIndex], 0, mPack.mBuffer[mPack.mPlayIndex].length);
                    // After slot 9 the index wraps to 0.
                    mPack.mPlayIndex = (mPack.mPlayIndex + 1) % mPack.BUFFER_SIZE;
                }
            }
        }
        RunnableImp set(AudioTrackPack ap){
            mPack = ap;
            return this;
        }
    }

    /**
     * maxStreams sets how many keys can sound at once; each gets its own pack and track.
     */
    public AudioTrackUtil(final int maxStreams) {
        setup(maxStreams);
    }

    private void setup(final int maxStreams) {
        Logger.d("set up audio resources.");
        mQueue.clear();
        for(int i = 0 ; i < maxStreams ; i++) {
            mQueue.add(new AudioTrackPack());
        }
        mAudioTrackPackArray.clear();

        mExServicePlay = Executors.newFixedThreadPool(maxStreams);
        mExServiceMusicCreate = Executors.newFixedThreadPool(maxStreams);
    }

    /**
     * Idle packs are released directly; active ones are shut down first so their threads have
     * returned before the track is released. The pools are shut down last, when none of their
     * tasks is still running.
     */
    public void teardown() {
        Logger.d("tear down audio resources.");
        for (AudioTrackPack pack : mQueue) {
            pack.mAudioTrack.release();
        }
        mQueue.clear();
        for(int i = 0 ; i < mAudioTrackPackArray.size() ; i++) {
            int key = mAudioTrackPackArray.keyAt(i);
            mAudioTrackPackArray.get(key).shutdown();
            mAudioTrackPackArray.get(key).mAudioTrack.release();
        }
        mAudioTrackPackArray.clear();

        mExServiceMusicCreate.shutdown();
        mExServicePlay.shutdown();
    }

    /**
     * Returns the same minimum buffer size each pack uses, divided by 32.
     */
    public static int getMinBufferTime() {
        return AudioTrack.getMinBufferSize(SAMPLE_RATE_HZ, AUDIO_CHANNEL, AUDIO_FORMAT) / 32;
    }

    public static ArrayList<Instrument> getInstrument() {
        return INSTRUMENT_LIST;
    }

    /**
     * Producer: fills the ring with a sine wave at the key's frequency until mIsContinuous is
     * cleared.
     */
    class OscRunnableImp implements Runnable{
        private AudioTrackPack mPack;

        @Override
        public void run() {
            double sample;
            double frequency;
            // Counts frames across all slots, so the wave continues without a phase jump from one
            // slot into the next.
            int sampleIndex = 0;
            double volume = 0.0f;

            //サイン波を調整する。
            for (; mPack.mIsContinuous; ) {
                // Example: with mBufferIndex 8 and mPlayIndex 0 the producer fills slot 8 and
                // moves to 9; at 9 the next index is 0, equal to mPlayIndex, so it sleeps.
                int nextBufferIndex = (mPack.mBufferIndex + 1) % mPack.BUFFER_SIZE;
                if (nextBufferIndex != mPack.mPlayIndex ) {//自分が再生しようとしているバッファ以外にだけ、書き込める。
                    // Steps by two shorts, one stereo frame per pass, writing the same value to
                    // left and right.
                    for (int i = 0; i < mPack.mBuffer[mPack.mBufferIndex].length; i += 2) {
                        // Volume and frequency are reread for every frame from the pack's
                        // SoundStructure.
                        volume = mPack.mSoundStructure.volume;
                        frequency = mPack.mSoundStructure.base;
                        sample = generateSound(frequency, sampleIndex++);
                        // sin gives -1 to 1, so with volume 1.0 the sample spans -32767 to 32767
                        // and fits a short.
                        short out = (short) (sample * volume * Short.MAX_VALUE);
                        mPack.mBuffer[mPack.mBufferIndex][i + 1] = out;
                        mPack.mBuffer[mPack.mBufferIndex][i] = out;

                    }
                    mPack.mBufferIndex = nextBufferIndex;
                } else {
                    try {
                        // The ring is full; this waits a millisecond for the consumer instead of
                        // spinning.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        private double generateSound(double frequency, double sampleIndex) {
            // Phase for frame n is 2π·f·n / 8000; for f = 440 and n = 100 that is about 34.6
            // radians.
            return Math.sin(2 * Math.PI * frequency * sampleIndex / SAMPLE_RATE_HZ);
        }

        OscRunnableImp set(AudioTrackPack ap){
            mPack = ap;
            return this;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void changeVolume(@NonNull AudioTrack audioTrack, float volume) {
        // setVolume exists from API 21; older versions pass the same level for each channel to
        // setStereoVolume.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.setVolume(volume);
        } else {
            //noinspection deprecation
            audioTrack.setStereoVolume(volume, volume);
        }
    }

    /**
     * Starts key id if an idle pack is left; when all packs are in use the call does nothing.
     */
    public void put(int id) {
        AudioTrackPack track = mQueue.poll();
        if(track != null) {
            mAudioTrackPackArray.put(id, track);
            track.submit(id);
        }
    }

    /**
     * Stops key id and returns its pack for reuse; an id with no active pack is ignored.
     */
    public void remove(int id) {
        AudioTrackPack track = mAudioTrackPackArray.get(id);
        if(track != null) {
            mAudioTrackPackArray.remove(id);
            track.shutdown();
            mQueue.add(track);
        }
    }
}
