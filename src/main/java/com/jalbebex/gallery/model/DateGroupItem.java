/*
 * Row of a date-grouped list that holds either a day header string or a media entry. Each factory
 * fills one field and leaves the other null, and the two is-methods tell the row kind by which
 * field is non-null.
 */
package com.jalbebex.gallery.model;

/**
 * 按日期分组列表中的一项：日期标题或媒体项
 */
public class DateGroupItem {

    private final String dateHeader;
    private final MediaItem mediaItem;

    private DateGroupItem(String dateHeader, MediaItem mediaItem) {
        this.dateHeader = dateHeader;
        this.mediaItem = mediaItem;
    }

    /**
     * Passing null here gives a row that is neither a header nor a media item.
     */
    public static DateGroupItem header(String dateHeader) {
        return new DateGroupItem(dateHeader, null);
    }

    public static DateGroupItem media(MediaItem mediaItem) {
        return new DateGroupItem(null, mediaItem);
    }

    public boolean isDateHeader() {
        return dateHeader != null;
    }

    public boolean isMediaItem() {
        return mediaItem != null;
    }

    public String getDateHeader() {
        return dateHeader;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }
}
