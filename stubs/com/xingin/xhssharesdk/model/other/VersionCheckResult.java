/*
 * Stand-in for the Xiaohongshu share SDK's version check result (the SDK is not served).
 */
package com.xingin.xhssharesdk.model.other;

public class VersionCheckResult {

    public static final int NOT_INSTALLED = 1;

    public final int checkResultCode;

    public VersionCheckResult(int checkResultCode) {
        this.checkResultCode = checkResultCode;
    }
}
