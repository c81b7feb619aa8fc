/*
 * Plain mutable holder for one album entry: id, display name, cover image path, media count, type
 * code, modification time and a selection flag. It has no behaviour beyond getters, setters and a
 * debug string, so any rule on these values has to be kept by whoever fills it.
 */
package com.jalbebex.gallery.model;

/**
 * 相册分类
 * type: 0 全部视频，1 混合相册，2 图片相册，3 视频相册，4 全部图片
 */
public class AlbumCategory {

    private long id;
    private String name;
    private String coverPath;
    private int mediaCount;
    private int type;
    private long dateModified;
    /**
     * The selection flag lives on the model itself, and nothing in this class ever resets it.
     */
    private boolean selected;

    public AlbumCategory() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // The debug text leaves out coverPath, dateModified and selected, so two entries that
        // differ only in those fields print the same.
        return "AlbumCategory{id=" + id + ", name='" + name + "', type=" + type + ", mediaCount=" + mediaCount + "}";
    }
}
