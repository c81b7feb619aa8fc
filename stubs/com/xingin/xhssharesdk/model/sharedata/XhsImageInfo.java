/*
 * Stand-in for the Xiaohongshu share SDK's image note content (the SDK is not served).
 */
package com.xingin.xhssharesdk.model.sharedata;

import java.util.List;

public class XhsImageInfo {

    private final List<XhsImageResourceBean> images;

    public XhsImageInfo(List<XhsImageResourceBean> images) {
        this.images = images;
    }

    public List<XhsImageResourceBean> getImages() {
        return images;
    }
}
