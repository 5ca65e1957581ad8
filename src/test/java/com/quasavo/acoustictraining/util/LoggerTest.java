/*
 * Checks that each of Logger's five level methods writes one log entry under the tag PianoLessons,
 * at the matching Android priority and in call order, with the message at the end after "):".
 */
package com.quasavo.acoustictraining.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void eachLevelLogsUnderTheTagWithTheMessage() {
        Logger.e("one");
        Logger.w("two");
        Logger.d("three");
        Logger.i("four");
        Logger.v("five");

        // The caller's place before the message depends on the runtime's stack, so only its
        // separator is checked.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PianoLessons");
        String[] messages = {"one", "two", "three", "four", "five"};
        int[] levels = {Log.ERROR, Log.WARN, Log.DEBUG, Log.INFO, Log.VERBOSE};
        // Exactly five entries: Robolectric starts each test with an empty log, so any extra entry
        // under the tag fails here.
        assertEquals(messages.length, logs.size());
        for (int i = 0; i < messages.length; i++) {
            assertEquals(levels[i], logs.get(i).type);
            assertTrue(logs.get(i).msg, logs.get(i).msg.endsWith("):" + messages[i]));
        }
    }
}
