/*
 * Holds the gallery's shared constants: request codes, Intent extra keys, tab keys, media type
 * codes, grid layout values, the selection cap, video duration limits, thumbnail settings and crop
 * defaults. Apart from the crop-area array, the values are compile-time constants with no
 * behaviour of their own. MediaLoaderManager and MediaRepository read TAB_*, MEDIA_TYPE_* and
 * MAX_SELECT_COUNT directly.
 */
package com.jalbebex.gallery.constant;

/**
 * 常量定义类
 */
public class Constants {
    // ==================== 请求码 ====================
    public static final int REQUEST_TEMPLATE_GALLERY = 1000;
    /** 视频裁剪页 requestCode */
    public static final int REQUEST_VIDEO_CROP = 1002;
    /**
     * Request code for the camera.
     */
    public static final int REQUEST_CAMERA = 1001;
    public static final int REQUEST_TEMPLATE_VIDEO_CROP = 1001;  // 模版页裁剪请求码
    
    // ==================== Intent Extra ====================
    public static final String EXTRA_MEDIA_ITEM = "media_item";
    /**
     * String keys for Intent extras; the side that writes a value and the side that reads it must
     * use the same constant, or the value is not found.
     */
    public static final String EXTRA_MEDIA_LIST = "media_list";
    public static final String EXTRA_CROP_OUTPUT_PATH = "crop_output_path";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_CROP_START_TIME = "crop_start_time";
    public static final String EXTRA_CROP_END_TIME = "crop_end_time";
    public static final String EXTRA_CROP_DURATION = "crop_duration";
    public static final String EXTRA_CROP_START_FRAME = "crop_start_frame";
    public static final String EXTRA_CROP_END_FRAME = "crop_end_frame";
    public static final String EXTRA_CROP_FRAME_COUNT = "crop_frame_count";
    
    // ==================== 媒体类型 ====================
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * 1 and 3 are the codes MediaStore's Files table uses in its media_type column for images and
     * videos. MediaLoaderManager stamps each item with one of them, and MediaRepository builds
     * keys such as "42_3" from them, so an image and a video with the same id stay distinct.
     */
    public static final int MEDIA_TYPE_VIDEO = 3;
    
    // ==================== Tab类型 ====================
    public static final String TAB_ALL = "all";
    /**
     * MediaLoaderManager matches its tab argument against these with equals, and the same string
     * becomes the key of that tab's cached list in MediaRepository.
     */
    public static final String TAB_PHOTO = "photo";
    public static final String TAB_VIDEO = "video";
    public static final String TAB_LIVE = "live";
    
    // ==================== 布局相关 ====================
    public static final int GRID_COLUMNS = 3;
    /**
     * Spacing is in dp, not pixels.
     */
    public static final int GRID_SPACING_DP = 2;
    public static final String GRID_BACKGROUND_COLOR = "#1a1a1a";
    
    // ==================== 选择 ====================
    public static final int MAX_SELECT_COUNT = 99;
    
    // ==================== 视频时长限制 ====================
    public static final long MAX_VIDEO_DURATION_MS = 3 * 60 * 60 * 1000L;
    /**
     * The bounds run from 0 to 3 × 60 × 60 × 1000 = 10,800,000 ms, which is three hours.
     */
    public static final long MIN_VIDEO_DURATION_MS = 0L;
    
    // ==================== 缩略图 ====================
    public static final int DEFAULT_THUMBNAIL_WIDTH = 480;
    /**
     * The default thumbnail is 480×360 and the high-quality one is 640×480, so both keep a 4:3
     * shape.
     */
    public static final int DEFAULT_THUMBNAIL_HEIGHT = 360;
    public static final int DEFAULT_THUMBNAIL_QUALITY = 90;
    public static final int HIGH_QUALITY_THUMBNAIL_WIDTH = 640;
    public static final int HIGH_QUALITY_THUMBNAIL_HEIGHT = 480;
    public static final int HIGH_QUALITY_THUMBNAIL_QUALITY = 95;

    /** 缩略图文件名模板，%d 为序号 */
    public static final String THUMBNAIL_FILE_NAME_TEMPLATE = "video_thumbnail_%d.jpg";
    
    // ==================== 状态相关 ====================
    public static final boolean ALLOW_MULTIPLE_SELECTION = false;
    public static final boolean ALLOW_MULTIPLE_SELECTION_OF_SAME_ITEM = false;
    public static final boolean SHOW_IMAGES = false;
    
    // ==================== 裁剪相关 ====================
    public static final String EXTRA_CROP_AREA = "crop_area";
    /**
     * These keys carry the crop view's scale, translation and flags, together with data about the
     * original and cropped video. The DEFAULT_ values below give the neutral starting state for
     * the matching keys: scale 1.0, no translation and no user scaling.
     */
    public static final String EXTRA_VIDEO_BASE_SCALE = "video_base_scale";
    public static final String EXTRA_VIDEO_CURRENT_SCALE = "video_current_scale";
    public static final String EXTRA_VIDEO_TRANS_X = "video_trans_x";
    public static final String EXTRA_VIDEO_TRANS_Y = "video_trans_y";
    public static final String EXTRA_VIDEO_USER_HAS_SCALED = "video_user_has_scaled";
    public static final String EXTRA_VIDEO_EMERGENCY_MODE = "video_emergency_mode";
    public static final String EXTRA_CROPPED_VIDEO_SIZE = "cropped_video_size";
    public static final String EXTRA_ORIGINAL_VIDEO_PATH = "original_video_path";  // 原始视频路径
    public static final String EXTRA_ORIGINAL_VIDEO_SIZE = "original_video_size";  // 原始视频尺寸
    public static final String EXTRA_ORIGINAL_VIDEO_DURATION = "original_video_duration";  // 原始视频时长
    
    // ==================== 默认值 ====================
    public static final float DEFAULT_BASE_SCALE = 1.0f;
    public static final float DEFAULT_CURRENT_SCALE = 1.0f;
    public static final float DEFAULT_TRANS_X = 0.0f;
    public static final float DEFAULT_TRANS_Y = 0.0f;
    public static final boolean DEFAULT_USER_HAS_SCALED = false;
    public static final boolean DEFAULT_EMERGENCY_MODE = false;
    /**
     * Because it holds only 0 and 1, the default area spans the full normalized range on both
     * axes.
     */
    public static final float[] DEFAULT_CROP_AREA = {0f, 0f, 1f, 1f};
    public static final String DEFAULT_CROP_MODE = "template";
    /**
     * 10,000 ms is ten seconds, a separate value from the three-hour MAX_VIDEO_DURATION_MS above.
     */
    public static final long DEFAULT_MAX_VIDEO_DURATION_MS = 10000L;
}
