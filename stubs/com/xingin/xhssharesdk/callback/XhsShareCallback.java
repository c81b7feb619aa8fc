/*
 * Stand-in for the Xiaohongshu share SDK's share callback (the SDK is not served).
 */
package com.xingin.xhssharesdk.callback;

public interface XhsShareCallback {

    void onSuccess(String resultJsonStr);

    void onError(String requestId, int errorCode, String errorMessage, Throwable throwable);

    void onError2(String requestId, int errorCode, int subCode, String errorMessage, Throwable throwable);
}
