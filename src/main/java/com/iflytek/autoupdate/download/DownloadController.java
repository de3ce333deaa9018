/*
 * Single entry point for downloads: startDownload resolves a target file path and looks up any
 * task already stored for the URL in DownloadTaskManager. It then creates, resumes, installs or
 * rejects that task according to the task's status and the requested type. Status changes come
 * back as broadcasts, which the inner DownloadReceiver passes to handleBroadcast, and that method
 * fans them out to every registered DownloadListener. The instance is a process-wide singleton
 * that holds the application context, so the receiver stays registered for as long as that
 * instance lives.
 */
package com.iflytek.autoupdate.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.iflytek.autoupdate.UpdateErrorCode;
import com.iflytek.autoupdate.util.AppLog;
import com.iflytek.autoupdate.util.ParamMap;
import com.iflytek.autoupdate.util.SystemInfoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * 文件下载及相关任务处理的管理器类<br>
 */
public class DownloadController {

    private Context context;
    private DownloadTaskManager taskManager;
    private boolean initialized = false;
    private DownloadReceiver receiver;
    /**
     * Listeners keyed by name; registering again under the same name replaces the earlier
     * listener.
     */
    private HashMap<String, DownloadListener> listeners;

    private static DownloadController instance = null;
    @SuppressWarnings("unused")
    private static ParamMap defaultParams = null;

    /**
     * 下载及安装状态监听器<br>
     */
    public static interface DownloadListener {
        /**
         * 下载进度及列表UI更新回调<br>
         */
        public void onDownloadStatusChanged(Intent i);

        /**
         * 下载失败回调<br>
         */
        public void onDownloadError(int errorCode, Intent i);

        /**
         * 下载安装完成回调<br>
         */
        public void onInstallStatusChanged(Intent i);
    }

    /**
     * 根据上下文Context返回<code>DownloadController</code>对象
     * 
     */
    public static DownloadController getInstance(Context context) {
        // The first call creates the instance; later calls return it and ignore their context
        // argument.
        if (null == instance) {
            instance = new DownloadController(context);
        }
        return instance;
    }

    private DownloadController(Context context) {
        // Keeps the application context so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();

        taskManager = DownloadTaskManager.create(context, context.getApplicationInfo().packageName, true);

        // The receiver is registered before listeners is assigned, which is why the notify methods
        // check listeners for null.
        registerReceiver();

        defaultParams = new ParamMap();
        listeners = new HashMap<String, DownloadListener>();
    }

    /**
     * 增加监听器<br>
     */
    public synchronized void addListener(String name, DownloadListener listener) {
        if (null != name) {
            listeners.put(name, listener);
        }
    }

