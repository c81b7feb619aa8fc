/*
 * Builds the album list for a gallery from the Android MediaStore and loads pages of photos and
 * videos for a chosen album. getAllAlbumCategories scans image rows and then video rows into one
 * map keyed by bucket id, merging buckets that hold both kinds. addAllMediaCategories then puts up
 * to three summary entries with ids -1, -2 and -3 at the front, and the result is copied into a
 * static cache. loadMediaByCategory runs on a shared two-thread pool and picks image and/or video
 * queries by the category's type code. It pages each kind with the same offset and limit, sorts
 * the merged list newest first, and passes it to the callback with per-kind counts. nextOffset
 * lets callers work out the following offset from what they hold; release shuts the pool down and
 * clears the cache.
 */
package com.jalbebex.gallery.manager;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.jalbebex.gallery.constant.Constants;
import com.jalbebex.gallery.model.AlbumCategory;
import com.jalbebex.gallery.model.MediaItem;
import com.jalbebex.gallery.util.MediaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Instances keep no state of their own: the executor, the cache map and its timestamp are static,
 * so every instance shares them, and release or clearCache affects all instances at once.
 */
public class AlbumCategoryManager {
    private static final String TAG = "AlbumCategoryManager";
    /**
     * Two worker threads serve every loadMediaByCategory call, and further tasks wait in the
     * pool's queue. Once release has shut the pool down, the ExecutorService rejects new execute
     * calls with RejectedExecutionException, so release has to come after the last load.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    
    // 缓存机制
    private static final Map<String, List<AlbumCategory>> categoryCache = new HashMap<>();
    /**
     * Wall-clock milliseconds of the last updateCache. The value 0 means cleared, and then
     * isCacheValid is false because the elapsed time counts from the epoch.
     */
    private static long lastCacheTime = 0;
    /**
     * 5 * 60 * 1000 = 300000 ms, compared against elapsed milliseconds in isCacheValid.
     */
    private static final long CACHE_EXPIRE_TIME = 5 * 60 * 1000; // 5分钟缓存
    
    // 相册查询字段
    private static final String[] IMAGE_PROJECTION = {
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.DATE_MODIFIED
    };
    
    /**
     * Used only to discover buckets in the video pass of getAllAlbumCategories. Per-item reads use
     * the MEDIA_ projections, which carry id, size and date taken as well.
     */
    private static final String[] VIDEO_PROJECTION = {
        MediaStore.Video.Media.BUCKET_ID,
        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DATE_MODIFIED
    };
    
    // 媒体项查询字段
    private static final String[] MEDIA_IMAGE_PROJECTION = {
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.DATE_TAKEN,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME
    };
    
