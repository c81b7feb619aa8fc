/*
 * Stand-in for the Xiaohongshu share SDK (not served; neither is the Xiaohongshu app).
 * registerApp accepts any non-empty app key. shareNote hands the note's title, content and
 * resources to the Xiaohongshu app as an ACTION_SEND Intent and reports onSuccess with a JSON of
 * what it sent. The app answers a later outcome (such as the user cancelling) through
 * onShareResult, which reaches the share callback as onError/onError2.
 */
package com.xingin.xhssharesdk.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.xingin.xhssharesdk.XhsShareSdkTools;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

public final class XhsShareSdk {

    public static final int ERROR_NOT_REGISTERED = -20100001;
    public static final int ERROR_INVALID_APP_KEY = -20100002;
    public static final int ERROR_SHARE_FAILED = -20400001;

    private static String appKey;
    private static XhsShareGlobalConfig globalConfig;
    private static XhsShareCallback shareCallback;
    private static String lastRequestId;

    private XhsShareSdk() {
    }

    public static void registerApp(Context context, String key, XhsShareGlobalConfig config,
                                   XhsShareRegisterCallback callback) {
        if (TextUtils.isEmpty(key)) {
            callback.onError(ERROR_INVALID_APP_KEY, "app key is empty", null);
            return;
        }
        appKey = key;
        globalConfig = config;
        callback.onSuccess();
    }

    public static void setShareCallback(XhsShareCallback callback) {
        shareCallback = callback;
    }

    public static void shareNote(Context context, XhsNote note) {
        String requestId = UUID.randomUUID().toString();
        lastRequestId = requestId;
        XhsShareCallback callback = shareCallback;
        if (appKey == null) {
            fail(callback, requestId, ERROR_NOT_REGISTERED, "registerApp was not called", null);
            return;
        }
        try {
            ArrayList<Uri> resources = new ArrayList<>();
            JSONObject sent = new JSONObject();
            sent.put("requestId", requestId);
            sent.put("title", note.getTitle());
            sent.put("content", note.getContent());
            if (note.getVideoInfo() != null) {
                resources.add(note.getVideoInfo().getVideo().getUri());
                sent.put("video", note.getVideoInfo().getVideo().getUri().toString());
                if (note.getVideoInfo().getCover() != null) {
                    resources.add(note.getVideoInfo().getCover().getUri());
                    sent.put("cover", note.getVideoInfo().getCover().getUri().toString());
                }
            }
            if (note.getImageInfo() != null) {
                JSONArray images = new JSONArray();
                for (XhsImageResourceBean image : note.getImageInfo().getImages()) {
                    resources.add(image.getUri());
                    images.put(image.getUri().toString());
                }
                sent.put("images", images);
            }
            Intent intent = new Intent(resources.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            intent.setPackage(XhsShareSdkTools.XHS_PACKAGE);
            intent.setType(note.getVideoInfo() != null ? "video/*" : "image/*");
            intent.putExtra(Intent.EXTRA_TITLE, note.getTitle());
            intent.putExtra(Intent.EXTRA_TEXT, note.getContent());
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, resources);
            intent.putExtra("appKey", appKey);
            intent.putExtra("requestId", requestId);
            if (globalConfig != null && globalConfig.getFileProviderAuthority() != null) {
                intent.putExtra("fileProviderAuthority", globalConfig.getFileProviderAuthority());
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            if (callback != null) {
                callback.onSuccess(sent.toString());
            }
        } catch (Exception e) {
            fail(callback, requestId, ERROR_SHARE_FAILED, String.valueOf(e.getMessage()), e);
        }
    }

    /** The Xiaohongshu app's answer about the last share, e.g. -20400003 when the user cancelled. */
    public static void onShareResult(int errorCode, String errorMessage) {
        fail(shareCallback, lastRequestId, errorCode, errorMessage, null);
    }

    private static void fail(XhsShareCallback callback, String requestId, int code, String message, Throwable e) {
        if (callback != null) {
            callback.onError(requestId, code, message, e);
            callback.onError2(requestId, code, 0, message, e);
        }
    }
}
