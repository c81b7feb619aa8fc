/*
 * Stand-in for the Xiaohongshu share SDK (not served): whether the installed Xiaohongshu app can
 * take a note.
 */
package com.xingin.xhssharesdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.xingin.xhssharesdk.model.other.VersionCheckResult;

public final class XhsShareSdkTools {

    public static final String XHS_PACKAGE = "com.xingin.xhs";

    private XhsShareSdkTools() {
    }

    /** checkResultCode 0 when the Xiaohongshu app is installed, NOT_INSTALLED otherwise. */
    public static VersionCheckResult isSupportShareNote(Context context) {
        try {
            // This checks installation only; the SDK also checks the app's version.
            context.getPackageManager().getPackageInfo(XHS_PACKAGE, 0);
            return new VersionCheckResult(0);
        } catch (PackageManager.NameNotFoundException e) {
            return new VersionCheckResult(VersionCheckResult.NOT_INSTALLED);
        }
    }
}
