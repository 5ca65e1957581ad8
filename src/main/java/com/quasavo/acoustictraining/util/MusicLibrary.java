/*
 * Plays short effect sounds through a SoundPool and one looping background track through a
 * MediaPlayer, shared through the static instance. setup loads each raw resource id and keeps its
 * SoundPool sound id in mSoundPoolMap; playSE looks that up and stores the returned stream id in
 * mSoundPoolPlayMap, which stopSE, pauseSE and resumeSE use. Volumes come from the stored mute
 * flag and apply only when a sound or track starts. setup must run before any effect call, and
 * teardown releases the pool until setup runs again.
 */
package com.quasavo.acoustictraining.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MusicLibrary {

    static final MusicLibrary mInstanse = new MusicLibrary();
    public static MusicLibrary getInstanse() {
        return mInstanse;
    }

    // SEの音声管理に必要な情報。
    private SoundPool mSoundPool;
    /**
     * Resource id to the sound id returned by SoundPool.load.
     */
    private Map<Integer,Integer> mSoundPoolMap;
    /**
     * Resource id to the stream id of its latest play; playing the same id again replaces the
     * stored stream id, so stop, pause and resume reach only the newest stream.
     */
    private Map<Integer,Integer> mSoundPoolPlayMap;
    private float mVolume = 1.0f;

    // BGMの音声管理に必要な情報。
    private float mMusicVolume = 1.0f;
    private MediaPlayer mPlayer;

    public MusicLibrary() {
        mSoundPoolMap = new HashMap<>();
        mSoundPoolPlayMap = new HashMap<>();
        mPlayer = null;
    }

    /* SEの音声管理 ======================================================================================== */

    public void setup(Context context, int[] idList) {
        // The pool can play as many streams at once as resources were loaded.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSoundPool = new SoundPool.Builder()
                    // ストリーム数を指定
                    .setMaxStreams(idList.length)
                    // ゲーム用のオーディオ属性を設定
                    .setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_GAME )
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build()
                    ).build();
        } else {
            mSoundPool = new SoundPool(idList.length, AudioManager.STREAM_MUSIC, 0);
        }

        for(int id : idList){
            int soundId = mSoundPool.load(context, id, 1);
            mSoundPoolMap.put(id, soundId);
        }
        // Stream ids belong to the pool that played them, so entries from any earlier setup are
        // dropped.
        mSoundPoolPlayMap.clear();

        setMuteState(context);
    }

    public void setMuteState(Context context) {
        final boolean isMuted = getSoundMute(context);
        // Mute sets both levels to zero; otherwise both return to 1.0, overwriting any rate set
        // through setSEVolume or setMusicVolume.
        if(isMuted){
            mVolume = 0.0f;
            mMusicVolume = 0.0f;
        } else {
            mVolume = 1.0f;
            mMusicVolume = 1.0f;
        }
    }

    public void setSEVolume(float volumeRate) {
        mVolume = volumeRate;
    }

    /**
     * An id not loaded by setup is ignored; loop and rate go straight to SoundPool.play, and
     * playSE(id) asks for no repeat at normal speed.
     */
    public void playSE(int id, int loop, float rate) {
        Integer soundId = mSoundPoolMap.get(id);
        if(soundId != null) {
            int streamId = mSoundPool.play(soundId, mVolume, mVolume, 0, loop, rate);
            mSoundPoolPlayMap.put(id, streamId);
        }
    }

    public void playSE(int id) {
        playSE(id, 0, 1.0f);
    }

    public void stopSE(int id) {
        Integer streamId = mSoundPoolPlayMap.get(id);
        if(streamId != null) {
            // The entry is removed first, so a second stopSE for the same id does nothing.
            mSoundPoolPlayMap.remove(id);
            mSoundPool.pause(streamId);
            mSoundPool.stop(streamId);
        }
    }

    public void pauseSE(int id) {
        Integer streamId = mSoundPoolPlayMap.get(id);
        if(streamId != null) {
            mSoundPool.pause(streamId);
        }
    }

    public void resumeSE(int id) {
        Integer streamId = mSoundPoolPlayMap.get(id);
        if(streamId != null) {
            mSoundPool.resume(streamId);
        }
    }

    public void playMusic(Context context, int id){
        // Any earlier player is stopped and released before a new one is created, so only one
        // track plays.
        stopMusic();
        mPlayer = MediaPlayer.create(context, id);
        mPlayer.setLooping(true);

        mPlayer.setVolume(mMusicVolume, mMusicVolume);
        mPlayer.start();
    }

    public void setMusicVolume(float rate){
        mMusicVolume = rate;
    }

    public void stopMusic(){
        if(mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void pauseMusic(){
        if(mPlayer != null) {
            mPlayer.pause();
        }
    }

    /**
     * Resumes after pauseMusic; it needs an existing player, so it cannot follow stopMusic or come
     * before the first playMusic.
     */
    public void playMusic(){
        mPlayer.start();
    }

    public void teardown(){
        // stopSE removes entries, so iterate over a copy of the keys
        for(Integer resourceId : new ArrayList<>(mSoundPoolPlayMap.keySet())) {
            stopSE(resourceId);
        }

        mSoundPoolPlayMap.clear();
        // After this the pool is released, so setup must run again before playSE.
        for(Integer resourceId : mSoundPoolMap.keySet()) {
            mSoundPool.unload(mSoundPoolMap.get(resourceId));
        }
        mSoundPoolMap.clear();
        mSoundPool.release();
    }

    /**
     * A missing flag reads as false, so sound starts unmuted.
     */
    private boolean getSoundMute(Context context){
        String PREF_NAME = "TetrisInformation";
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("SoudMute", false);
    }
}
