package com.quasavo.acoustictraining.util;

import android.util.Log;

/*
 *ログを出力するUtilityクラス。
 *TAG は「PianoLessons」
 *
 */

public class Logger {

    final static String TAG = "PianoLessons";

    /**
     * Skips the frames of getStackTrace, callerPlace and the e/w/d/i/v method, leaving the caller of
     * Logger. Calling callerPlace from any other depth shifts the frame.
     */
    final static int CALLER_CLASS_INDEX = 4;

    private Logger(){}

    private static String callerPlace(){
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        return ste[CALLER_CLASS_INDEX].getClassName()
                + "/" + ste[CALLER_CLASS_INDEX].getMethodName()
                +"(" + ste[CALLER_CLASS_INDEX].getLineNumber() +")";
    }

    public static void e(String log){
        Log.e(TAG, callerPlace() +":"+log);
    }
    public static void w(String log){
        Log.w(TAG, callerPlace() +":"+log);
    }
    public static void d(String log){
        Log.d(TAG, callerPlace() +":"+log);
    }
    public static void i(String log){
        Log.i(TAG, callerPlace() +":"+log);
    }
    public static void v(String log){
        Log.v(TAG, callerPlace() +":"+log);
    }
}
