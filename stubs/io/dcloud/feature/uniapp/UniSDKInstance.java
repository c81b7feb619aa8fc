/*
 * Stand-in for uni-app's UniSDKInstance (the host that loads these plug-ins is not served).
 * The host creates one per page, on the page's Activity, and hands it to each module.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context mContext;

    public UniSDKInstance(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
