/*
 * Checks the singleton preference store: unsaved settings read back as their defaults, and each
 * saved value reads back from its own key. Robolectric gives each test fresh preferences, so the
 * defaults test is not affected by the other test's writes.
 */
package com.quasavo.acoustictraining.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.quasavo.acoustictraining.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferencesUtil mUtil = SharedPreferencesUtil.getInstance();

    @Test
    public void unsavedKeysGiveTheirDefaults() {
        // Defaults are the C2 octave button, the buttonC2 key, and every flag off.
        assertEquals(R.id.radioButtonC2, mUtil.readScale(mContext));
        assertEquals(R.id.buttonC2, mUtil.readOnpu(mContext));
        assertFalse(mUtil.readReferenceMode(mContext));
        assertFalse(mUtil.readAutoMode(mContext));
        assertFalse(mUtil.readTrainingScaleC2(mContext));
        assertFalse(mUtil.readTrainingScaleC3(mContext));
        assertFalse(mUtil.readTrainingScaleC4(mContext));
        assertFalse(mUtil.readTrainingScaleC5(mContext));
    }

    @Test
    public void eachSettingIsReadBackAsSaved() {
        // The octave and the key are saved as view ids and must come back unchanged.
        mUtil.writeScale(mContext, R.id.radioButtonC4);
        mUtil.writeOnpu(mContext, R.id.buttonFS);
        assertEquals(R.id.radioButtonC4, mUtil.readScale(mContext));
        assertEquals(R.id.buttonFS, mUtil.readOnpu(mContext));

        // Neighbouring flags get opposite values, both ways round, so that a mixed-up key shows.
        for (boolean on : new boolean[]{true, false}) {
            // The second pass flips every flag, so a value left from the first pass, or a write
            // that does nothing, fails.
            mUtil.writeReferenceMode(mContext, on);
            mUtil.writeAutoMode(mContext, !on);
            mUtil.writeTrainingScaleC2(mContext, on);
            mUtil.writeTrainingScaleC3(mContext, !on);
            mUtil.writeTrainingScaleC4(mContext, on);
            mUtil.writeTrainingScaleC5(mContext, !on);

            assertEquals(on, mUtil.readReferenceMode(mContext));
            assertEquals(!on, mUtil.readAutoMode(mContext));
            assertEquals(on, mUtil.readTrainingScaleC2(mContext));
            assertEquals(!on, mUtil.readTrainingScaleC3(mContext));
            assertEquals(on, mUtil.readTrainingScaleC4(mContext));
            assertEquals(!on, mUtil.readTrainingScaleC5(mContext));
        }
    }
}
