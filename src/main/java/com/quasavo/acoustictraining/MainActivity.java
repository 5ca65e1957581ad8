/*
 * Runs the keyboard screen. Each key view listed in the first tone table gets one touch listener,
 * which starts that key's tone in AudioTrackUtil on press and stops it on lift or cancel. The
 * octave radio group picks the table AudioTrackUtil plays from and saves the choice. The
 * AudioTrackUtil is made before any listener is attached and is torn down when the screen is
 * destroyed.
 */
package com.quasavo.acoustictraining;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.quasavo.acoustictraining.util.AudioTrackUtil;
import com.quasavo.acoustictraining.util.SharedPreferencesUtil;

import java.util.ArrayList;

/**
 * The keyboard: touching a key sounds its tone in the chosen octave until the key is lifted.
 */
public class MainActivity extends Activity {

    /**
     * How many notes can sound at once.
     */
    private static final int MAX_STREAMS = 3;

    private AudioTrackUtil mAudioTrackUtil;

    /**
     * The view id is the key for both put and remove, so a note stops only on an event from the
     * view that started it.
     */
    private final View.OnTouchListener mKeyListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mAudioTrackUtil.put(view.getId());
                    break;
                case MotionEvent.ACTION_UP:
                // Cancel counts as a lift; without it, a gesture taken over by a parent view would
                // leave the note sounding.
                case MotionEvent.ACTION_CANCEL:
                    mAudioTrackUtil.remove(view.getId());
                    break;
            }
            // Lets the button show its pressed state.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAudioTrackUtil = new AudioTrackUtil(MAX_STREAMS);

        // Every table has the same 13 key ids.
        SparseArray<AudioTrackUtil.SoundStructure> keys = AudioTrackUtil.getInstrument().get(0).getArray();
        // Each id in that table needs a view in activity_main, because findViewById's result is
        // used without a check.
        for (int i = 0; i < keys.size(); i++) {
            findViewById(keys.keyAt(i)).setOnTouchListener(mKeyListener);
        }

        RadioGroup scaleGroup = findViewById(R.id.radioGroupScale);
        scaleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setScale(checkedId);
                SharedPreferencesUtil.getInstance().writeScale(MainActivity.this, checkedId);
            }
        });
        // The listener is set first so that the restored octave goes through setScale;
        // RadioGroup.check fires the listener only when the checked button changes.
        scaleGroup.check(SharedPreferencesUtil.getInstance().readScale(this));
    }

    /**
     * Sets the scale whose table is selected by the radio button radioButtonId.
     */
    private void setScale(int radioButtonId) {
        ArrayList<AudioTrackUtil.Instrument> instruments = AudioTrackUtil.getInstrument();
        for (int i = 0; i < instruments.size(); i++) {
            // The table whose name equals the radio id is chosen; with no match, the scale stays
            // as it was.
            if (instruments.get(i).getName() == radioButtonId) {
                mAudioTrackUtil.setScale(i);
            }
        }
    }

    @Override
    protected void onDestroy() {
        mAudioTrackUtil.teardown();
        super.onDestroy();
    }
}
