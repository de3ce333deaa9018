/*
 * Hands out one HTTP Downloader per call, numbering them 1, 2, 3 and so on. Type and context are
 * ignored, and synchronized keeps the numbers unique across threads.
 */
package com.iflytek.autoupdate.downloader.factory;

import android.content.Context;

import com.iflytek.autoupdate.downloader.base.Downloader;

/**
 * 下载器创建工厂: 各类型任务都使用 HTTP 下载器
 */
public class DownloaderFactory {
    private static int nextId = 0;

    public static synchronized Downloader create(long taskId, int type, Context context) {
        return new Downloader(taskId, ++nextId);
    }
}