    /**
     * Adds DURATION to the image fields. The video builders pass it, with its formatted form, into
     * MediaItem, while image items get duration 0 and an empty string.
     */
    private static final String[] MEDIA_VIDEO_PROJECTION = {
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DATE_TAKEN,
        MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.BUCKET_ID,
        MediaStore.Video.Media.BUCKET_DISPLAY_NAME
    };


    
    /**
     * Runs both MediaStore scans synchronously on the calling thread. The result lists the summary
     * entries first and then the real buckets in HashMap iteration order, which follows neither
     * date nor name.
     */
    public List<AlbumCategory> getAllAlbumCategories(Context context) {
        List<AlbumCategory> categories = new ArrayList<>();
        
        // Any exception from the scans is caught below. If it happens before the map is copied
        // into categories, the caller gets an empty list and the cache keeps its previous
        // contents.
        try {
            Log.d(TAG, "开始查询相册分类...");
            
            // 用于存储图片相册的映射
            Map<Long, AlbumCategory> imageAlbums = new HashMap<>();
            
            // 查询图片相册
            try (Cursor imageCursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_PROJECTION,
                    null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
                
                // A null cursor only means no image buckets are found; the video pass still runs.
                if (imageCursor != null) {
                    int totalCount = 0;
                    while (imageCursor.moveToNext()) {
                        // Rows arrive newest first because of the DATE_MODIFIED DESC order, so the
                        // row that creates a bucket's entry is its most recent image, and that
                        // path becomes the cover.
                        long bucketId = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                        String bucketName = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                        String path = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        long dateModified = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                        
                        // Rows without a bucket name are left out of album counts.
                        // addAllMediaCategories still counts them in its totals, so the summary
                        // counts can exceed the sum of the album counts.
                        if (bucketName == null || bucketName.trim().isEmpty()) {
                            continue; // 跳过空名称相册
                        }
                        
                        // Entries are keyed by BUCKET_ID, not by display name, so two folders with
                        // the same name stay separate albums with separate counts.
                        if (!imageAlbums.containsKey(bucketId)) {
                            AlbumCategory album = new AlbumCategory();
                            album.setId(bucketId);
                            album.setName(bucketName); // 直接使用原始名称
                            album.setCoverPath(path);
                            album.setMediaCount(1);
                            album.setType(2); // 图片相册
                            album.setDateModified(dateModified);
                            imageAlbums.put(bucketId, album);
                        } else {
                            AlbumCategory album = imageAlbums.get(bucketId);
                            album.setMediaCount(album.getMediaCount() + 1);
                            if (dateModified > album.getDateModified()) {
                                album.setDateModified(dateModified);
                            }
                        }
                        // Counts only named rows, because skipped rows leave the loop body before
                        // this increment.
                        totalCount++;
                    }
                    Log.d(TAG, "图片统计完成: 总处理记录数=" + totalCount + ", 相册数=" + imageAlbums.size());
                }
            }
            
            // 查询视频相册，并与图片相册合并
            try (Cursor videoCursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    VIDEO_PROJECTION,
                    null, null,
                    MediaStore.Video.Media.DATE_MODIFIED + " DESC")) {
                
                // Video rows go into the same map as the image buckets, so a bucket id that holds
                // both kinds ends up as one entry whose count covers both.
                if (videoCursor != null) {
                    int totalCount = 0;
                    while (videoCursor.moveToNext()) {
                        long bucketId = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
                        String bucketName = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                        String path = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        long dateModified = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                        
                        if (bucketName == null || bucketName.trim().isEmpty()) {
                            continue; // 跳过空名称相册
                        }
                        
                        // A bucket first met in this pass becomes a video album, type 3, with its
                        // newest video as cover.
                        if (!imageAlbums.containsKey(bucketId)) {
                            AlbumCategory album = new AlbumCategory();
                            album.setId(bucketId);
                            album.setName(bucketName); // 直接使用原始名称
                            album.setCoverPath(path);
                            album.setMediaCount(1);
                            album.setType(3); // 视频相册
                            album.setDateModified(dateModified);
                            imageAlbums.put(bucketId, album);
                        } else {
                            // 相册已存在，合并视频数量
                            AlbumCategory album = imageAlbums.get(bucketId);
                            // When the bucket came from the image pass, its cover stays the newest
                            // image; only the count, the type and possibly the date change.
                            album.setMediaCount(album.getMediaCount() + 1);
                            album.setType(1); // 标记为混合类型
                            
                            // 更新最新修改时间
                            if (dateModified > album.getDateModified()) {
                                // The later of the stored date and this video's date is kept. For
                                // example, a stored date of 1000 and a video at 1200 give 1200.
                                album.setDateModified(dateModified);
                            }
                            
                            Log.d(TAG, "合并相册: " + album.getName() + " (ID: " + bucketId + 
                                  ") - 图片: " + (album.getMediaCount() - 1) + 
                                  ", 视频: 1, 总计: " + album.getMediaCount());
                        }
                        totalCount++;
                    }
                    Log.d(TAG, "视频统计完成: 总处理记录数=" + totalCount + ", 相册数=" + imageAlbums.size());
                }
            }
            
            // 将合并后的相册添加到结果中
            categories.addAll(imageAlbums.values());
            
            // 添加"图片和视频"、"视频"、"图片"汇总分类
            addAllMediaCategories(context, categories);
            
            // 更新缓存
            updateCache(categories);
            
        } catch (Exception e) {
            Log.e(TAG, "Error getting album categories", e);
        }
        
