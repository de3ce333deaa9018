/*
 * Receives events from a Downloader's worker thread: onStart once headers arrive, onProgress when
 * the whole percent changes, then onFinish or onError unless the download was cancelled.
 */
package com.iflytek.autoupdate.downloader.listener;

import com.iflytek.autoupdate.downloader.base.Downloader;

/**
 * 下载器回调, 在下载线程中调用
 */
public interface DownloadListener {
    public void onStart(long fileLength, String mimeType, String newPath, String eTag, Downloader downloader);

    public void onProgress(long currentBytes, int percent, Downloader downloader);

    public void onFinish(String filePath, Downloader downloader);

    public void onError(int errorCode, String message, Downloader downloader);
}