    /**
     * 通知监听器更新安装状态<br>
     */
    public synchronized void notifyInstallStatus(Intent i) {
        // Each listener is called in turn on the caller's thread while this object's lock is held,
        // in HashMap iteration order, which is not defined.
        if (null != listeners && listeners.size() > 0) {
            Iterator<Entry<String, DownloadListener>> iterator = listeners.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                DownloadListener d = iterator.next()
                        .getValue();
                d.onInstallStatusChanged(i);
            }
        }
    }

    /**
     * 通知监听器更新下载状态<br>
     */
    public synchronized void notifyDownloadStatus(Intent i) {
        if (null != listeners && listeners.size() > 0) {
            Iterator<Entry<String, DownloadListener>> iterator = listeners.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                DownloadListener d = iterator.next()
                        .getValue();
                d.onDownloadStatusChanged(i);
            }
        }
    }

    /**
     * 通知监听器下载失败<br>
     */
    public synchronized void notifyDownloadError(int type, Intent i) {
        if (null != listeners && listeners.size() > 0) {
            Iterator<Entry<String, DownloadListener>> iterator = listeners.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                DownloadListener d = iterator.next()
                        .getValue();
                d.onDownloadError(type, i);
            }
        }
    }

    /**
     * 下载文件, 开始对应的下载请求<br>
     * 
     * @param params
     *            : 下载参数
     */
    public void startDownload(final ParamMap params) {
        // An empty parameter map is logged and ignored, and nothing is dispatched.
        if (params.isEmpty()) {
            AppLog.debug("DownloadController", "startPostDownload | download param is null");
            return;
        }
        dispatchDownload(params);
    }

    /**
     * 查询下载任务<br>
     */
    public DownloadTask queryTask(String url) {
        if (null == url) {
            AppLog.debug("DownloadController", "queryDownloadTask | url is null");
            return null;
        }

        if (null != taskManager) {
            // Lookup is by URL, the same key dispatchDownload uses to detect an existing task.
            return taskManager.getTask(url);
        }
        return null;
    }

    /**
     * 获取所有的下载任务<br>
     */
    public ArrayList<DownloadTask> getAllTasks() {
        if (null != taskManager) {
            return taskManager.getAllTasks();
        }
        return null;
    }

    /**
     * 安装应用<br>
     */
    public void installApk(Context context, String path) {
        if (!TextUtils.isEmpty(path)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The new-task flag lets startActivity run from a non-activity context, such as the
            // application context that DownloadPostprocessor passes in.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + path),
                    "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    /**
     * Fills in file_path when the caller did not give one, so every dispatched download carries a
     * target path.
     */
    private ParamMap resolveFilePath(ParamMap params) {
        String file_path = params.get("file_path");
        // An explicit file_path wins, and folder_path and file_name are then not read.
        if (!TextUtils.isEmpty(file_path)) {
            return params;
        }

        String directoryPath = params.get("folder_path");
        String fileName = params.get("file_name");

        try {
            if (!TextUtils.isEmpty(directoryPath)) {
                File file = new File(directoryPath);
                // A missing folder is created together with its parents; the result of mkdirs is
                // not checked.
                if (null != file && !file.exists()) {
                    file.mkdirs();
                }
            } else {
                directoryPath = defaultDownloadDir();
            }

            // 添加末端斜杠
            if (!directoryPath.endsWith(File.separator)) {
                // A separator is added only when missing, so folder_path "/sdcard/a" or
                // "/sdcard/a/" with file_name "x.apk" both give "/sdcard/a/x.apk". Without
                // file_name, the path ends in the separator.
                file_path = directoryPath + File.separator;
            } else {
                file_path = directoryPath;
            }
            if (null != fileName) {
                file_path = file_path + fileName;
            }

        } catch (Exception e) {
            // On any exception, whatever path had been assembled so far, possibly null, is still
            // written back below.
            AppLog.error("DownloadController", "getFilePath has exception!");
        }

        params.put("file_path", file_path);
        return params;
    }

    private void dispatchDownload(ParamMap params) {
        if (null == params) {
            params = new ParamMap();

        }

        // The path is resolved before the URL check, so params is modified even when the request
        // is then dropped for an empty url.
        params = resolveFilePath(params);

        final String url = params.get("url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // An existing task for the same URL decides what happens next; type defaults to 0 when
        // absent.
        final DownloadTask task = taskManager.getTask(url);
        final int type = params.getInt("type", 0);

        Intent i = new Intent();
        if (null != task) {
            // The log text treats status 0 as waiting for a queue slot, 1 as pending, 2 as running
            // and 3 as finished. Statuses 0 and 1 only report an error to listeners and start
            // nothing.
            switch (task.getStatus()) {
                case 0: {
                    AppLog.debug("DownloadController", "download task out of max download queue, waiting");
                    i.putExtra("url", url);
                    notifyDownloadError(UpdateErrorCode.TASK_REACH_LIMIT, i);
                    break;
                }
                case 1: {
                    AppLog.debug("DownloadController", "download task already exist, download status is pendding");
                    i.putExtra("url", url);
                    notifyDownloadError(UpdateErrorCode.EXIST_RUNNING_TASK, i);
                    break;
                }
                case 2: {
                    AppLog.debug("DownloadController", "download task already exist, download status is running");
                    // A running task is passed to resumeTask with its stored id rather than being
                    // created a second time.
                    startByType(type, url, params, task.getId(), true);
                    break;
                }
                case 3:
                    // 已下载完成: 文件完整则安装或提示, 否则移除任务
                    if (!TextUtils.isEmpty(task.getFilePath())) {
                        File file = new File(task.getFilePath());
                        // The download counts as complete only when the file exists and its length
                        // equals the recorded size; for example, a 1,000-byte file checked against
                        // a size of 2,000 fails.
                        if (null != file && file.exists()
                                && file.length() == task.getFileSize()) {
                            // With type 1, a complete download goes straight to the installer; any
                            // other type reports EXIST_FINISH_TASK instead.
                            if (type == 1) {
                                // 安装应用
                                AppLog.debug("DownloadController", "install application");
                                installApk(context, task.getFilePath());
                            } else {
                                i.putExtra("url", url);
                                notifyDownloadError(UpdateErrorCode.EXIST_FINISH_TASK, i);
                            }
                            break;
                        } else {
                            // A missing or short file only removes the stored task, and nothing is
                            // started in this call. If the stored path is empty, nothing happens
                            // at all.
                            taskManager.removeTask(task.getId());
                        }
                    }
                    break;
                default:
                    // Any other status value is resumed by its stored id.
                    startByType(type, url, params, task.getId(), true);
                    break;
            }
        } else {
            // 如果没有创建过任务，则创建任务启动
            startByType(type, url, params, -1, false);
        }
    }

    /**
     * Types 0 and 1 behave alike: an existing task is resumed by id, otherwise a new one is
     * created from the URL and params. Any other type is ignored, so nothing starts and no error
     * is reported.
     */
    private void startByType(int type, String url, ParamMap params, long id, boolean exist) {
        switch (type) {
            case 0:
                AppLog.debug("DownloadController", "start get download default");
                if (exist) {
                    taskManager.resumeTask(id);
                } else {
                    taskManager.createTask(type, url, params);
                }
                break;
            case 1:
                AppLog.debug("DownloadController", "start get download app");
                if (exist) {
                    taskManager.resumeTask(id);
                } else {
                    taskManager.createTask(type, url, params);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prefers external storage when it is mounted and otherwise falls back to the app's private
     * files directory, appending download/AutoUpdate in either case.
     */
    private String defaultDownloadDir() {
        String file_dir = null;
        try {
            if (SystemInfoUtils.isExternalStorageMounted()) {
                file_dir = SystemInfoUtils.getExternalStoragePath()
                        + "/download/AutoUpdate";
            } else {
                file_dir = context.getFilesDir().getAbsolutePath()
                        + "/download/AutoUpdate";
            }

            File file = new File(file_dir);
            if (null != file && !file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null if an exception was thrown before file_dir was assigned.
        return file_dir;
    }

    private void registerReceiver() {
        if (!initialized) {
            IntentFilter filter = new IntentFilter();
            // Besides the download lifecycle actions, the filter also takes the two status actions
            // that DownloadPostprocessor broadcasts.
            filter.addAction("com.iflytek.download.waiting");
            filter.addAction("com.iflytek.download.pendding");
            filter.addAction("com.iflytek.download.started");
            filter.addAction("com.iflytek.download.running");
            filter.addAction("com.iflytek.download.stopped");
            filter.addAction("com.iflytek.download.error");
            filter.addAction("com.iflytek.download.finished");
            filter.addAction("com.iflytek.download.removed");
            filter.addAction("com.iflytek.download.allstopped");
            filter.addAction("com.iflytek.download.allremoved");
            filter.addAction(DownloadAction.ACTION_INSTALL_STATUS);
            filter.addAction(DownloadAction.ACTION_DOWNLOAD_STATUS);

            receiver = new DownloadReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    private void handleBroadcast(Intent i) {
        if (null == i) {
            return;
        }
        String action = i.getAction();
        if (action.equals("com.iflytek.download.error")) {
            // Listeners receive 0 as the code when the intent carries no error_code extra.
            int errorType = i.getIntExtra("error_code", 0);
            AppLog.debug("DownloadController", "ACTION_DOWNLOAD_ERROR:" + errorType);
            notifyDownloadError(errorType, i);
        } else if (action.equals(DownloadAction.ACTION_INSTALL_STATUS) ||
                action.equals(DownloadAction.ACTION_DOWNLOAD_STATUS)) {
            // Both the install-status and the download-status actions go to notifyInstallStatus,
            // so DownloadPostprocessor's sendInstallResult reaches onInstallStatusChanged, not
            // onDownloadStatusChanged.
            AppLog.debug("DownloadController", "ACTION INSTALL STATUS CHANGED");
            notifyInstallStatus(i);
        } else {
            // waiting,pendding,running,stopped,finished,removed,allstopped,allremoved
            // 更新通知列表及界面进度
            AppLog.debug("DownloadController", "ACTION DOWNLOAD STATUS CHANGED");
            // Every remaining action in the filter arrives here.
            notifyDownloadStatus(i);
        }
    }

    /**
     * An inner class, so that onReceive can reach the controller's private handleBroadcast.
     */
    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug("DownloadController", "BroadcastReceiver onReceive, intent's action " + intent.getAction());
            handleBroadcast(intent);
        }

    }
}
