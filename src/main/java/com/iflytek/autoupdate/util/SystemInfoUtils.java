/*
 * Static queries on device state: whether external storage is mounted and where it is, free bytes
 * on a file system path, and available RAM from ActivityManager.
 */
package com.iflytek.autoupdate.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * 操作系统相关信息工具接口。成功会判断外部存储是否存在。并获取外部存储器路径。
 */
public class SystemInfoUtils {
    /**
     * 判断外部存储器是否存在。
     * @return 外部存储器是否存在。
     */
    public static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取外部存储器目录。
     * @return 外部存储器目录。
     */
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 获取可用的SD卡存储空间。
     * @param path SD卡存储路径。
     * @return SD卡可用存储空间。
     */
    public static long getAvailableStorage(final String path) {
        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSize();
        // Four blocks are held back from the free count. For example, 1000 free blocks of 4096
        // bytes give 996 × 4096 = 4,079,616 bytes. With fewer than four free blocks the result is
        // negative.
        long availableBlocks = statFs.getAvailableBlocks() - 4;
        return availableBlocks * blockSize;
    }

    /**
     * 根据Context，获取最大可用内存空间。
     * @param context 应用的Context。
     * @return 可用内存空间。
     */
    public static long getAvailableMemory(final Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }
}
