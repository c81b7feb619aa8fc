/*
 * Stand-in for the Aliyun VOD upload SDK's VODUploadClient (the SDK and its storage service are
 * not served). See VODUploadClientImpl for what the stand-in does.
 */
package com.alibaba.sdk.android.vod.upload;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

public interface VODUploadClient {

    void init(VODUploadCallback callback);

    void addFile(String filePath, VodInfo vodInfo);

    void start();

    void stop();

    void pause();

    void resume();

    void resumeWithAuth(String uploadAuth);

    void setRegion(String region);

    void setPartSize(long partSize);

    void setUploadAuthAndAddress(UploadFileInfo fileInfo, String uploadAuth, String uploadAddress);
}
