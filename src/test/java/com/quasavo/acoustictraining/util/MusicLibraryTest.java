/*
 * Tests MusicLibrary's sound effects on a SoundPool and its looping background music on a
 * MediaPlayer under Robolectric. A shadow records the pause, resume, stop and unload calls made on
 * the pool. Both private players are reached through reflection by field name, so renaming
 * mSoundPool or mPlayer breaks these tests. Ids never passed to setup must be ignored, a saved
 * mute flag must silence effects, and a music volume set beforehand must reach the player.
 */
package com.quasavo.acoustictraining.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicLibraryTest.RecordingSoundPool.class)
public class MusicLibraryTest {

    /**
     * Resource ids for the tests: setup loads only SE_A and SE_B, NOT_LOADED is never loaded, and
     * MUSIC is the music source given media info.
     */
    private static final int SE_A = 0x7f0a0001;
    private static final int SE_B = 0x7f0a0002;
    private static final int NOT_LOADED = 0x7f0a0003;
    private static final int MUSIC = 0x7f0a0004;

    /** Robolectric's SoundPool shadow, which also records the calls on streams and sounds. */
    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {
        /**
         * Kept in call order, so both which calls were made and their sequence can be checked.
         */
        final List<String> mCalls = new ArrayList<>();

        @Implementation
        protected void pause(int streamId) {
            mCalls.add("pause " + streamId);
        }

        @Implementation
        protected void resume(int streamId) {
            mCalls.add("resume " + streamId);
        }

        @Implementation
        protected void stop(int streamId) {
            mCalls.add("stop " + streamId);
        }

        @Implementation
        protected boolean unload(int soundId) {
            mCalls.add("unload " + soundId);
            return true;
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();

    private RecordingSoundPool soundPoolOf(MusicLibrary library) {
        SoundPool pool = ReflectionHelpers.getField(library, "mSoundPool");
        return (RecordingSoundPool) shadowOf(pool);
    }

    @Test
    public void soundEffectsPlayPauseResumeStopAndUnload() {
        MusicLibrary library = new MusicLibrary();
        library.setup(mContext, new int[]{SE_A, SE_B});
        RecordingSoundPool pool = soundPoolOf(library);

        library.playSE(SE_B);
        library.playSE(NOT_LOADED);
        library.pauseSE(SE_B);
        library.resumeSE(SE_B);
        library.pauseSE(NOT_LOADED);
        library.stopSE(SE_B);
        library.resumeSE(SE_B);
        library.playSE(SE_A);
        library.teardown();

        assertTrue(pool.wasResourcePlayed(SE_A));
        assertFalse(pool.wasResourcePlayed(NOT_LOADED));
        ShadowSoundPool.Playback playback = pool.getResourcePlaybacks(SE_B).get(0);
        // With no saved mute flag, the effect plays at full volume.
        assertEquals(1.0f, playback.leftVolume, 0);
        // The shadow starts every stream as stream 1.
        assertEquals(List.of("pause 1", "resume 1", "pause 1", "stop 1", "pause 1", "stop 1"),
                pool.mCalls.subList(0, 6));
        // Teardown unloads both loaded sounds in an order not fixed here, so the unloads are
        // compared as a set.
        assertEquals(Set.of("unload 1", "unload 2"), Set.copyOf(pool.mCalls.subList(6, 8)));
        // The calls above are all of them: stopSE gives pause then stop, resuming a stopped effect
        // gives nothing, teardown stops A's stream before unloading, and NOT_LOADED never reaches
        // the pool.
        assertEquals(8, pool.mCalls.size());
    }

    @Test
    public void savedMuteFlagSilencesSoundEffects() {
        // The flag is saved under the file and key names as spelled, before setup; commit writes
        // it at once so the library can read it.
        mContext.getSharedPreferences("TetrisInformation", Context.MODE_PRIVATE)
                .edit().putBoolean("SoudMute", true).commit();
        MusicLibrary library = new MusicLibrary();
        library.setup(mContext, new int[]{SE_A});

        library.playSE(SE_A);

        ShadowSoundPool.Playback playback = soundPoolOf(library).getResourcePlaybacks(SE_A).get(0);
        assertEquals(0.0f, playback.leftVolume, 0);
        assertEquals(0.0f, playback.rightVolume, 0);
    }

    @Test
    public void backgroundMusicLoopsAtTheMusicVolume() {
        // ShadowMediaPlayer needs media info for the source URI before it can prepare it; here the
        // source is 60000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + mContext.getPackageName() + "/" + MUSIC),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        MusicLibrary library = new MusicLibrary();
        // Set before playMusic, and the new player must pick it up.
        library.setMusicVolume(0.5f);

        library.playMusic(mContext, MUSIC);
        MediaPlayer player = ReflectionHelpers.getField(library, "mPlayer");
        ShadowMediaPlayer shadow = shadowOf(player);
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());
        assertEquals(MUSIC, shadow.getSourceResId());
        assertEquals(0.5f, shadow.getLeftVolume(), 0);

        library.pauseMusic();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());
        // With no arguments, playMusic resumes the same paused player, whose shadow now reports
        // STARTED.
        library.playMusic();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        library.stopMusic();
        // END is the state after release, so stopping also frees the player.
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
    }
}
