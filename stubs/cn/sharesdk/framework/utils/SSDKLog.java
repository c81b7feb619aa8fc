/*
 * Stand-in for ShareSDK's log (ShareSDK is not served): b() gives the logger, which writes to
 * android.util.Log.
 */
package cn.sharesdk.framework.utils;

import android.util.Log;

public final class SSDKLog {

    private static final String TAG = "ShareSDK";
    private static final SSDKLog LOGGER = new SSDKLog();

    private SSDKLog() {
    }

    public static SSDKLog b() {
        return LOGGER;
    }

    public void a(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public void a(String format, Object... args) {
        Log.i(TAG, args.length == 0 ? format : String.format(format, args));
    }

    public void b(String message) {
        Log.d(TAG, message);
    }

    public void c(Throwable throwable) {
        Log.e(TAG, "", throwable);
    }
}
