/*
 * Carries the settings for one video crop job between screens as a Parcelable: source and output
 * paths, a millisecond time range, a normalised crop rectangle, a mode string, facts about the
 * original file, and the viewer's zoom and pan state. fromMediaItem seeds a whole-clip, full-frame
 * job, and setVideoTransformState records the transform in one call. The Parcel constructor and
 * writeToParcel must keep the same field order. The Context field is transient and is never
 * written to the Parcel, so a copy rebuilt from a Parcel has a null context.
 */
package com.jalbebex.gallery.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * 视频裁剪参数：时间（毫秒）、裁剪区域（0..1 的 left, top, right, bottom）和画面变换状态
 */
public class VideoCropParams implements Parcelable {

    public String videoPath;
    public String outputPath;
    public long cropStartTime;
    public long cropEndTime;
    /**
     * Defaults to the full frame: left 0, top 0, right 1, bottom 1.
     */
    public float[] cropArea = {0f, 0f, 1f, 1f};
    public String mode;
    public long originalFileSize;
    public int originalWidth;
    public int originalHeight;
    public long originalDuration;
    /**
     * Both scales start at 1 (no zoom) and both translations at 0, so an untouched job describes
     * an unmoved picture.
     */
    public float baseScale = 1f;
    public float currentScale = 1f;
    public float transX;
    public float transY;
    public boolean userHasScaled;
    public boolean isEmergencyMode;
    /** 处理时使用的上下文，不随 Parcel 传递 */
    public transient Context context;

    public VideoCropParams() {
    }

    /** 整段视频、整个画面的裁剪参数 */
    public static VideoCropParams fromMediaItem(MediaItem item) {
        VideoCropParams params = new VideoCropParams();
        params.videoPath = item.path;
        params.originalDuration = item.duration;
        params.originalFileSize = item.size;
        params.cropStartTime = 0;
        params.cropEndTime = item.duration;
        params.mode = "normal";
        return params;
    }

    public void setVideoTransformState(float baseScale, float currentScale, float transX, float transY,
                                       boolean userHasScaled, boolean isEmergencyMode) {
        this.baseScale = baseScale;
        this.currentScale = currentScale;
        this.transX = transX;
        this.transY = transY;
        this.userHasScaled = userHasScaled;
        this.isEmergencyMode = isEmergencyMode;
    }

    /**
     * Locale.US fixes '.' as the decimal mark, so a scale of 1.5 prints as 1.500 whatever the
     * device language.
     */
    public String getVideoTransformStateString() {
        return String.format(Locale.US,
                "baseScale=%.3f, currentScale=%.3f, transX=%.1f, transY=%.1f, userHasScaled=%b, isEmergencyMode=%b",
                baseScale, currentScale, transX, transY, userHasScaled, isEmergencyMode);
    }

    protected VideoCropParams(Parcel in) {
        videoPath = in.readString();
        outputPath = in.readString();
        cropStartTime = in.readLong();
        cropEndTime = in.readLong();
        // createFloatArray pairs with writeFloatArray below. A cropArea that was null when written
        // comes back as null here, not as the default rectangle.
        cropArea = in.createFloatArray();
        mode = in.readString();
        originalFileSize = in.readLong();
        originalWidth = in.readInt();
        originalHeight = in.readInt();
        originalDuration = in.readLong();
        baseScale = in.readFloat();
        currentScale = in.readFloat();
        transX = in.readFloat();
        transY = in.readFloat();
        userHasScaled = in.readByte() != 0;
        isEmergencyMode = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoPath);
        dest.writeString(outputPath);
        dest.writeLong(cropStartTime);
        dest.writeLong(cropEndTime);
        dest.writeFloatArray(cropArea);
        dest.writeString(mode);
        dest.writeLong(originalFileSize);
        dest.writeInt(originalWidth);
        dest.writeInt(originalHeight);
        dest.writeLong(originalDuration);
        dest.writeFloat(baseScale);
        dest.writeFloat(currentScale);
        dest.writeFloat(transX);
        dest.writeFloat(transY);
        dest.writeByte((byte) (userHasScaled ? 1 : 0));
        dest.writeByte((byte) (isEmergencyMode ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoCropParams> CREATOR = new Creator<VideoCropParams>() {
        @Override
        public VideoCropParams createFromParcel(Parcel in) {
            return new VideoCropParams(in);
        }

        @Override
        public VideoCropParams[] newArray(int size) {
            return new VideoCropParams[size];
        }
    };

    @Override
    public String toString() {
        // The debug text omits the size, dimension and transform fields;
        // getVideoTransformStateString covers the transform ones.
        return "VideoCropParams{videoPath='" + videoPath + "', outputPath='" + outputPath + "', cropStartTime="
                + cropStartTime + ", cropEndTime=" + cropEndTime + ", cropArea=" + java.util.Arrays.toString(cropArea)
                + ", mode='" + mode + "', originalDuration=" + originalDuration + "}";
    }
}
