package com.wellebex.webresourcespace;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.h5update.H5ResourceUpdateSessionManager;

import java.io.File;
import java.util.Map;

/**
 * H5资源(沙盒data目录下各widget)的缓存空间：记录各widget最近一次更新的时间，
 * 总大小超出上限时删除最久未更新的widget
 */
public class WebResourceSpaceManager {

    /**
     * Stored as a map string from widget ID to the last update time in milliseconds.
     */
    private static final String KEY_ACCESS_TIME = "light_widget_access_time";
    private static final String KEY_MAX_CACHE_SIZE = "light_widget_max_cache_size";
    /** 未设置时的上限：50MB */
    private static final long DEFAULT_MAX_CACHE_SIZE = 50L * 1024 * 1024;

    private static WebResourceSpaceManager sInstance;

    public static synchronized WebResourceSpaceManager getInstance() {
        if (sInstance == null) {
            sInstance = new WebResourceSpaceManager();
        }
        return sInstance;
    }

    public synchronized void updateWidgeIDAccessTime(String widgetID) {
        Map<String, String> times = accessTimes();
        times.put(widgetID, String.valueOf(System.currentTimeMillis()));
        SharedPreferencesManager.setPreferenceValue(KEY_ACCESS_TIME, GmuUtils.transMapToString(times));
    }

    /**
     * 设置缓存空间上限
     *
     * @param maxCacheSize 单位MB
     * @return 上限的字节数
     */
    public long spaceUnitConvert2Byte(long maxCacheSize) {
        // 50 MB gives 52428800. A zero or negative result is stored too, and
        // widgetMaxCacheSpaceJudge then uses the default.
        long bytes = maxCacheSize * 1024 * 1024;
        SharedPreferencesManager.setPreferenceValue(KEY_MAX_CACHE_SIZE, bytes);
        return bytes;
    }

    /**
     * @param clean 超出上限时删除最久未更新的widget，直到不超出
     * @return 仍超出上限
     */
    public synchronized boolean widgetMaxCacheSpaceJudge(boolean clean) {
        long max = SharedPreferencesManager.getLongPreferenceSaveValue(KEY_MAX_CACHE_SIZE);
        if (max <= 0) {
            max = DEFAULT_MAX_CACHE_SIZE;
        }
        File data = new File(GmuUtils.getSandBoxPathNoSlash(), "data");
        long size = sizeOf(data);
        Map<String, String> times = accessTimes();
        // The size is measured again from disk after each deletion, so the loop ends once enough
        // is freed or no widget is left.
        while (clean && size > max) {
            String oldest = null;
            File[] widgets = data.listFiles();
            for (int i = 0; widgets != null && i < widgets.length; i++) {
                String id = widgets[i].getName();
                // Widgets with no recorded time count as 0 and go first. On a tie, the one listed
                // first stays the oldest.
                if (oldest == null || accessTime(times, id) < accessTime(times, oldest)) {
                    oldest = id;
                }
            }
            if (oldest == null) {
                break;
            }
            H5ResourceUpdateSessionManager.getInstance().deleteAllInfobyWidgetID(oldest);
            times.remove(oldest);
            size = sizeOf(data);
        }
        SharedPreferencesManager.setPreferenceValue(KEY_ACCESS_TIME, GmuUtils.transMapToString(times));
        // Also true when clean is false and the data is over the limit.
        return size > max;
    }

    private static Map<String, String> accessTimes() {
        return GmuUtils.transStringToMap(SharedPreferencesManager.getStringPreferenceSaveValue(KEY_ACCESS_TIME));
    }

    private static long accessTime(Map<String, String> times, String widgetID) {
        String time = times.get(widgetID);
        // A stored value that is not a number throws NumberFormatException.
        return time == null || time.isEmpty() ? 0 : Long.parseLong(time);
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a file or a missing directory. Such a path counts its own
        // length, which is 0 when missing.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
