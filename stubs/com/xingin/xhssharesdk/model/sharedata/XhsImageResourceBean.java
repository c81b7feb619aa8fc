/*
 * Stand-in for the Xiaohongshu share SDK's image resource (the SDK is not served): an image given
 * by URL or path, File or Uri, as the Uri handed to the app.
 */
package com.xingin.xhssharesdk.model.sharedata;

import android.net.Uri;

import java.io.File;

public class XhsImageResourceBean {

    private final Uri uri;

    public XhsImageResourceBean(File file) {
        this(Uri.fromFile(file));
    }

    public XhsImageResourceBean(Uri uri) {
        this.uri = uri;
    }

    public static XhsImageResourceBean fromUrl(String urlOrPath) {
        return new XhsImageResourceBean(XhsVideoResourceBean.toUri(urlOrPath));
    }

    public Uri getUri() {
        return uri;
    }
}
