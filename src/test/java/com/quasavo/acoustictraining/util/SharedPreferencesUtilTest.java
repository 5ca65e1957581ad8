package com.quasavo.acoustictraining.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        mUtil.writeScale(mContext, R.id.radioButtonC4);
        mUtil.writeOnpu(mContext, R.id.buttonFS);
        mUtil.writeReferenceMode(mContext, true);
        mUtil.writeAutoMode(mContext, true);
        mUtil.writeTrainingScaleC2(mContext, true);
        mUtil.writeTrainingScaleC3(mContext, true);
        mUtil.writeTrainingScaleC4(mContext, true);
        mUtil.writeTrainingScaleC5(mContext, true);

        assertEquals(R.id.radioButtonC4, mUtil.readScale(mContext));
        assertEquals(R.id.buttonFS, mUtil.readOnpu(mContext));
        assertTrue(mUtil.readReferenceMode(mContext));
        assertTrue(mUtil.readAutoMode(mContext));
        assertTrue(mUtil.readTrainingScaleC2(mContext));
        assertTrue(mUtil.readTrainingScaleC3(mContext));
        assertTrue(mUtil.readTrainingScaleC4(mContext));
        assertTrue(mUtil.readTrainingScaleC5(mContext));
    }
}
