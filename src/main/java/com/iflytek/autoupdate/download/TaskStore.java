/*
 * Persists DownloadTask objects in one SQLite table through the AbstractDatabase helpers, mapping
 * each field to a column and back. Every public method is synchronized and first calls ready(),
 * which reopens the database if needed and recreates the table after a reopen, so callers need not
 * open it themselves. When ready() fails, each method returns a neutral value instead of throwing:
 * -1 for insert and update, null for queries and 0 for deletes.
 */
package com.iflytek.autoupdate.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * 下载任务的数据库存储<br>
 * 下载服务空闲时会关闭数据库, 而应用侧仍会读取, 因此每次操作前重新打开
 */
public class TaskStore extends AbstractDatabase<DownloadTask> {
    private static final String TABLE = "download_task";
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE
            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, title TEXT, type INTEGER,"
            + " status INTEGER, error_code INTEGER, file_path TEXT, new_path TEXT, length INTEGER,"
            + " current_bytes INTEGER, progress INTEGER, mime_type TEXT, etag TEXT, md5 TEXT,"
            + " visible INTEGER, range_support INTEGER, delete_db INTEGER, foreground INTEGER,"
            + " retry_count INTEGER, post_data BLOB, view_flag INTEGER)";

    public TaskStore(Context context, String name) {
        super(context, name);
    }

    /**
     * True when the database is open and, after a fresh open, the table exists.
     */
    private boolean ready() {
        // Whether the handle was missing or closed is read before open() runs, so CREATE_TABLE
        // runs only right after a fresh open; IF NOT EXISTS makes that harmless on an existing
        // file.
        boolean reopened = null == database || !database.isOpen();
        return open(context) && (!reopened || execute(CREATE_TABLE));
    }

    public synchronized long insert(DownloadTask task) {
        return ready() ? insert(task, TABLE) : -1;
    }

    public synchronized int update(DownloadTask task) {
        return ready() ? updateById(task, task.getId(), TABLE) : -1;
    }

    public synchronized DownloadTask query(long id) {
        return ready() ? queryById(id, TABLE) : null;
    }

    public synchronized DownloadTask queryByUrl(String url) {
        // Returns the first task whose url matches, and null when the store cannot be opened.
        ArrayList<DownloadTask> tasks = ready() ? query("url=?", new String[]{url}, TABLE) : null;
        return null == tasks ? null : tasks.get(0);
    }

    /**
     * @return 所有任务, 没有任务时为 null
     */
    public synchronized ArrayList<DownloadTask> queryAll() {
        return ready() ? queryAll(TABLE) : null;
    }

    public synchronized int delete(long id) {
        return ready() ? deleteById(id, TABLE) : 0;
    }

    public synchronized int clear() {
        return ready() ? clearTable(TABLE) : 0;
    }

    @Override
    protected ContentValues toContentValues(DownloadTask task) {
        // id is left out so that SQLite's AUTOINCREMENT assigns it on insert. cover and
        // additionalInfo have no column and are not saved.
        ContentValues cv = new ContentValues();
        cv.put("url", task.getUrl());
        cv.put("title", task.getTitle());
        cv.put("type", task.getType());
        cv.put("status", task.getStatus());
        cv.put("error_code", task.getErrorCode());
        cv.put("file_path", task.getFilePath());
        cv.put("new_path", task.getNewPath());
        cv.put("length", task.getLength());
        cv.put("current_bytes", task.getCurrentBytes());
        cv.put("progress", task.getProgress());
        cv.put("mime_type", task.getMimeType());
        cv.put("etag", task.getETag());
        cv.put("md5", task.getMd5());
        // Booleans go in as 1 or 0, and fromCursor turns them back with != 0.
        cv.put("visible", task.isVisible());
        cv.put("range_support", task.isRange());
        cv.put("delete_db", task.isDeleteDb());
        // The foreground flag is written through isFailureSilent, which returns that same field,
        // and is read back with setForeground.
        cv.put("foreground", task.isFailureSilent());
        cv.put("retry_count", task.getRetryCount());
        cv.put("post_data", task.getPostData());
        cv.put("view_flag", task.isViewFlag());
        return cv;
    }

    @Override
    protected DownloadTask fromCursor(Cursor c) {
        // Column names here must match CREATE_TABLE. A task read back has cover false and
        // additionalInfo null, because those fields are not stored.
        DownloadTask task = new DownloadTask();
        task.setTaskId(c.getLong(c.getColumnIndex("id")));
        task.setUrl(c.getString(c.getColumnIndex("url")));
        task.setTitle(c.getString(c.getColumnIndex("title")));
        task.setType(c.getInt(c.getColumnIndex("type")));
        task.setStatus(c.getInt(c.getColumnIndex("status")));
        task.setErrorCode(c.getInt(c.getColumnIndex("error_code")));
        task.setFilePath(c.getString(c.getColumnIndex("file_path")));
        task.setNewPath(c.getString(c.getColumnIndex("new_path")));
        task.setLength(c.getLong(c.getColumnIndex("length")));
        task.setCurrentBytes(c.getLong(c.getColumnIndex("current_bytes")));
        task.setProgress(c.getInt(c.getColumnIndex("progress")));
        task.setMimeType(c.getString(c.getColumnIndex("mime_type")));
        task.setETag(c.getString(c.getColumnIndex("etag")));
        task.setMd5(c.getString(c.getColumnIndex("md5")));
        task.setVisible(c.getInt(c.getColumnIndex("visible")) != 0);
        task.setRange(c.getInt(c.getColumnIndex("range_support")) != 0);
        task.setDeleteDb(c.getInt(c.getColumnIndex("delete_db")) != 0);
        task.setForeground(c.getInt(c.getColumnIndex("foreground")) != 0);
        task.setRetryCount(c.getInt(c.getColumnIndex("retry_count")));
        task.setPostData(c.getBlob(c.getColumnIndex("post_data")));
        task.setViewFlag(c.getInt(c.getColumnIndex("view_flag")) != 0);
        return task;
    }
}
