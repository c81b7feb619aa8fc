/*
 * Stand-in for uni-app's UniModule, the base class of a native module (the uni-app SDK is not served).
 * The host attaches the page's UniSDKInstance and forwards the Activity's life-cycle calls.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {

    protected UniSDKInstance mUniSDKInstance;

    /** Called by the host when it binds the module to a page. */
    public void attachInstance(UniSDKInstance instance) {
        this.mUniSDKInstance = instance;
    }

    public void onActivityCreate() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
