/*
 * Describes one image or video on the device, with its timing, size and selection state, and can
 * be passed between Android components as a Parcelable. The constructors derive the size label and
 * the bare file name from size and path. The Parcel constructor and writeToParcel must read and
 * write the thirteen fields in the same order and with matching types, or every later field is
 * misread.
 */
package com.jalbebex.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalbebex.gallery.util.MediaUtils;

/**
 * 媒体项（图片或视频）
 */
public class MediaItem implements Parcelable {

    public long id;
    public String path;
    /** 1 图片，3 视频（见 Constants） */
    public int mediaType;
    /** 时长（毫秒） */
    public long duration;
    /**
     * Preformatted duration text is supplied by the caller and is never derived from duration in
     * this class.
     */
    public String durationStr;
    public long dateTaken;
    public long dateModified;
    public long size;
    public String sizeStr;
    public String fileName;
    public boolean isSelected;
    public int selectedOrder;
    public boolean isUsed;

    public MediaItem(long id, String path, int mediaType, long duration, String durationStr, long dateTaken) {
        // In the shortest form dateModified and size default to 0, so sizeStr becomes "0 B".
        this(id, path, mediaType, duration, durationStr, dateTaken, 0, 0);
    }

    public MediaItem(long id, String path, int mediaType, long duration, String durationStr, long dateTaken,
                     long size) {
        this(id, path, mediaType, duration, durationStr, dateTaken, 0, size);
    }

    public MediaItem(long id, String path, int mediaType, long duration, String durationStr, long dateTaken,
                     long dateModified, long size) {
        this.id = id;
        this.path = path;
        this.mediaType = mediaType;
        this.duration = duration;
        this.durationStr = durationStr;
        this.dateTaken = dateTaken;
        this.dateModified = dateModified;
        this.size = size;
        // The label is computed once at construction, so changing size afterwards leaves sizeStr
        // stale. For example, 1572864 bytes gives "1.5 MB".
        this.sizeStr = MediaUtils.formatFileSize(size);
        // Keeps the text after the last '/', so "/sdcard/DCIM/a.jpg" gives "a.jpg". A path without
        // '/' is kept whole, because lastIndexOf returns -1 and the substring starts at 0.
        this.fileName = path != null ? path.substring(path.lastIndexOf('/') + 1) : null;
    }

    protected MediaItem(Parcel in) {
        id = in.readLong();
        path = in.readString();
        mediaType = in.readInt();
        duration = in.readLong();
        durationStr = in.readString();
        dateTaken = in.readLong();
        dateModified = in.readLong();
        size = in.readLong();
        sizeStr = in.readString();
        fileName = in.readString();
        // Each boolean travels as one byte, and any non-zero byte reads back as true.
        isSelected = in.readByte() != 0;
        selectedOrder = in.readInt();
        isUsed = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeInt(mediaType);
        dest.writeLong(duration);
        dest.writeString(durationStr);
        dest.writeLong(dateTaken);
        dest.writeLong(dateModified);
        dest.writeLong(size);
        dest.writeString(sizeStr);
        dest.writeString(fileName);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeInt(selectedOrder);
        dest.writeByte((byte) (isUsed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable contract requires this so that Android can rebuild items and arrays of items
     * from a Parcel.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    @Override
    public String toString() {
        return "MediaItem{id=" + id + ", path='" + path + "', mediaType=" + mediaType + ", duration=" + duration
                + ", isSelected=" + isSelected + ", selectedOrder=" + selectedOrder + "}";
    }
}
