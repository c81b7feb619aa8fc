/*
 * Reads pages of images and videos from the device's MediaStore external tables and passes them to
 * MediaRepository and to a callback. loadMediaPage runs on a new thread. For tab "all" it asks
 * queryImages and queryVideos for half a page each and merges the results newest-modified first;
 * "photo" and "video" read a full page of one type. queryImages and queryVideos run an unfiltered
 * query sorted by DATE_MODIFIED DESC, move the cursor to the offset and read up to the limit,
 * closing the cursor on every path. Images and videos are paged by separate offsets, so the caller
 * passes both on each call.
 */
package com.jalbebex.gallery.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.jalbebex.gallery.constant.Constants;
import com.jalbebex.gallery.model.MediaItem;
import com.jalbebex.gallery.util.MediaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 媒体加载管理器（单例）
 * 统一管理图片和视频的加载逻辑
 * 支持分页加载：all类型按照真实系统分页，photo和video分别加载分页
 */
public class MediaLoaderManager {
    
    private static MediaLoaderManager instance;
    
    private MediaLoaderManager() {}
    
    /**
     * Synchronized so that two threads racing on first use still get one instance. The object
     * holds no other state, so each call depends only on its arguments.
     */
    public static synchronized MediaLoaderManager getInstance() {
        if (instance == null) {
            instance = new MediaLoaderManager();
        }
        return instance;
    }
    
    /**
     * 媒体加载回调
     */
    public interface Callback {
        void onMediaLoaded(List<MediaItem> mediaList);
    }
    
    /**
     * 媒体加载回调（扩展，包含本次加载的图片数量和视频数量）
     */
    public interface ExtendedCallback {
        /**
         * Receives the page plus the number of rows each query returned. For tab "all" the two
         * numbers can differ, for example 12 images and 5 videos when only 5 videos remain, so
         * each offset has to move by its own count to continue its stream.
         */
        void onMediaLoaded(List<MediaItem> mediaList, int loadedImageCount, int loadedVideoCount);
    }
    
    /**
     * 加载分页媒体数据（根据tab类型决定加载图片还是视频）
     * @param context 上下文
     * @param tab tab类型：all/photo/video
     * @param imageOffset 图片偏移量
     * @param videoOffset 视频偏移量
     * @param pageSize 页大小
     * @param callback 加载完成回调（包含本次加载的图片数量和视频数量）
     */
    public void loadMediaPage(Context context, String tab, int imageOffset, int videoOffset, int pageSize, ExtendedCallback callback) {
        // 在子线程中执行数据库查询
        new Thread(() -> {
            // Starts empty. A tab matching none of the three keys leaves it empty, and that empty
            // list is still stored for the tab; the callback then gets counts of 0 and 0.
            List<MediaItem> allMediaList = new ArrayList<>();
            List<MediaItem> images = new ArrayList<>();
            List<MediaItem> videos = new ArrayList<>();
            
            // 根据tab类型决定加载图片还是视频
            if (Constants.TAB_ALL.equals(tab)) {
                // all类型：按照真实系统分页加载，图片和视频分别加载，然后合并再按照修改时间排序
                int halfPageSize = pageSize / 2;
                // Integer division splits the page: pageSize 25 gives 12 and 12, so at most 24
                // items are returned. pageSize 1 gives 0 for both, so nothing is read.
                images = queryImages(context, imageOffset, halfPageSize);
                videos = queryVideos(context, videoOffset, halfPageSize);
                
                Log.d("MediaLoaderManager", "Loaded images: " + images.size() + ", videos: " + videos.size());
                
                // Images are added first, and Collections.sort is stable, so items with equal
                // dateModified keep images ahead of videos. Both lists carry dateModified in
                // seconds, so the comparison uses one unit.
                allMediaList.addAll(images);
                allMediaList.addAll(videos);
                
                // 按照dateModified倒序排序
                Collections.sort(allMediaList, (o1, o2) -> Long.compare(o2.dateModified, o1.dateModified));
                
                Log.d("MediaLoaderManager", "Sorted " + allMediaList.size() + " items by dateModified, " +
                        "first item date: " + (allMediaList.isEmpty() ? "N/A" : allMediaList.get(0).dateModified) + ", " +
                        "last item date: " + (allMediaList.isEmpty() ? "N/A" : allMediaList.get(allMediaList.size() - 1).dateModified));
                
            } else if (Constants.TAB_PHOTO.equals(tab)) {
                // photo类型：只加载照片分页
                images = queryImages(context, imageOffset, pageSize);
                allMediaList.addAll(images);
                
            } else if (Constants.TAB_VIDEO.equals(tab)) {
                // video类型：只加载视频分页
                videos = queryVideos(context, videoOffset, pageSize);
                allMediaList.addAll(videos);
            }
            
            // 将数据添加到对应tab的缓存中
            List<MediaItem> tabData = new ArrayList<>(allMediaList);
            // setTabData replaces the tab's cached list with this page alone rather than appending
            // to it. For keys it already knows, it stores the pooled instances, which keeps their
            // selection flags.
            MediaRepository.getInstance().setTabData(tab, tabData);
            
            // The callback below runs on this worker thread, not the main thread, and is called
            // unconditionally, so callback must be non-null. It receives tabData, the newly built
            // items; for keys already pooled these are not the objects the repository now holds.
            Log.d("MediaLoaderManager", "Loaded " + tabData.size() + " items for tab: " + tab + 
                    ", imageOffset: " + imageOffset + ", videoOffset: " + videoOffset);
            
            // 在子线程中回调结果
            callback.onMediaLoaded(tabData, images.size(), videos.size());
        }).start();
    }
    
