/*
 * Stand-in for the Aliyun VOD upload SDK's VodInfo: the title and other facts of an uploaded video.
 */
package com.alibaba.sdk.android.vod.upload.model;

import java.util.List;

public class VodInfo {

    private String title;
    private String desc;
    private List<String> tags;
    private Integer cateId;
    private Boolean isProcess;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public Integer getCateId() {
        return cateId;
    }

    public void setCateId(Integer cateId) {
        this.cateId = cateId;
    }

    public Boolean getIsProcess() {
        return isProcess;
    }

    public void setIsProcess(Boolean isProcess) {
        this.isProcess = isProcess;
    }
}
