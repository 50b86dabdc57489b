/*
 * Stand-in for the log class of the native JY face-detection SDK (com.jyface.so), which cannot be had:
 * hands its debug lines on to android.util.Log.
 */
package com.jyface.so;

public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
