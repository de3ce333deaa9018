/*
 * Downloads one URL to a file on its own thread, reporting through a DownloadListener: onStart
 * once response headers arrive, onProgress each time the whole percent changes, then onFinish or
 * onError. A partial file can be resumed with a Range request. cancel stops the read loop and
 * silences all later callbacks. setListener must be called before startGet or startPost, because
 * the worker thread calls the listener without a null check.
 */
package com.iflytek.autoupdate.downloader.base;

import android.net.Uri;
import android.text.TextUtils;

import com.iflytek.autoupdate.UpdateErrorCode;
import com.iflytek.autoupdate.downloader.listener.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * HTTP 下载器: 在独立线程中下载到文件, 可按已下载的字节数以 Range 续传
 */
public class Downloader {
    private static final int TIMEOUT = 20000;

    private final long taskId;
    private final int downloaderId;
    private DownloadListener listener;
    /**
     * Both fields are touched by the worker thread and by cancel from another thread, so they are
     * volatile.
     */
    private volatile boolean cancelled = false;
    private volatile HttpURLConnection connection;

    public Downloader(long taskId, int downloaderId) {
        this.taskId = taskId;
        this.downloaderId = downloaderId;
    }

    public long getTaskId() {
        return taskId;
    }

    public int getDownloaderId() {
        return downloaderId;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * @param newPath 本任务已开始写入的文件, 首次下载时为空: 为空时从头写入, 覆盖同名文件
     * @param filePath 保存路径, 以 "/" 结尾时按 URL 中的文件名保存到该目录
     * @param range 是否从 newPath 已下载的字节处续传
     * @param eTag 已下载部分的 ETag, 文件在服务端变化时重新下载
     */
    public void startGet(String url, String newPath, String filePath, boolean range, String eTag) {
        // Resuming happens only when the task already has a file. A range request is made only if
        // range is also true; otherwise that file is rewritten from byte 0.
        boolean resume = !TextUtils.isEmpty(newPath);
        start(url, null, resume ? newPath : targetFile(url, filePath), range && resume, eTag);
    }

    public void startPost(String url, byte[] postData, String filePath, boolean range) {
        start(url, postData, targetFile(url, filePath), false, null);
    }

    public void cancel() {
        // The flag is set before disconnecting, so the IOException the aborted read may throw is
        // swallowed by fail instead of being reported.
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private static String targetFile(String url, String filePath) {
        if (!filePath.endsWith(File.separator)) {
            return filePath;
        }
        String name = Uri.parse(url).getLastPathSegment();
        return filePath + (TextUtils.isEmpty(name) ? "download" : name);
    }

    private void start(final String url, final byte[] postData, final String path, final boolean range,
            final String eTag) {
        new Thread("Downloader-" + downloaderId) {
            @Override
            public void run() {
                download(url, postData, path, range, eTag);
            }
        }.start();
    }

    private void download(String url, byte[] postData, String path, boolean range, String eTag) {
        File file = new File(path);
        // The resume offset is the current file size, used only when ranging and when the file
        // exists.
        long offset = range && file.exists() ? file.length() : 0;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
                if (!TextUtils.isEmpty(eTag)) {
                    conn.setRequestProperty("If-Range", eTag);
                }
            }
            if (postData != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(postData);
                out.close();
            }

            int code = conn.getResponseCode();
            // Any reply other than 206 means the whole file or an error came back, so writing
            // starts over at byte 0.
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                offset = 0;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                // For example, a 404 reply reports HTTP_ERROR_BASE + 404.
                fail(UpdateErrorCode.HTTP_ERROR_BASE + code, "http status " + code);
                return;
            }
            long contentLength = conn.getContentLength();
            // For example, resuming at 1000 bytes with a 4000-byte partial body gives a total of
            // 5000; with no Content-Length the total is -1.
            long total = contentLength < 0 ? -1 : offset + contentLength;
            // A cancel before the headers arrive ends the thread with no callback at all.
            if (cancelled) {
                return;
            }
            listener.onStart(total, conn.getContentType(), path, conn.getHeaderField("ETag"), this);

            InputStream in = conn.getInputStream();
            OutputStream out;
            try {
                // Appends only when resuming, so a full download replaces any old file.
                out = new FileOutputStream(file, offset > 0);
            } catch (IOException e) {
                fail(UpdateErrorCode.FILE_WRITE_EXCEPTION, e.toString());
                return;
            }
            long current = offset;
            int percent = -1;
            byte[] buffer = new byte[8192];
            int n;
            try {
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    // For example, current 3500 of total 5000 gives 70. When the total is unknown
                    // every step gives 0, so onProgress fires once, with 0.
                    int now = total > 0 ? (int) (current * 100 / total) : 0;
                    if (now != percent) {
                        percent = now;
                        listener.onProgress(current, percent, this);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download leaves its partial file on disk and reports nothing.
            if (!cancelled) {
                listener.onFinish(path, this);
            }
        } catch (SocketTimeoutException e) {
            fail(UpdateErrorCode.REQUEST_TIMEOUT, e.toString());
        } catch (IOException e) {
            fail(UpdateErrorCode.NETWORK_EXCEPTION, e.toString());
        } finally {
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void fail(int errorCode, String message) {
        if (!cancelled) {
            listener.onError(errorCode, message, this);
        }
    }
}