    /**
     * 查询分页媒体数据
     * @param context 上下文
     * @param tab tab类型：all/photo/video
     * @param imageOffset 图片偏移量
     * @param videoOffset 视频偏移量
     * @param pageSize 页大小
     * @return 媒体列表：照片和视频分别按照真实系统分页，然后合并，最后按照时间排序
     */
    private List<MediaItem> queryMediaPage(Context context, String tab, int imageOffset, int videoOffset, int pageSize) {
        // Makes the same selection as loadMediaPage, but runs synchronously on the calling thread,
        // stores nothing in MediaRepository and returns no per-type counts.
        List<MediaItem> mediaList = new ArrayList<>();
        
        if (Constants.TAB_ALL.equals(tab)) {
            // all类型：图片和视频各取一半的分页，按照真实系统分页
            int halfPageSize = pageSize / 2;
            // As in loadMediaPage, each half is pageSize / 2, rounded down.
            List<MediaItem> images = queryImages(context, imageOffset, halfPageSize);
            List<MediaItem> videos = queryVideos(context, videoOffset, halfPageSize);
            mediaList.addAll(images);
            mediaList.addAll(videos);
            
            // 按照dateModified倒序排序
            Collections.sort(mediaList, (o1, o2) -> Long.compare(o2.dateModified, o1.dateModified));
            
        } else if (Constants.TAB_PHOTO.equals(tab)) {
            // photo类型：只加载照片分页
            List<MediaItem> images = queryImages(context, imageOffset, pageSize);
            mediaList.addAll(images);
            
        } else if (Constants.TAB_VIDEO.equals(tab)) {
            // video类型：只加载视频分页
            List<MediaItem> videos = queryVideos(context, videoOffset, pageSize);
            mediaList.addAll(videos);
        }
        
        return mediaList;
    }
    
    /**
     * 查询分页图片数据（按照系统原始分页机制）
     * @param context 上下文
     * @param offset 偏移量（数据库游标位置，从0开始）
     * @param limit 限制数量（每页数量）
     * @return 图片列表
     */
    private List<MediaItem> queryImages(Context context, int offset, int limit) {
        List<MediaItem> images = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        
        // In MediaStore, DATE_MODIFIED is in seconds and DATE_TAKEN in milliseconds; the two are
        // reconciled further down.
        String[] projection = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.SIZE
        };
        
        // 按DATE_MODIFIED倒序排序
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
        
        Log.d("MediaLoaderManager", "Querying images with offset: " + offset + ", limit: " + limit);
        
        // The query has no selection and no row limit, so it returns every image row,
        // newest-modified first. Paging is done by moving the cursor, which means each page runs
        // the full query again.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                projection, null, null, sortOrder);
        
