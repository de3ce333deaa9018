/*
 * Base for SQLite stores of records of type T. A subclass supplies toContentValues and fromCursor
 * to map T to and from a row, then calls the protected helpers with a table name. open must
 * succeed before any delete, insert, update or query, because those helpers use the database field
 * directly. The helpers are synchronized on the instance, so calls from several threads run one at
 * a time over the single shared connection, and close releases it.
 */
package com.iflytek.autoupdate.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.iflytek.autoupdate.util.AppLog;

import java.util.ArrayList;

/**
 * sqlite操作的抽象基类<br>
 */
public abstract class AbstractDatabase<T> {
    // 数据名称
    protected String name = null;

    // 数据库
    protected SQLiteDatabase database = null;

    // context
    protected Context context = null;

    /**
     * 初始化<br>
     */
    public AbstractDatabase(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /**
     * 打开数据库<br>
     */
    protected synchronized boolean open(Context context) {
        // An already open connection is reused, so repeated calls never open a second handle.
        if (null != database && database.isOpen()) {
            return true;
        }
        try {
            // Uses the context argument, not the context field; a null argument returns false
            // without opening anything.
            if (null != context) {
                database = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
            } else {
                return false;
            }
        } catch (SQLiteException e) {
            AppLog.debug("CommonDatabase", "open sqlite has exception:" + e);
            return false;
        }
        return true;
    }

    /**
     * 关闭数据库<br>
     */
    public synchronized void close() {
        if (null != database && database.isOpen()) {
            database.close();
        }
    }

    /**
     * 删除下载任务<br>
     */
    protected synchronized int deleteById(long id, String table) {
        // The id is a long, so concatenation gives a plain numeric match; for example id 42 gives
        // "id=42" and deletes every row with that id.
        return delete("id=" + id, null, table);
    }

    /**
     * 删除下载任务<br>
     */
    protected synchronized int delete(String where, String[] whereArgs, String table) {
        // Returns the number of rows removed; a null where clause removes every row, as clearTable
        // does.
        return database.delete(table, where, whereArgs);
    }

    /**
     * 清空表<br>
     */
    protected synchronized int clearTable(String table) {
        return database.delete(table, null, null);
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * 执行SQL语句<br>
     */
    protected synchronized boolean execute(String sql) {
        // Returns false both when no connection is open and when SQLite rejects the statement; the
        // error is only logged.
        if (null != database && database.isOpen()) {
            try {
                database.execSQL(sql);
            } catch (SQLiteException e) {
                AppLog.debug("CommonDatabase", "create table to splite has exception :" + e);
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 插入下载任务<br>
     */
    protected synchronized long insert(final T obj, String table) {
        ContentValues cv = toContentValues(obj);
        // A null mapping from toContentValues skips the write and returns -1, the same value
        // SQLiteDatabase.insert returns when the insert fails.
        if (null != cv) {
            return database.insert(table, null, cv);
        }

        return -1;
    }

    /**
     * 更新下载任务<br>
     */
    protected synchronized int updateById(final T obj, long id, String table) {
        return update(obj, "id=" + id, null, table);
    }

    /**
     * 更新下载任务<br>
     */
    protected synchronized int update(final T obj, String where, String[] whereArgs, String table) {
        ContentValues cv = toContentValues(obj);
        if (null != cv) {
            // Returns how many rows matched, while -1 below marks a null mapping, which is
            // distinct from 0 rows updated.
            return database.update(table, cv, where, whereArgs);
        }
        return -1;
    }

    /**
     * 查询所有记录<br>
     * 
     * @param table :
     *            表名
     */
    protected synchronized ArrayList<T> queryAll(String table) {
        return query(null, null, table);
    }

    /**
     * 查询记录<br>
     */
    protected synchronized ArrayList<T> query(String selection, String[] selectionArgs, String table) {
        ArrayList<T> items = null;
        Cursor cursor = database.query(table, null, selection, selectionArgs, null, null, null);

        // No matching rows gives null rather than an empty list, so callers must check for null.
        // Rows for which fromCursor returns null are dropped, so a list can still come back empty,
        // for example when three rows all map to null.
        if (null != cursor && cursor.moveToFirst()) {
            items = new ArrayList<T>();
            do {
                final T info = fromCursor(cursor);
                if (null != info) {
                    items.add(info);
                }
            } while (cursor.moveToNext());
            cursor.close();
            return items;
        } else if (null != cursor) {
            cursor.close();
        }
        return null;
    }

    /**
     * 查询下载任务<br>
     */
    protected synchronized T queryById(long id, String table) {
        // Only the first matching row is read; any further rows with the same id are ignored.
        Cursor cursor = database.query(table, null, "id=" + id, null, null, null, null);
        if (null != cursor && cursor.moveToFirst()) {
            final T info = fromCursor(cursor);
            cursor.close();
            return info;
        } else if (null != cursor) {
            cursor.close();
        }
        return null;
    }

    /**
     * 获取ContentValue对象<br>
     */
    protected abstract ContentValues toContentValues(final T obj);

    /**
     * 从数据库中查找信息<br>
     */
    protected abstract T fromCursor(Cursor cursor);
}
