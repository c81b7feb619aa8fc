/*
 * Turns a flat media list into list rows made of day headers, each followed by that day's items,
 * with the newest day first. Each item is bucketed under a yyyyMMdd key, and the keys are then
 * sorted in reverse. For each key, a formatted header row is emitted before that day's items,
 * which keep their input order. Both formatters use the default time zone, so day boundaries
 * follow the device setting.
 */
package com.jalbebex.gallery.util;

import com.jalbebex.gallery.model.DateGroupItem;
import com.jalbebex.gallery.model.MediaItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 按拍摄日期分组：每天一个标题（"yyyy年MM月dd日"），最新的一天在前
 */
public class DateGroupHelper {

    /** 小于此值的时间按秒计（MediaStore 的 DATE_MODIFIED 为秒，DATE_TAKEN 为毫秒） */
    private static final long SECONDS_LIMIT = 100000000000L;

    public static List<DateGroupItem> groupByDate(List<MediaItem> items) {
        List<DateGroupItem> result = new ArrayList<>();
        if (items == null || items.isEmpty()) {
            return result;
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat headerFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        Map<String, List<MediaItem>> days = new LinkedHashMap<>();
        Map<String, Date> dayDates = new LinkedHashMap<>();
        for (MediaItem item : items) {
            // dateTaken wins when it is positive; otherwise dateModified is used, and that value
            // may be in seconds.
            long time = item.dateTaken > 0 ? item.dateTaken : item.dateModified;
            // A value below the limit is taken as seconds, so 5000 becomes 5000000 ms; larger
            // values pass through as milliseconds.
            Date date = new Date(time < SECONDS_LIMIT ? time * 1000 : time);
            String day = dayFormat.format(date);
            days.computeIfAbsent(day, key -> new ArrayList<>()).add(item);
            // Keeps the first item's Date for each day. It only feeds the header text, and any
            // item from the same day would give the same header.
            dayDates.putIfAbsent(day, date);
        }
        List<String> order = new ArrayList<>(days.keySet());
        // yyyyMMdd keys all have the same width, so reverse string order is reverse date order.
        order.sort((a, b) -> b.compareTo(a));
        for (String day : order) {
            result.add(DateGroupItem.header(headerFormat.format(dayDates.get(day))));
            for (MediaItem item : days.get(day)) {
                result.add(DateGroupItem.media(item));
            }
        }
        return result;
    }
}
