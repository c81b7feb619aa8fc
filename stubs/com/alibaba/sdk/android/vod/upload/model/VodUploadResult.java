/*
 * Stand-in for the Aliyun VOD upload SDK's VodUploadResult: what the service answers for a stored file.
 */
package com.alibaba.sdk.android.vod.upload.model;

public class VodUploadResult {

    private final String videoid;
    private final String imageUrl;

    public VodUploadResult(String videoid, String imageUrl) {
        this.videoid = videoid;
        this.imageUrl = imageUrl;
    }

    public String getVideoid() {
        return videoid;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