        // Never null. It is empty when both cursors were null or when an exception struck before
        // the copy.
        return categories;
    }
    
    /**
     * 检查缓存是否有效
     */
    private boolean isCacheValid() {
        // True for 300000 ms after updateCache. After clearCache the elapsed time runs from 0, so
        // it is false.
        return System.currentTimeMillis() - lastCacheTime < CACHE_EXPIRE_TIME;
    }
    
    /**
     * 更新缓存
     */
    private void updateCache(List<AlbumCategory> categories) {
        // 使用简单的键值存储
        categoryCache.put("all_categories", new ArrayList<>(categories));
        // The put above stores a new ArrayList, so adding to or removing from the returned list
        // leaves the cached list alone. The AlbumCategory objects themselves are shared, so
        // changing an album's fields shows in both.
        lastCacheTime = System.currentTimeMillis();
        Log.d(TAG, "缓存已更新，共 " + categories.size() + " 个分类");
    }
    
    /**
     * 清除缓存
     */
    public static void clearCache() {
        // Emptying the map and zeroing the time together keep isCacheValid false until the next
        // getAllAlbumCategories call.
        categoryCache.clear();
        lastCacheTime = 0;
        Log.d(TAG, "缓存已清除");
    }
    

    /**
     * Counts all image rows and all video rows, then inserts summary entries at the front of
     * categories, which already holds the bucket albums. The resulting order is 图片和视频 (-1, type
     * 1), 视频 (-2, type 0), 图片 (-3, type 4), then the buckets; an entry whose kind has no rows is
     * left out.
     */
    private void addAllMediaCategories(Context context, List<AlbumCategory> categories) {
        try {
            // 查询总图片数量
            int totalImages = 0;
            // Only _ID is projected because only getCount is needed. Each count has its own try,
            // so a failure while counting images leaves totalImages at 0 and still lets the videos
            // be counted.
            try (Cursor imageCursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        null, null, null)) {
                if (imageCursor != null) {
                    totalImages = imageCursor.getCount();
                }
            } catch (Exception e) {
                Log.w(TAG, "Error counting images", e);
            }
            
            // 查询总视频数量
            int totalVideos = 0;
            try (Cursor videoCursor = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media._ID},
                        null, null, null)) {
                if (videoCursor != null) {
                    totalVideos = videoCursor.getCount();
                }
            } catch (Exception e) {
                Log.w(TAG, "Error counting videos", e);
            }
            
            // 添加"所有图片和视频"项
            if (totalImages > 0 || totalVideos > 0) {
                // The combined entry exists when either kind has rows. Inserting it at index 0
                // first makes indices 1 and 2, used below, valid whenever they are reached.
                AlbumCategory allMedia = new AlbumCategory();
                // -1 is one of the ids that both query helpers read as "no bucket filter", so
                // loading this entry pages through the whole device.
                allMedia.setId(-1L);
                allMedia.setName("图片和视频");
                // Summary entries carry the current time in milliseconds, with the video entry
                // 1000 ms earlier and the image entry 2000 ms earlier, so ordering them by date
                // keeps the sequence all, videos, images.
                allMedia.setDateModified(System.currentTimeMillis());
                // For example, 120 images and 30 videos give 150.
                int totalMediaCount = totalImages + totalVideos;
                allMedia.setMediaCount(totalMediaCount);
                allMedia.setType(1);
                categories.add(0, allMedia); // 添加到第一位
                
                // 输出所有图片和视频分类详情
                Log.d(TAG, "图片和视频分类详情: ID=" + allMedia.getId() + 
                      ", 名称=" + allMedia.getName() + ", 类型=" + allMedia.getType() + 
                      ", 数量=" + allMedia.getMediaCount());
            }
            
            // 添加"视频"分类
            if (totalVideos > 0) {
                // Index 1 is valid here because totalVideos > 0 means the combined entry was just
                // added at index 0.
                AlbumCategory videoCategory = new AlbumCategory();
                videoCategory.setId(-2L);
                videoCategory.setName("视频");
                videoCategory.setMediaCount(totalVideos);
                // Type 0 selects the video-only branch of loadMediaByCategory, and id -2 makes the
                // video helper drop its bucket filter.
                videoCategory.setType(0);
                videoCategory.setDateModified(System.currentTimeMillis() - 1000); // 稍微早一点
                categories.add(1, videoCategory); // 添加到第二位
                
                // 输出视频分类详情
                Log.d(TAG, "视频分类详情: ID=" + videoCategory.getId() + 
                      ", 名称=" + videoCategory.getName() + ", 类型=" + videoCategory.getType() + 
                      ", 数量=" + videoCategory.getMediaCount());
            }
            
            // 添加"图片"分类
            if (totalImages > 0) {
                // With 0 videos and 8 images, for example, the list becomes [图片和视频(8), 图片(8),
                // buckets...].
                AlbumCategory imageCategory = new AlbumCategory();
                imageCategory.setId(-3L);
                imageCategory.setName("图片");
                imageCategory.setMediaCount(totalImages);
                // Type 4 selects the image-only branch of loadMediaByCategory, and id -3 makes the
                // image helper drop its bucket filter.
                imageCategory.setType(4);
                imageCategory.setDateModified(System.currentTimeMillis() - 2000); // 再早一点
                // It follows the video entry, or the combined one when there are no videos.
                categories.add(totalVideos > 0 ? 2 : 1, imageCategory); // 添加到第三位
                
                // 输出图片分类详情
                Log.d(TAG, "图片分类详情: ID=" + imageCategory.getId() + 
                      ", 名称=" + imageCategory.getName() + ", 类型=" + imageCategory.getType() + 
                      ", 数量=" + imageCategory.getMediaCount());
            }
            
        } catch (Exception e) {
            // Count failures are caught per query above, so this catches failures while building
            // or inserting entries; categories keeps whatever was inserted before the failure.
            Log.e(TAG, "Error adding all media categories", e);
        }
    }
    
    /**
     * Shorthand overload: orientation 0, and both images and videos shown.
     */
    public void loadMediaByCategory(Context context, AlbumCategory category, int offset, int limit, 
                                  MediaLoaderManager.ExtendedCallback callback) {
        loadMediaByCategory(context, category, offset, limit, 0, true, true, callback);
    }
    
    /**
     * Orientation 0 and videos shown; only showImages is chosen by the caller.
     */
    public void loadMediaByCategory(Context context, AlbumCategory category, int offset, int limit, 
                                  boolean showImages, 
                                  MediaLoaderManager.ExtendedCallback callback) {
        loadMediaByCategory(context, category, offset, limit, 0, showImages, true, callback);
    }
    
    /**
     * Orientation 0; both flags are passed through unchanged.
     */
    public void loadMediaByCategory(Context context, AlbumCategory category, int offset, int limit, 
                                  boolean showImages, 
                                  boolean showVideos, 
                                  MediaLoaderManager.ExtendedCallback callback) {
        loadMediaByCategory(context, category, offset, limit, 0, showImages, showVideos, callback);
    }
    
    /**
     * The offset of the next page after the items already held. Photos and videos are each paged
     * from the same offset, so the next page starts where the kind that has moved furthest stands:
     * a kind that isn't used up holds pages × limit. For example, 50 photos and 4 videos give 50.
     */
    public static int nextOffset(List<MediaItem> held) {
        // Only images are counted directly. Every other item counts as the other kind, so
        // held.size() - images stands for the videos.
        int images = 0;
        for (MediaItem item : held) {
            if (item.mediaType == Constants.MEDIA_TYPE_IMAGE) {
                images++;
            }
        }
        // For example, 20 images and 30 videos held give max(20, 30) = 30. If the bucket has only
        // 20 images, the image helper at offset 30 hits its offset >= count check and returns
        // nothing, while the videos keep paging.
        return Math.max(images, held.size() - images);
    }

    /**
     * Returns at once and does the work on the pool, so the callback runs on a pool thread. The
     * exception is a null category, where the callback runs synchronously on the caller's thread
     * with an empty list and zero counts. offset and limit apply to each kind separately.
     */
    public void loadMediaByCategory(Context context, AlbumCategory category, int offset, int limit, 
                                  long orientation, boolean showImages, 
                                  boolean showVideos, 
                                  MediaLoaderManager.ExtendedCallback callback) {
        if (category == null) {
            callback.onMediaLoaded(new ArrayList<>(), 0, 0);
            return;
        }
        
        // The category object is read only inside the task, so its id and type are taken when the
        // task runs, not when this method is called.
        executor.execute(() -> {
            List<MediaItem> mediaItems = new ArrayList<>();
            
            try {
                Log.d(TAG, "开始加载相册分类: " + category.getName() + 
                      ", 类型: " + category.getType() + 
                      ", 原始ID: " + category.getId() + 
                      ", 偏移: " + offset + ", 限制: " + limit);
                
                // 虚拟分类与普通相册都直接使用分类ID
                long bucketId;
                // Both branches keep the id unchanged. Summary ids stay negative so the query
                // helpers can recognise them and drop the bucket filter.
                if (category.getId() == -1L || 
                    category.getId() == -2L || 
                    category.getId() == -3L) {
                    // 虚拟分类，使用特殊ID
                    bucketId = category.getId();
                } else {
                    // 普通相册，使用实际ID
                    bucketId = category.getId();
                }
                
                Log.d(TAG, "处理后的分类ID: " + bucketId + " (原始: " + category.getId() + ")" + 
                      ", 分类类型: " + category.getType());
                
                // Chooses by type code, not id: 2 image album, 3 video album, 1 combined or mixed,
                // 0 all videos, 4 all images. The flags can still drop a kind; for example, a type
                // 2 album with showImages false queries only that bucket's videos.
                switch (category.getType()) {
                    case 2: // 图片相册
                        Log.d(TAG, "加载图片相册: " + category.getName() + " (ID: " + bucketId + 
                              ", 显示图片: " + showImages + ", 显示视频: " + showVideos + ")");
                        if (showImages) {
                            // Images and videos are paged separately with the same offset and
                            // limit. A single call can therefore return up to 2 * limit items;
                            // callers take the next offset from nextOffset.
                            mediaItems.addAll(queryImagesByCategoryId(context, bucketId, offset, limit));
                        }
                        if (showVideos) {
                            mediaItems.addAll(queryVideosByCategoryId(context, bucketId, offset, limit, orientation));
                        }
                        break;
                    // Video albums still query images for their bucket when showImages is set; a
                    // bucket with no image rows gives an empty image list.
                    case 3: // 视频相册
                        Log.d(TAG, "加载视频相册: " + category.getName() + " (ID: " + bucketId + 
                              ", 显示图片: " + showImages + ", 显示视频: " + showVideos + ")");
                        if (showImages) {
                            mediaItems.addAll(queryImagesByCategoryId(context, bucketId, offset, limit));
                        }
                        if (showVideos) {
                            mediaItems.addAll(queryVideosByCategoryId(context, bucketId, offset, limit, orientation));
                        }
                        break;
                    // For id -1 both helpers drop the bucket filter, so this branch pages through
                    // every image and every video. For a real mixed bucket, both helpers filter on
                    // its id.
                    case 1: // 所有图片和视频，或混合相册
                        Log.d(TAG, "加载所有图片和视频: " + category.getName() + " (ID: " + category.getId() + 
                              ", 显示图片: " + showImages + ", 显示视频: " + showVideos + ")");
                        if (showImages) {
                            mediaItems.addAll(queryImagesByCategoryId(context, bucketId, offset, limit));
                        }
                        if (showVideos) {
                            mediaItems.addAll(queryVideosByCategoryId(context, bucketId, offset, limit, orientation));
                        }
                        break;
                    // Only videos are queried, even when showImages is true.
                    case 0: // 所有视频
                        Log.d(TAG, "加载所有视频 - 执行单一视频查询 (显示图片: " + showImages + ", 显示视频: " + showVideos + ")");
                        if (showVideos) {
                            // 只查询视频，避免额外的图片查询
                            List<MediaItem> videos = queryVideosByCategoryId(context, bucketId, offset, limit, orientation);
                            Log.d(TAG, "视频查询结果: " + videos.size() + " 项");
                            mediaItems.addAll(videos);
                        } else {
                            Log.d(TAG, "当前显示模式不展示视频，跳过所有视频分类");
                        }
                        break;
                    case 4: // 所有图片
                        Log.d(TAG, "加载所有图片 - 执行单一图片查询 (显示图片: " + showImages + ", 显示视频: " + showVideos + ")");
                        // Only images are queried. The video helper does not treat -3 as
                        // unfiltered, and this branch never calls it.
                        if (showImages) {
                            List<MediaItem> images = queryImagesByCategoryId(context, bucketId, offset, limit);
                            Log.d(TAG, "图片查询结果: " + images.size() + " 项");
                            mediaItems.addAll(images);
                        } else {
                            Log.d(TAG, "当前显示模式不展示图片，跳过所有图片分类");
                        }
                        break;
                    // Any other type code falls back to querying both kinds by bucket id, as case
                    // 1 does.
                    default: // 其他类型按混合相册处理
                        Log.d(TAG, "加载混合相册: " + category.getName() + " (ID: " + bucketId + 
                              ", 类型: " + category.getType() + ", 显示图片: " + showImages + ", 显示视频: " + showVideos + ")");
                        if (showImages) {
                            mediaItems.addAll(queryImagesByCategoryId(context, bucketId, offset, limit));
                        }
                        if (showVideos) {
                            mediaItems.addAll(queryVideosByCategoryId(context, bucketId, offset, limit, orientation));
                        }
                        break;
                }
                
                // 检查查询结果中的媒体项类型
                int imageCount = 0, videoCount = 0;
                // These counts feed only this log line; the callback's counts are worked out again
                // after sorting.
                for (MediaItem item : mediaItems) {
                    if (item.mediaType == Constants.MEDIA_TYPE_IMAGE) {
                        imageCount++;
                    } else if (item.mediaType == Constants.MEDIA_TYPE_VIDEO) {
                        videoCount++;
                    }
                }
                Log.d(TAG, "查询到 " + mediaItems.size() + " 个媒体项 (图片: " + imageCount + ", 视频: " + videoCount + ")");
                
            } catch (Exception e) {
                // An exception from a query leaves mediaItems with whatever was added before it.
                // That partial list is still sorted and delivered, so the callback is called on
                // failure too.
                Log.e(TAG, "Error loading media by category", e);
            }
            
            // 按dateModified降序排序
            mediaItems.sort((a, b) -> Long.compare(b.dateModified, a.dateModified));
            
            // 输出排序后的前几项以便调试
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                // The sort above orders images and videos together by dateModified, newest first,
                // within this page only. Only the first five items are logged, and only when DEBUG
                // logging is enabled for this tag.
                for (int i = 0; i < Math.min(5, mediaItems.size()); i++) {
                    MediaItem item = mediaItems.get(i);
                    Log.d(TAG, "排序后第" + (i+1) + "项: " + item.path + 
                          " -> dateModified=" + item.dateModified + 
                          ", dateTaken=" + item.dateTaken);
                }
            }
            
            // 统计各类型的数量用于回调
            int imageCount = 0, videoCount = 0;
            // Counted after sorting. An item of any other type would count in neither, though this
            // file only creates the two kinds.
            for (MediaItem item : mediaItems) {
                if (item.mediaType == Constants.MEDIA_TYPE_IMAGE) {
                    imageCount++;
                } else if (item.mediaType == Constants.MEDIA_TYPE_VIDEO) {
                    videoCount++;
                }
            }
            
            // The callback gets the sorted list itself plus the two counts. A caller that adds
            // each page to its own list can pass that list to nextOffset to get the next offset.
            Log.d(TAG, "回调数据: 总数=" + mediaItems.size() + 
                  ", 图片=" + imageCount + ", 视频=" + videoCount);
            
            // 返回结果
            callback.onMediaLoaded(mediaItems, imageCount, videoCount);
        });
    }
    
    /**
     * Filters by bucket display name rather than id, so folders that share a name are read
     * together. A null name drops the filter and reads every image.
     */
    private List<MediaItem> queryImagesByCategory(Context context, String bucketName, 
                                                int offset, int limit) {
        List<MediaItem> items = new ArrayList<>();
        
        String selection = bucketName != null ? 
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?" : null;
        String[] selectionArgs = bucketName != null ? 
                new String[]{bucketName} : null;
        
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MEDIA_IMAGE_PROJECTION,
                selection,
                selectionArgs,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC"
        );
        
        if (cursor != null) {
            try {
                Log.d(TAG, "图片查询结果: 总记录数=" + cursor.getCount());
                
                // 跳过偏移量
                if (offset > 0) {
                    // An offset at or beyond the row count makes moveToPosition return false, so
                    // the method returns an empty list.
                    if (!cursor.moveToPosition(offset)) {
                        Log.d(TAG, "无法移动到偏移位置: " + offset);
                        return items; // 如果无法移动到指定位置，返回空列表
                    }
                }
                
                int count = 0;
                // Stops after limit items or when moveToNext finds no further row.
                while (cursor.moveToNext() && count < limit) {
                    long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    MediaItem item = new MediaItem(
                        imageId,
                        imagePath,
                        Constants.MEDIA_TYPE_IMAGE,  // 图片
                        0,  // duration: image没有duration
                        "",  // formattedDuration: image没有duration
                        dateTaken,
                        dateModified,
                        size
                    );
                    items.add(item);
                    count++;
                }
            } finally {
                // Closed in finally, so the early return for an unreachable offset also releases
                // the cursor.
                cursor.close();
            }
        } else {
            // A null cursor yields an empty list, the same as a table with no matching rows.
            Log.w(TAG, "图片查询失败: cursor为null");
        }
        
        return items;
    }
    
    private List<MediaItem> queryVideosByCategory(Context context, String bucketName, 
                                                int offset, int limit) {
        // Orientation defaults to 0.
        return queryVideosByCategory(context, bucketName, offset, limit, 0);
    }
    
    /**
     * Same reading pattern as queryImagesByCategory, plus DURATION and its formatted string. A
     * null cursor returns an empty list without a log line.
     */
    private List<MediaItem> queryVideosByCategory(Context context, String bucketName, 
                                                int offset, int limit, long orientation) {
        List<MediaItem> items = new ArrayList<>();
        
        String selection = bucketName != null ? 
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=?" : null;
        String[] selectionArgs = bucketName != null ? 
                new String[]{bucketName} : null;
        
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MEDIA_VIDEO_PROJECTION,
                selection,
                selectionArgs,
                MediaStore.Video.Media.DATE_MODIFIED + " DESC"
        );
        
        if (cursor != null) {
            try {
                // 跳过偏移量
                if (offset > 0) {
                    if (!cursor.moveToPosition(offset)) {
                        return items; // 如果无法移动到指定位置，返回空列表
                    }
                }
                
                int count = 0;
                while (cursor.moveToNext() && count < limit) {
                    long videoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    String videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                    long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                    String formattedDuration = MediaUtils.formatDuration(duration);
                    MediaItem item = new MediaItem(
                        videoId,
                        videoPath,
                        Constants.MEDIA_TYPE_VIDEO,  // 视频
                        duration,
                        formattedDuration,
                        dateTaken,
                        dateModified,
                        size
                    );
                    items.add(item);
                    count++;
                }
            } finally {
                // Closed in finally, so the early return for an unreachable offset also releases
                // the cursor.
                cursor.close();
            }
        }
        
        return items;
    }
    
    /**
     * Pages images newest first, limited to one bucket by BUCKET_ID. Any of the ids -1, -2 and -3
     * means every image on the device.
     */
    private List<MediaItem> queryImagesByCategoryId(Context context, long bucketId, 
                                                  int offset, int limit) {
        List<MediaItem> items = new ArrayList<>();
        
        // 对于虚拟分类（-1、-2、-3），不添加bucket_id过滤条件
        String selection = bucketId != -1L && 
                          bucketId != -2L && 
                          bucketId != -3L ? 
                MediaStore.Images.Media.BUCKET_ID + "=?" : null;
        // selectionArgs uses the same test as selection, so the two are both null or both set. A
        // real id is passed as its decimal string.
        String[] selectionArgs = bucketId != -1L && 
                                bucketId != -2L && 
                                bucketId != -3L ? 
                new String[]{String.valueOf(bucketId)} : null;
        
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MEDIA_IMAGE_PROJECTION,
                selection,
                selectionArgs,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC"
        );
        
        // A null cursor skips everything and returns an empty list.
        if (cursor != null) {
            try {
                Log.d(TAG, "按ID查询图片结果: 总记录数=" + cursor.getCount() + ", offset=" + offset + ", limit=" + limit);
                
                // 跳过偏移量
                if (offset > 0) {
                    // 检查offset是否合理（不能超过总记录数）
                    if (offset >= cursor.getCount()) {
                        // For example, 40 rows with offset 40 returns empty here, while offset 39
                        // reads only the last row.
                        Log.d(TAG, "偏移量超过总记录数: " + offset + " > " + cursor.getCount());
                        return items; // 如果偏移量超过总记录数，返回空列表
                    }
                    
                    /**
                     * Cursor位置管理说明：
                     * 
                     * 在Android中，Cursor对象具有位置管理机制：
                     * 1. Cursor初始状态：未定位（position = -1）
                     * 2. 使用 moveToFirst() 定位到第一条记录
                     * 3. 使用 moveToPosition(index) 直接定位到指定索引（0基于）
                     * 4. 使用 moveToNext() 移动到下一条记录
                     * 5. 使用 moveToLast() 定位到最后一条记录
                     * 
                     * 在本方法中的使用场景：
                     * - 当 offset > 0 时，需要先调用 moveToFirst() 然后 moveToPosition(offset)
                     * - 这样可以确保cursor准确定位到目标offset位置
                     * - 后续循环使用 moveToNext() 读取每一条记录
                     */
                    // 确保cursor从第一条记录开始定位（position = 0）
                    cursor.moveToFirst();
                    
                    // 然后定位到指定的offset位置
                    if (!cursor.moveToPosition(offset)) {
                        // After the size check the offset lies in 0..count-1, so moveToPosition is
                        // expected to succeed; a false return still yields an empty list.
                        Log.e(TAG, "无法移动到偏移位置: " + offset + ", 总记录数: " + cursor.getCount());
                        return items; // 如果无法移动到指定位置，返回空列表
                    }
                    Log.d(TAG, "移动cursor到位置: " + offset + " (总记录数: " + cursor.getCount() + ")");
                } else {
                    // 移动到第一条记录，准备开始读取
                    cursor.moveToFirst();
                    Log.d(TAG, "从第一条记录开始读取");
                }
                
                // 调试：记录当前cursor位置
                if (offset > 0) {
                    Log.d(TAG, "从位置" + offset + "开始读取图片数据，cursor当前位置: " + cursor.getPosition());
                }
                
                int count = 0;
                // The cursor already sits on the first wanted row, so the first pass reads it
                // without moving and each later pass calls moveToNext first. With offset 10 and
                // limit 20 this reads rows 10 to 29, or fewer if the table ends. An empty cursor
                // reports isAfterLast, so nothing is read.
                while (count < limit && !cursor.isAfterLast()) {
                    // 读取当前记录
                    if (count == 0) {
                        // 第一次读取，cursor已经移动到正确位置
                        if (offset > 0) {
                            Log.d(TAG, "读取图片位置" + offset + "的记录");
                        } else {
                            Log.d(TAG, "读取第一条图片记录");
                        }
                    } else {
                        // 后续读取，需要移动到下一条
                        if (!cursor.moveToNext()) {
                            // moveToNext returns false after the last row, which ends a short
                            // page.
                            break;
                        }
                    }
                    
                    long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    MediaItem item = new MediaItem(
                        imageId,
                        imagePath,
                        Constants.MEDIA_TYPE_IMAGE,  // 图片
                        0,  // duration: image没有duration
                        "",  // formattedDuration: image没有duration
                        dateTaken,
                        dateModified,
                        size
                    );
                    items.add(item);
                    count++;
                }
            } finally {
                // Closed in finally, so the early returns for an out-of-range offset also release
                // the cursor.
                cursor.close();
            }
        }
        
        return items;
    }
    
    private List<MediaItem> queryVideosByCategoryId(Context context, long bucketId, 
                                                   int offset, int limit) {
        // Orientation defaults to 0.
        return queryVideosByCategoryId(context, bucketId, offset, limit, 0);
    }
    
    /**
     * Pages videos the same way as queryImagesByCategoryId, but only -1 and -2 drop the bucket
     * filter; -3 is passed as a BUCKET_ID argument like a real id.
     */
    private List<MediaItem> queryVideosByCategoryId(Context context, long bucketId, 
                                                   int offset, int limit, long orientation) {
        List<MediaItem> items = new ArrayList<>();
        
        // 对于"图片和视频"（-1）与"视频"（-2）虚拟分类，不添加bucket_id过滤条件
        String selection = bucketId != -1L && 
                          bucketId != -2L ? 
                MediaStore.Video.Media.BUCKET_ID + "=?" : null;
        // Kept in step with selection, so the two are both null or both set.
        String[] selectionArgs = bucketId != -1L && 
                                bucketId != -2L ? 
                new String[]{String.valueOf(bucketId)} : null;
        
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MEDIA_VIDEO_PROJECTION,
                selection,
                selectionArgs,
                MediaStore.Video.Media.DATE_MODIFIED + " DESC"
        );
        
        if (cursor != null) {
            try {
                Log.d(TAG, "按ID查询视频结果: 总记录数=" + cursor.getCount() + ", offset=" + offset + ", limit=" + limit);
                
                // 跳过偏移量
                if (offset > 0) {
                    // 检查offset是否合理（不能超过总记录数）
                    if (offset >= cursor.getCount()) {
                        Log.d(TAG, "偏移量超过总记录数: " + offset + " > " + cursor.getCount());
                        // For example, 15 videos with offset 15 returns empty here, while offset
                        // 14 reads only the last video.
                        return items; // 如果偏移量超过总记录数，返回空列表
                    }
                    
                    /**
                     * Cursor位置管理说明：
                     * 
                     * 在Android中，Cursor对象具有位置管理机制：
                     * 1. Cursor初始状态：未定位（position = -1）
                     * 2. 使用 moveToFirst() 定位到第一条记录
                     * 3. 使用 moveToPosition(index) 直接定位到指定索引（0基于）
                     * 4. 使用 moveToNext() 移动到下一条记录
                     * 5. 使用 moveToLast() 定位到最后一条记录
                     * 
                     * 在本方法中的使用场景：
                     * - 当 offset > 0 时，需要先调用 moveToFirst() 然后 moveToPosition(offset)
                     * - 这样可以确保cursor准确定位到目标offset位置
                     * - 后续循环使用 moveToNext() 读取每一条记录
                     */
                    // 确保cursor从第一条记录开始定位（position = 0）
                    cursor.moveToFirst();
                    
                    // 然后定位到指定的offset位置
                    if (!cursor.moveToPosition(offset)) {
                        Log.e(TAG, "无法移动到偏移位置: " + offset + ", 总记录数: " + cursor.getCount());
                        // After the size check the offset lies in 0..count-1, so moveToPosition is
                        // expected to succeed; a false return still yields an empty list.
                        return items; // 如果无法移动到指定位置，返回空列表
                    }
                    Log.d(TAG, "移动cursor到位置: " + offset + " (总记录数: " + cursor.getCount() + ")");
                } else {
                    // 移动到第一条记录，准备开始读取
                    cursor.moveToFirst();
                    Log.d(TAG, "从第一条记录开始读取");
                }
                
                // 调试：记录当前cursor位置
                if (offset > 0) {
                    Log.d(TAG, "从位置" + offset + "开始读取数据，cursor当前位置: " + cursor.getPosition());
                }
                
                int count = 0;
                // The row at the offset is read in place; each further row needs a successful
                // moveToNext, up to limit rows. An empty cursor reports isAfterLast, so nothing is
                // read.
                while (count < limit && !cursor.isAfterLast()) {
                    // 读取当前记录
                    if (count == 0) {
                        // 第一次读取，cursor已经移动到正确位置
                        if (offset > 0) {
                            Log.d(TAG, "读取位置" + offset + "的记录");
                        } else {
                            Log.d(TAG, "读取第一条记录");
                        }
                    } else {
                        // 后续读取，需要移动到下一条
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                    
                    long videoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    String videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                    long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                    // Each row's duration is formatted here and stored next to the raw value, so
                    // the item needs no later formatting step.
                    String formattedDuration = MediaUtils.formatDuration(duration);
                    MediaItem item = new MediaItem(
                        videoId,
                        videoPath,
                        Constants.MEDIA_TYPE_VIDEO,  // 视频
                        duration,
                        formattedDuration,
                        dateTaken,
                        dateModified,
                        size
                    );
                    items.add(item);
                    count++;
                }
            } finally {
                // Closed in finally, so every early return also releases the cursor.
                cursor.close();
            }
        }
        
        return items;
    }
    
    /**
     * 释放资源
     */
    public static void release() {
        // shutdown lets queued and running loads finish but rejects new ones. The cache is cleared
        // even when the pool was already shut down.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            Log.d(TAG, "线程池已关闭");
        }
        clearCache();
    }
}
