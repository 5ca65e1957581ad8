/*
 * Saves and restores the user's last selections as int and boolean entries in one private
 * preferences file, through a single shared instance. Each public read and write pair names one
 * key and calls the typed private helper, which opens the file from the given Context on every
 * call. Writes use apply, so a new value is visible to reads at once while the disk write finishes
 * in the background.
 */
package com.quasavo.acoustictraining.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.quasavo.acoustictraining.R;

public class SharedPreferencesUtil {
    /**
     * Created eagerly; the private constructor leaves getInstance as the way to reach it.
     */
    private static final SharedPreferencesUtil mSharedPreferencesUtil = new SharedPreferencesUtil();

    private static final String FILE_NAME = "ACOUSTIC_TRAINING_PREFERENCES";

    /**
     * Each key holds one type; reading it through the other type's helper makes SharedPreferences
     * throw ClassCastException.
     */
    private final String KEY_LAST_SCALE = "KEY_LAST_SCALE";
    private final String KEY_LAST_ONPU = "KEY_LAST_ONPU";
    private final String KEY_LAST_REFERENCE_MODE = "KEY_LAST_REFERENCE_MODE";
    private final String KEY_LAST_AUTO_MODE = "KEY_LAST_AUTO_MODE";
    private final String KEY_LAST_TRAINING_SCALE_C2 = "KEY_LAST_TRAINING_SCALE_C2";
    private final String KEY_LAST_TRAINING_SCALE_C3 = "KEY_LAST_TRAINING_SCALE_C3";
    private final String KEY_LAST_TRAINING_SCALE_C4 = "KEY_LAST_TRAINING_SCALE_C4";
    private final String KEY_LAST_TRAINING_SCALE_C5 = "KEY_LAST_TRAINING_SCALE_C5";

    private SharedPreferencesUtil() {

    }

    public static SharedPreferencesUtil getInstance() {
        return mSharedPreferencesUtil;
    }

    /**
     * Each call gets its own editor, and apply makes the value readable in this process
     * immediately.
     */
    private void write(@NonNull Context context, @NonNull String key, int data) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, data);
        editor.apply();
    }

    /**
     * Returns defaultValue when the key has never been written.
     */
    private int read(@NonNull Context context, @NonNull String key, int defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getInt(key, defaultValue);
    }

    private void write(@NonNull Context context, @NonNull String key, boolean data) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, data);
        editor.apply();
    }

    private boolean read(@NonNull Context context, @NonNull String key, boolean defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defaultValue);
    }

    public void writeScale(Context context, int scale) {
        write(context, KEY_LAST_SCALE, scale);
    }
    public int readScale(Context context) {
        // Defaults to the radio-button id that names the first entry of AudioTrackUtil's
        // instrument list.
        return read(context, KEY_LAST_SCALE, R.id.radioButtonC2);
    }

    public void writeOnpu(Context context, int onpu) {
        write(context, KEY_LAST_ONPU, onpu);
    }
    public int readOnpu(Context context) {
        // Defaults to the id of the last key in each instrument table.
        return read(context, KEY_LAST_ONPU, R.id.buttonC2);
    }

    public void writeReferenceMode(Context context, boolean isReferenceMode) {
        write(context, KEY_LAST_REFERENCE_MODE, isReferenceMode);
    }
    public boolean readReferenceMode(Context context) {
        // The mode flags read false until first saved.
        return read(context, KEY_LAST_REFERENCE_MODE, false);
    }

    public void writeAutoMode(Context context, boolean isAutoMode) {
        write(context, KEY_LAST_AUTO_MODE, isAutoMode);
    }

    public boolean readAutoMode(Context context) {
        return read(context, KEY_LAST_AUTO_MODE, false);
    }
    /**
     * One flag per range, matching the four radio-button ids in AudioTrackUtil; each reads false
     * until written.
     */
    public void writeTrainingScaleC2(Context context, boolean isTrainingScaleC2) {
        write(context, KEY_LAST_TRAINING_SCALE_C2, isTrainingScaleC2);
    }

    public boolean readTrainingScaleC2(Context context) {
        return read(context, KEY_LAST_TRAINING_SCALE_C2, false);
    }

    public void writeTrainingScaleC3(Context context, boolean isTrainingScaleC3) {
        write(context, KEY_LAST_TRAINING_SCALE_C3, isTrainingScaleC3);
    }

    public boolean readTrainingScaleC3(Context context) {
        return read(context, KEY_LAST_TRAINING_SCALE_C3, false);
    }

    public void writeTrainingScaleC4(Context context, boolean isTrainingScaleC4) {
        write(context, KEY_LAST_TRAINING_SCALE_C4, isTrainingScaleC4);
    }

    public boolean readTrainingScaleC4(Context context) {
        return read(context, KEY_LAST_TRAINING_SCALE_C4, false);
    }

    public void writeTrainingScaleC5(Context context, boolean isTrainingScaleC5) {
        write(context, KEY_LAST_TRAINING_SCALE_C5, isTrainingScaleC5);
    }

    public boolean readTrainingScaleC5(Context context) {
        return read(context, KEY_LAST_TRAINING_SCALE_C5, false);
    }

}