        // A null cursor skips straight to returning the empty list.
        if (cursor != null) {
            try {
                int totalCount = cursor.getCount();
                Log.d("MediaLoaderManager", "Image query result: total=" + totalCount + 
                        ", offset=" + offset + ", limit=" + limit);
                
                // 检查offset是否有效
                if (offset <= 0) {
                    // 第一页，从第一条开始读取
                    cursor.moveToFirst();
                    // Negative offsets are treated as 0. On an empty result moveToFirst fails and
                    // isAfterLast is already true, so the loop below reads nothing.
                    Log.d("MediaLoaderManager", "Starting from first record");
                } else {
                    // 后续页面，检查offset是否有效
                    if (offset >= totalCount) {
                        // An offset equal to or beyond the row count gives an empty list, for
                        // example 50 rows with offset 50. This return sits inside the try, so
                        // finally still closes the cursor.
                        Log.d("MediaLoaderManager", "Offset exceeds total: " + offset + " > " + totalCount);
                        return images; // offset超出范围，返回空列表
                    }
                    // 先moveToFirst，然后移动到指定位置
                    cursor.moveToFirst();
                    // moveToPosition is absolute, so the moveToFirst call before it does not
                    // change where reading starts.
                    if (!cursor.moveToPosition(offset)) {
                        Log.e("MediaLoaderManager", "Failed to move cursor to position: " + 
                                offset + ", total: " + totalCount);
                        return images;
                    }
                    Log.d("MediaLoaderManager", "Moved cursor to position: " + 
                            offset + " (total: " + totalCount + ")");
                }
                
                // 如果offset>0，记录当前cursor位置
                if (offset > 0) {
                    int currentPos = cursor.getPosition();
                    Log.d("MediaLoaderManager", "Reading from position " + offset + ", cursor position: " + currentPos);
                }
                
                // Reads at most limit rows. The first pass uses the row the cursor is already on,
                // and each later pass calls moveToNext, which fails after the last row. Example:
                // 10 rows, offset 8 and limit 5 read rows 8 and 9, then stop with 2 items. A limit
                // of 0 or less reads nothing.
                int count = 0;
                while (count < limit && !cursor.isAfterLast()) {
                    // 如果不是第一条，moveToNext
                    // 如果是第一条且offset<=0，已经通过moveToFirst()定位，不需要再moveToNext()
                    // 如果是第一条且offset>0，已经通过moveToPosition()定位，不需要再moveToNext()
                    if (count > 0) {
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    } else {
                        // 第一条，检查cursor位置是否有效
                        if (offset <= 0) {
                            // 已经通过moveToFirst()定位到第一条，继续读取
                            Log.d("MediaLoaderManager", "Reading first image");
                        } else {
                            // 已经通过moveToPosition()定位到正确位置，继续读取
                            Log.d("MediaLoaderManager", "Reading image at position " + offset);
                        }
                    }
                    
                    // 读取当前行的所有字段
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    // Column indexes are looked up again for each row; every name is in the
                    // projection, so each index resolves.
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    
                    // A DATE_TAKEN of 0 is replaced with DATE_MODIFIED, which is in seconds, so the
                    // item still gets its date in milliseconds.
                    if (dateTaken == 0) {
                        Log.d("MediaLoaderManager", "Image DATE_TAKEN is 0, using DATE_MODIFIED: " + 
                                dateModified + " for path: " + path);
                        dateTaken = dateModified * 1000;
                    }
                    
                    // Images get duration 0 and an empty duration string.
                    // MediaRepository.setTabData copies duration only when it is above 0, so an
                    // image never overwrites a pooled duration.
                    MediaItem item = new MediaItem(id, path, Constants.MEDIA_TYPE_IMAGE, 0,
                            "", dateTaken, dateModified, size);
                    // The size label is set after construction, from the byte count, by
                    // MediaUtils.formatFileSize.
                    item.sizeStr = MediaUtils.formatFileSize(size);
                    images.add(item);
                    count++;
                }
                
                Log.d("MediaLoaderManager", "Queryed " + images.size() + " images, sorted by DATE_MODIFIED DESC");
                
            } finally {
                // Runs on every exit from the try, including the early returns for out-of-range
                // offsets.
                cursor.close();
            }
        } else {
            Log.e("MediaLoaderManager", "Failed to query images cursor is null");
        }
        
