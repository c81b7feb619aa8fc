/*
 * Stand-in for the Xiaohongshu share SDK's video note content (the SDK is not served).
 */
package com.xingin.xhssharesdk.model.sharedata;

public class XhsVideoInfo {

    private final XhsVideoResourceBean video;
    private final XhsImageResourceBean cover;

    public XhsVideoInfo(XhsVideoResourceBean video) {
        this(video, null);
    }

    public XhsVideoInfo(XhsVideoResourceBean video, XhsImageResourceBean cover) {
        this.video = video;
        this.cover = cover;
    }

    public XhsVideoResourceBean getVideo() {
        return video;
    }

    public XhsImageResourceBean getCover() {
        return cover;
    }
}
