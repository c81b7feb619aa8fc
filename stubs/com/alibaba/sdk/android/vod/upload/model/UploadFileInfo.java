/*
 * Stand-in for the Aliyun VOD upload SDK's UploadFileInfo: one file in the upload list.
 */
package com.alibaba.sdk.android.vod.upload.model;

import java.io.File;

public class UploadFileInfo {

    private final String filePath;
    private final VodInfo vodInfo;

    public UploadFileInfo(String filePath, VodInfo vodInfo) {
        this.filePath = filePath;
        this.vodInfo = vodInfo;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileLength() {
        return new File(filePath).length();
    }

    public VodInfo getVodInfo() {
        return vodInfo;
    }
}