        return images;
    }
    
    /**
     * 查询分页视频数据（按照系统原始分页机制）
     * @param context 上下文
     * @param offset 偏移量（数据库游标位置，从0开始）
     * @param limit 限制数量（每页数量）
     * @return 视频列表
     */
    private List<MediaItem> queryVideos(Context context, int offset, int limit) {
        // Follows queryImages step for step, but adds DURATION to the projection and passes it to
        // each item.
        List<MediaItem> videos = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        
        String[] projection = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE
        };
        
        // 按DATE_MODIFIED倒序排序
        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
        
        Log.d("MediaLoaderManager", "Querying videos with offset: " + offset + ", limit: " + limit);
        
        // The same unfiltered full-table query as for images, here against the external video
        // table, sorted by DATE_MODIFIED DESC.
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
                projection, null, null, sortOrder);
        
        if (cursor != null) {
            try {
                int totalCount = cursor.getCount();
                Log.d("MediaLoaderManager", "Video query result: total=" + totalCount + 
                        ", offset=" + offset + ", limit=" + limit);
                
                // 检查offset是否有效
                if (offset <= 0) {
                    // 第一页，从第一条开始读取
                    cursor.moveToFirst();
                    Log.d("MediaLoaderManager", "Starting from first record");
                } else {
                    // 后续页面，检查offset是否有效
                    if (offset >= totalCount) {
                        Log.d("MediaLoaderManager", "Offset exceeds total: " + offset + " > " + totalCount);
                        return videos; // offset超出范围，返回空列表
                    }
                    // 先moveToFirst，然后移动到指定位置
                    cursor.moveToFirst();
                    if (!cursor.moveToPosition(offset)) {
                        Log.e("MediaLoaderManager", "Failed to move cursor to position: " + 
                                offset + ", total: " + totalCount);
                        return videos;
                    }
                    Log.d("MediaLoaderManager", "Moved cursor to position: " + 
                            offset + " (total: " + totalCount + ")");
                }
                
                // 如果offset>0，记录当前cursor位置
                if (offset > 0) {
                    int currentPos = cursor.getPosition();
                    Log.d("MediaLoaderManager", "Reading from position " + offset + ", cursor position: " + currentPos);
                }
                
                // The same bounded read as for images: for example, offset 0 and limit 12 on 30
                // rows read rows 0 to 11.
                int count = 0;
                while (count < limit && !cursor.isAfterLast()) {
                    // 如果不是第一条，moveToNext
                    // 如果是第一条且offset<=0，已经通过moveToFirst()定位，不需要再moveToNext()
                    // 如果是第一条且offset>0，已经通过moveToPosition()定位，不需要再moveToNext()
                    if (count > 0) {
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    } else {
                        // 第一条，检查cursor位置是否有效
                        if (offset <= 0) {
                            // 已经通过moveToFirst()定位到第一条，继续读取
                            Log.d("MediaLoaderManager", "Reading first video");
                        } else {
                            // 已经通过moveToPosition()定位到正确位置，继续读取
                            Log.d("MediaLoaderManager", "Reading video at position " + offset);
                        }
                    }
                    
                    // 读取当前行的所有字段
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                    long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                    // DURATION is in milliseconds; MediaUtils.formatDuration turns it into the
                    // label stored on the item.
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                    
                    String durationStr = MediaUtils.formatDuration(duration);
                    // A DATE_TAKEN of 0 falls back to DATE_MODIFIED scaled from seconds to
                    // milliseconds, for example 1,000 s becomes 1,000,000 ms. This keeps dateTaken
                    // in one unit for both types.
                    if (dateTaken == 0) {
                        Log.d("MediaLoaderManager", "Video DATE_TAKEN is 0, using DATE_MODIFIED: " + 
                                dateModified + " for path: " + path);
                        dateTaken = dateModified * 1000;
                    }
                    
                    // Videos carry their real duration and its label; when an item is already
                    // pooled, setTabData copies a positive duration onto it.
                    MediaItem item = new MediaItem(id, path, Constants.MEDIA_TYPE_VIDEO,
                            duration, durationStr, dateTaken, dateModified, size);
                    item.sizeStr = MediaUtils.formatFileSize(size);
                    videos.add(item);
                    count++;
                }
                
                Log.d("MediaLoaderManager", "Queryed " + videos.size() + " videos, sorted by DATE_MODIFIED DESC");
                
            } finally {
                // Also runs on the early returns for offsets past the end.
                cursor.close();
            }
        } else {
            // A null cursor yields an empty list, so loadMediaPage still calls back, with 0 for
            // this type.
            Log.e("MediaLoaderManager", "Failed to query videos cursor is null");
        }
        
        return videos;
    }

}
