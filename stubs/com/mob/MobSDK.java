/*
 * Stand-in for MobSDK (not served): holds the application context that ShareSDK's platforms use.
 */
package com.mob;

import android.content.Context;

public final class MobSDK {

    private static Context context;

    private MobSDK() {
    }

    /** Called once by the app at start, before any platform is used. */
    public static void init(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }
}
