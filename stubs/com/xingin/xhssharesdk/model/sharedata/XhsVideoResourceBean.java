/*
 * Stand-in for the Xiaohongshu share SDK's video resource (the SDK is not served): a video given
 * by URL or path, File or Uri, as the Uri handed to the app.
 */
package com.xingin.xhssharesdk.model.sharedata;

import android.net.Uri;

import java.io.File;

public class XhsVideoResourceBean {

    private final Uri uri;

    public XhsVideoResourceBean(File file) {
        this(Uri.fromFile(file));
    }

    public XhsVideoResourceBean(Uri uri) {
        this.uri = uri;
    }

    public static XhsVideoResourceBean fromUrl(String urlOrPath) {
        return new XhsVideoResourceBean(toUri(urlOrPath));
    }

    static Uri toUri(String urlOrPath) {
        return urlOrPath.contains("://") ? Uri.parse(urlOrPath) : Uri.fromFile(new File(urlOrPath));
    }

    public Uri getUri() {
        return uri;
    }
}
