/*
 * Process-wide entry point to downloads. It reads task records straight from the TaskStore
 * database and sends every change (create, resume, remove) as an explicit intent to
 * IFlytekDownloadService in the given package. Commands return nothing; the service carries them
 * out afterwards. create must run before getInstance returns anything, and validateRequest lets a
 * caller check a URL and save path up front.
 */
package com.iflytek.autoupdate.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.iflytek.autoupdate.IFlytekDownloadService;
import com.iflytek.autoupdate.UpdateErrorCode;
import com.iflytek.autoupdate.util.ParamMap;
import com.iflytek.autoupdate.util.SystemInfoUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 下载任务管理: 读取任务记录, 并以 intent 向下载服务发送命令<br>
 */
public class DownloadTaskManager {
    private static final String DATABASE_NAME = "iflytek_download.db";
    /**
     * The cap returned by both getMaxConcurrent and getMaxForType, so every type shares the same
     * limit of 2.
     */
    private static final int MAX_CONCURRENT = 2;

    private static DownloadTaskManager instance = null;

    private final Context context;
    private final String packageName;
    private final TaskStore taskStore;

    /**
     * @param appSide 应用侧创建时, 上次运行中未完成的任务已不在下载, 通知服务将其置为暂停
     */
    public static synchronized DownloadTaskManager create(Context context, String packageName, boolean appSide) {
        // Only the first call builds the instance, so the context and packageName of later calls
        // are ignored. The application context is kept, not the one passed in.
        if (null == instance) {
            instance = new DownloadTaskManager(context.getApplicationContext(), packageName);
        }
        if (appSide) {
            instance.sendCommand(instance.command(21));
        }
        return instance;
    }

    public static DownloadTaskManager getInstance() {
        return instance;
    }

    private DownloadTaskManager(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
        this.taskStore = new TaskStore(context, DATABASE_NAME);
    }

    public TaskStore getTaskStore() {
        return taskStore;
    }

    public DownloadTask getTask(String url) {
        return taskStore.queryByUrl(url);
    }

    public DownloadTask getTask(long id) {
        return taskStore.query(id);
    }

    public ArrayList<DownloadTask> getAllTasks() {
        return taskStore.queryAll();
    }

    public void createTask(int type, String url, ParamMap params) {
        Intent intent = command(1);
        intent.putExtra("url", url);
        intent.putExtra("type", type);
        intent.putExtra("file_path", params.get("file_path"));
        intent.putExtra("title", params.get("title"));
        intent.putExtra("md5", params.get("md5"));
        sendCommand(intent);
    }

    public void resumeTask(long id) {
        sendCommand(command(2).putExtra("id", id));
    }

    public void removeTask(long id) {
        sendCommand(command(6).putExtra("id", id));
    }

    /**
     * @return 0, 或说明问题的错误码
     */
    public int validateRequest(String url, String filePath) {
        Uri uri = Uri.parse(url);
        if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                || TextUtils.isEmpty(uri.getHost())) {
            return UpdateErrorCode.BAD_REQUEST;
        }
        if (TextUtils.isEmpty(filePath)) {
            return UpdateErrorCode.FILE_NAME_INVALID;
        }
        // A path ending in the separator is itself the folder; otherwise its parent is. A missing
        // folder is created here, so a passing check has a side effect on disk.
        File folder = filePath.endsWith(File.separator) ? new File(filePath) : new File(filePath).getParentFile();
        if (null == folder) {
            return UpdateErrorCode.FILE_NAME_INVALID;
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return UpdateErrorCode.FILE_CREATE_FAILED;
        }
        if (SystemInfoUtils.getAvailableStorage(folder.getAbsolutePath()) <= 0) {
            return UpdateErrorCode.SPACE_NOT_ENOUGH;
        }
        return 0;
    }

    public int getMaxConcurrent() {
        return MAX_CONCURRENT;
    }

    public int getMaxForType(int type) {
        return MAX_CONCURRENT;
    }

    /**
     * Targets the service by explicit class name within packageName; the action extra tells the
     * service which command to run.
     */
    private Intent command(int action) {
        Intent intent = new Intent();
        intent.setClassName(packageName, IFlytekDownloadService.class.getName());
        intent.putExtra("com.iflytek.download.action", action);
        return intent;
    }

    private void sendCommand(Intent intent) {
        context.startService(intent);
    }
}
