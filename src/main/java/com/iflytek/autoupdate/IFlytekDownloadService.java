/*
 * Runs download tasks inside an unbound Android service by turning start intents into numbered
 * messages that a single background HandlerThread processes one at a time. Downloader callbacks
 * (onStart, onProgress, onFinish, onError) are also wrapped into messages, so the handler thread
 * applies their changes to pendingTasks, activeTasks and the TaskStore in order. A task reaches
 * startDownload from addTask, a resume or a restart. There it either gets a running Downloader or
 * waits in pendingTasks until a slot frees, and every path that removes a task from activeTasks
 * calls startWaitingTasks. After each dispatched message the handler checks whether the queue and
 * both maps are empty and, if so, stops the service and closes the store.
 */
package com.iflytek.autoupdate;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.iflytek.autoupdate.download.Broadcaster;
import com.iflytek.autoupdate.download.DownloadPostprocessor;
import com.iflytek.autoupdate.download.DownloadTask;
import com.iflytek.autoupdate.download.DownloadTaskManager;
import com.iflytek.autoupdate.download.TaskStore;
import com.iflytek.autoupdate.util.AppLog;
import com.iflytek.autoupdate.util.DeviceFileUtils;
import com.iflytek.autoupdate.downloader.base.Downloader;
import com.iflytek.autoupdate.downloader.factory.DownloaderFactory;
import com.iflytek.autoupdate.downloader.listener.DownloadListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 下载服务实现
 */
public class IFlytekDownloadService extends Service implements DownloadListener
{
    /**
     * Carries an onError callback across the message queue to the handler thread; the handler
     * reads taskId, errorCode and errorMessage from it.
     */
    static class ErrorInfo {
        long taskId;
        int downloaderId;
        int errorCode;
        String errorMessage;
    }

    /**
     * Pairs a running task with the Downloader started for it, so pause, cancel and delete can
     * stop the transfer by task id.
     */
    static class ActiveDownload {
        DownloadTask task;
        Downloader downloader;
    }

    /**
     * Handles messages on the HandlerThread's looper and counts how many it has queued but not yet
     * dispatched, which stopServiceIfIdle uses so the service does not stop while work is still
     * queued. The service is held weakly, and every message is dropped once it has been collected.
     */
    private static class DownloadHandler extends Handler
    {
        /**
         * Raised only by enqueue and lowered after every dispatch, so messages must be posted
         * through enqueue for the two to balance.
         */
        private int pendingCount = 0;
        /**
         * Set by shutdown; volatile so callers of enqueue on other threads see the write.
         */
        private volatile boolean released = false;
        WeakReference<IFlytekDownloadService> serviceRef;

        public DownloadHandler(IFlytekDownloadService service, Looper looper)
        {
            super(looper);
            serviceRef = new WeakReference<IFlytekDownloadService>(service);
        }

        public boolean hasPending()
        {
            return getPendingCount() > 0;
        }

        /**
         * Empties the queue and quits the looper, which ends the thread; after released is set,
         * enqueue returns false instead of posting to a looper that has quit.
         */
        public void shutdown()
        {
            removeAllMessages();
            Looper looper = getLooper();
            if (looper != null)
            {
                looper.quit();
            }
            released = true;
        }

        /**
         * A message is counted only when sendMessage accepted it, so a rejected post leaves the
         * count unchanged.
         */
        public final boolean enqueue(Message message)
        {
            if(released)
                return false;
            boolean ret = super.sendMessage(message);
            if(ret)
                updateCount(true);
            return ret;
        }

        public void removeAllMessages()
        {
            // A null token removes every callback and message, so the count is reset to zero to
            // match the empty queue.
            super.removeCallbacksAndMessages(null);
            resetCount();
        }

        public synchronized int getPendingCount()
        {
            return pendingCount;
        }

        /**
         * true adds one and false subtracts one; synchronized because enqueue runs on the caller's
         * thread while the decrement runs on the handler thread.
         */
        private synchronized void updateCount(boolean addOrRemove)
        {
            if(addOrRemove)
            {
                pendingCount++;
            }
            else
            {
                pendingCount--;
            }

            AppLog.debug("DownloadService", "add or remove : " + addOrRemove  + ", current count : " + pendingCount);
        }

        private synchronized void resetCount()
        {
            pendingCount = 0;
        }

        @Override
        public void dispatchMessage(Message msg)
        {
            // The decrement comes after handling, so the message being processed still counts as
            // pending while it runs. Example: with three queued messages the count goes 3→2→1→0,
            // and only the last dispatch can find the queue idle and stop the service.
            super.dispatchMessage(msg);
            updateCount(false);
            IFlytekDownloadService service = serviceRef.get();
            if (service == null)
            {
                return;
            }
            service.stopServiceIfIdle();
        }

        @Override
        public void handleMessage(Message msg)
        {
            IFlytekDownloadService service = serviceRef.get();

            if (service == null)
            {
                return;
            }

            // Codes 11–23 are commands posted by handleIntent and codes 1–4 are downloader
            // callbacks; obj carries a DownloadTask, a boxed Long id, a Boolean or an ErrorInfo
            // depending on the code.
            switch (msg.what)
            {
                case 11: // 新建下载
                {
                    DownloadTask task = (DownloadTask) msg.obj;
                    service.addTask(task);
                    break;
                }
                case 16: // 继续下载
                {
                    long id = (Long) msg.obj;
                    service.resumeTask(id);
                    break;
                }
                case 15: // 取消并重新下载
                {
                    long id = (Long) msg.obj;
                    service.cancelTask(id);
                    break;
                }
                case 14: // 删除任务
                {
                    DownloadTask task = (DownloadTask) msg.obj;
                    long id = task.getTaskId();
                    // An intent without an id arrives as -1, so the stored task is looked up by
                    // URL. If nothing matches, the negative id goes on and deleteTask finds no
                    // record.
                    if (id < 0 && task.getUrl() != null)
                    {
                        DownloadTask tempTask = service.taskStore.queryByUrl(task.getUrl());
                        if (tempTask != null)
                        {
                            id = tempTask.getTaskId();
                        }
                    }
                    service.deleteTask(id);
                    break;
                }
                case 17: // 暂停
                {
                    long id = (Long) msg.obj;
                    service.pauseTask(id);
                    break;
                }
                case 18: // 全部重新下载
                {
                    service.stopAllTasks();
                    break;
                }
                case 13: // 设置通知可见性
                {
                    DownloadTask task = (DownloadTask) msg.obj;

                    // Same id-by-URL fallback as delete; an unmatched URL leaves the negative id,
                    // which only cancels a notification and writes nothing.
                    long id = task.getTaskId();
                    if (id < 0 && task.getUrl() != null)
                    {
                        DownloadTask tempTask = service.taskStore.queryByUrl(task.getUrl());
                        if (tempTask != null)
                        {
                            id = tempTask.getTaskId();
                        }
                    }
                    service.setForeground(id, task.isVisible());
                    break;
                }
                case 19: // 全部继续
                {
                    service.resumeAllTasks();
                    break;
                }
                case 20: // 全部删除
                {
                    service.deleteAllTasks();
                    break;
                }
                case 12: // 设置全部通知可见性
                {
                    Boolean foreground = (Boolean) msg.obj;
                    service.setAllForeground(foreground);
                    break;
                }
                case 4: // 下载进度
                {
                    // The task here is only a carrier built by onProgress holding the id and byte
                    // count; arg1 holds the percent.
                    DownloadTask task = (DownloadTask) msg.obj;
                    if (task != null)
                    {
                        service.onTaskProgress(task.getCurrentBytes(), msg.arg1, task.getTaskId());
                    }
                    break;
                }
                case 1: // 下载开始
                {
                    DownloadTask task = (DownloadTask) msg.obj;
                    if (task != null)
                    {
                        service.onTaskStarted(task.getLength(), task.getMimeType(),
                                task.getNewPath(), task.getETag(), task.getTaskId());
                    }
                    break;
                }
                case 3: // 下载完成
                {
                    DownloadTask task = (DownloadTask) msg.obj;
                    if (task != null)
                    {
                        service.onTaskFinished(task.getNewPath(), task.getTaskId());
                    }
                    break;
                }
                case 2: // 下载出错
                {
                    // onError always sets an ErrorInfo, so obj is read without a null check.
                    ErrorInfo errorInfo = (ErrorInfo) msg.obj;
                    service.onTaskError(errorInfo.errorCode, errorInfo.errorMessage, errorInfo.taskId);
                    break;
                }
                case 22: // 将未完成任务置为暂停
                {
                    // The id in obj is ignored; every stored task is affected.
                    service.pauseAllRunning();
                    break;
                }
                case 23: // 清除通知
                {
                    service.clearNotifications();
                    break;
                }
                case 21: // 设置查看标记
                {
                    DownloadTask task = (DownloadTask) msg.obj;
                    // Returning here has the same effect as break, since nothing follows the
                    // switch.
                    if(null == task)
                    {
                        return ;
                    }
                    long id = task.getTaskId();
                    if (id < 0 && task.getUrl() != null)
                    {
                        DownloadTask tempTask = service.taskStore.queryByUrl(task.getUrl());
                        if (tempTask != null)
                        {
                            id = tempTask.getTaskId();
                        }
                    }
                    service.setViewFlag(id, task.isViewFlag());
                    break;
                }
                default:
                    break;
            }
        }
    }


    private HandlerThread handlerThread;
    private DownloadHandler handler;
    private DownloadPostprocessor notifier;
    private Broadcaster broadcaster;
    private DownloadTaskManager downloadManager;

    private TaskStore taskStore;

    /**
     * Tasks waiting for a free download slot, keyed by task id; HashMap order, not arrival order,
     * decides which waiting task is tried first.
     */
    private HashMap<Long, DownloadTask> pendingTasks;
    /**
     * Tasks with a running Downloader; its size is the total concurrency that canStartDownload
     * compares with the limits.
     */
    private HashMap<Long, ActiveDownload> activeTasks;

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is driven only through start intents; binding always throws.
        throw new UnsupportedOperationException("Cannot bind to Download Service");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        notifier = new DownloadPostprocessor(this);

        // The thread must be started before getLooper is called, because getLooper waits for the
        // started thread to prepare its looper.
        handlerThread = new HandlerThread("Download Handler Thread", 11);
        if(null == handlerThread)
        {
            AppLog.debug(IFlytekDownloadService.class.getSimpleName(), "mDownloadHandlerThread is null");
        }
        else
        {
            handlerThread.start();
        }

        handler = new DownloadHandler(this, handlerThread.getLooper());
        // The process-wide DownloadTaskManager is reused when it exists and created otherwise;
        // taskStore is taken from whichever instance results.
        downloadManager = DownloadTaskManager.getInstance();
        if(downloadManager == null)
        {
            downloadManager = DownloadTaskManager.create(this,this.getApplicationInfo().packageName,false);
        }
        if(null == downloadManager)
        {
            AppLog.debug(IFlytekDownloadService.class.getSimpleName(), "mDownloadManager is null");
        }
        else
        {
            taskStore = downloadManager.getTaskStore();
        }
        broadcaster = new Broadcaster(this);

        pendingTasks = new HashMap<Long, DownloadTask>();
        activeTasks = new HashMap<Long, ActiveDownload>();
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        AppLog.debug("DownloadService", "onStart download service");
        // A null intent carries no command, so only the idle check runs.
        if (intent == null)
        {
            stopServiceIfIdle();
        }
        else
        {
            handleIntent(intent);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        AppLog.debug("DownloadService", "onDestory download service");

        // Runs on the main thread: active downloads are cancelled and stored as paused (status 4)
        // before the handler thread is shut down.
        pauseAllTasks();
        handler.shutdown();
    }

    /**
     * 从intent中解析出action及下载参数等信息
     */
    private void handleIntent(Intent intent)
    {
        // The action code selects one command, and id defaults to -1 when absent; delete,
        // visibility and view-flag commands then fall back to the URL.
        int type = intent.getIntExtra("com.iflytek.download.action", 0);
        long taskId = intent.getLongExtra("id", -1);

        AppLog.debug("DownloadService", "parseDownloadInfoFromIntent| action = " + type);

        switch(type)
        {
            case 1:
            {
                // Builds a new task from extras with these defaults: visible notification, range
                // requests on, three retries, no overwrite, and the record deleted after it
                // finishes.
                String url = intent.getStringExtra("url");
                String filepath = intent.getStringExtra("file_path");
                boolean visibility = intent.getBooleanExtra("visibility", true);
                int downloaderType = intent.getIntExtra("type", 0);
                boolean isSupportRange = intent.getBooleanExtra("range", true);
                String title = intent.getStringExtra("title");
                String md5 = intent.getStringExtra("md5");
                boolean ifCover = intent.getBooleanExtra("cover", false);
                boolean deleteDB = intent.getBooleanExtra("delete_db", true);
                boolean foreground = intent.getBooleanExtra("foreground", false);
                int retryCnt = intent.getIntExtra("retry_cnt", 3);
                String additionalInfo = intent.getStringExtra("additional_info");
                byte[] postData = intent.getByteArrayExtra("post_data");

                DownloadTask downloadTask = new DownloadTask();
                downloadTask.setUrl(url);
                downloadTask.setVisible(visibility);
                downloadTask.setFilePath(filepath);
                downloadTask.setType(downloaderType);
                downloadTask.setRange(isSupportRange);
                downloadTask.setTitle(title);
                downloadTask.setCover(ifCover);
                downloadTask.setDeleteDb(deleteDB);
                downloadTask.setForeground(foreground);
                downloadTask.setRetryCount(retryCnt);
                downloadTask.setAdditionalInfo(additionalInfo);
                downloadTask.setPostData(postData);
                downloadTask.setMd5(md5);

                handler.enqueue(handler.obtainMessage(11, downloadTask));
                break;
            }

            // Action codes map to messages: 2 resume one (16), 3 resume all (19), 5 pause one
            // (17), 8 restart all (18), 4 cancel and redownload one (15).
            case 2:
            {
                handler.enqueue(handler.obtainMessage(16, taskId));
                break;
            }
            case 3:
            {
                handler.enqueue(handler.obtainMessage(19));
                break;
            }
            case 5:
            {
                handler.enqueue(handler.obtainMessage(17, taskId));
                break;
            }
            case 8:
            {
                handler.enqueue(handler.obtainMessage(18));
                break;
            }
            case 4:
            {
                handler.enqueue(handler.obtainMessage(15, taskId));
                break;
            }
            case 6:
            {
                String url = intent.getStringExtra("url");

                DownloadTask downloadTask = new DownloadTask();
                downloadTask.setTaskId(taskId);
                downloadTask.setUrl(url);

                handler.enqueue(handler.obtainMessage(14, downloadTask));
                break;
            }
            case 7:
            {
                String url = intent.getStringExtra("url");
                boolean visibility = intent.getBooleanExtra("visibility", true);

                DownloadTask downloadTask = new DownloadTask();
                downloadTask.setVisible(visibility);
                downloadTask.setTaskId(taskId);
                downloadTask.setUrl(url);

                handler.enqueue(handler.obtainMessage(13, downloadTask));
                break;
            }
            case 9:
            {
                // The "visibility" extra here sets notification visibility for every in-memory
                // task through message 12.
                boolean viewFlag = intent.getBooleanExtra("visibility", true);
                handler.enqueue(handler.obtainMessage(12,  Boolean.valueOf(viewFlag)));
                break;
            }

            case 12:
            {
                String url = intent.getStringExtra("url");
                boolean flag = intent.getBooleanExtra("view", false);

                DownloadTask downloadTask = new DownloadTask();
                downloadTask.setViewFlag(flag);
                downloadTask.setTaskId(taskId);
                downloadTask.setUrl(url);

                handler.enqueue(handler.obtainMessage(21, downloadTask));
                break;
            }

            case 21:
            {
                // The id is passed along, but the handlers for 22 and 23 ignore it.
                handler.enqueue(handler.obtainMessage(22, taskId));
                break;
            }

            case 22:
            {
                handler.enqueue(handler.obtainMessage(23, taskId));
                break;
            }

            default:
                break;
        }
    }

    private void addTask(DownloadTask downloadTask)
    {
        // Rejection happens in three steps, each marking status 5 with an error code and
        // broadcasting failure: missing URL, a nonzero validateRequest result, then a negative id
        // from the store insert. Only a stored task with an id reaches startDownload.
        if (downloadTask == null || TextUtils.isEmpty(downloadTask.getUrl()))
        {
            downloadTask.setStatus(5);
            downloadTask.setErrorCode(UpdateErrorCode.BAD_REQUEST);

            broadcaster.notifyFailed(downloadTask);
            return;
        }

        int result = downloadManager.validateRequest(downloadTask.getUrl(), downloadTask.getFilePath());
        if (result != 0)
        {
            downloadTask.setStatus(5);
            downloadTask.setErrorCode(result);

            broadcaster.notifyFailed(downloadTask);
            return;
        }

        long id = taskStore.insert(downloadTask);
        if (id < 0)
        {
            downloadTask.setStatus(5);
            downloadTask.setErrorCode(UpdateErrorCode.DATABASE_ERROR);

            broadcaster.notifyFailed(downloadTask);
            return;
        }

        downloadTask.setTaskId(id);
        startDownload(downloadTask);
    }

    private void startDownload(DownloadTask downloadTask)
    {
        // A task that already has a running downloader is refused as DUPLICATE_REQUEST rather than
        // started twice under the same id.
        if (activeTasks.get(downloadTask.getTaskId()) != null)
        {
            downloadTask.setStatus(5);
            downloadTask.setErrorCode(UpdateErrorCode.DUPLICATE_REQUEST);

            broadcaster.notifyFailed(downloadTask);
            return;
        }
        boolean inPending = pendingTasks.get(downloadTask.getTaskId()) != null;

        // Status codes as used in this class: 0 waiting, 1 started, 2 receiving data, 3 finished,
        // 4 paused, 5 failed.
        if (canStartDownload(downloadTask))
        {
            Downloader downloader = DownloaderFactory.create(downloadTask.getTaskId(), downloadTask.getType(), this);
            downloader.setListener(this);


            // GET passes the saved new path and ETag so the downloader can continue a partial
            // file; POST passes neither.
            if (downloadTask.getPostData() == null)
            {
                AppLog.debug("DownloadService", "startDownload, request mode get");
                downloader.startGet(downloadTask.getUrl(), downloadTask.getNewPath(), downloadTask.getFilePath(), downloadTask.isRange(), downloadTask.getETag());
            }
            else
            {
                AppLog.debug("DownloadService", "startDownload, request mode post");
                downloader.startPost(downloadTask.getUrl(), downloadTask.getPostData(), downloadTask.getFilePath(), downloadTask.isRange());
            }

            ActiveDownload activeDownload = new ActiveDownload();
            activeDownload.task = downloadTask;
            activeDownload.downloader = downloader;

            downloadTask.setStatus(1);
            activeTasks.put(downloadTask.getTaskId(), activeDownload);
            taskStore.update(downloadTask);

            // A task started from the waiting list is removed from it only after it is recorded as
            // active, so it is in one map or the other.
            if (inPending)
            {
                pendingTasks.remove(downloadTask.getTaskId());
            }

            broadcaster.notifyActive(downloadTask);

            if (downloadTask.isVisible())
            {
                notifier.updateNotification(downloadTask);
            }
        }
        else if(!inPending)

        {
            // A task already waiting is left as it is, with no second store write or pending
            // broadcast; a new one is stored with status 0.
            downloadTask.setStatus(0);
            pendingTasks.put(downloadTask.getTaskId(), downloadTask);
            taskStore.update(downloadTask);

            broadcaster.notifyPending(downloadTask);

            if (downloadTask.isVisible())
            {
                notifier.updateNotification(downloadTask);
            }
        }

    }

    private boolean canStartDownload(DownloadTask item)
    {
        // Example: max 3 and a per-type limit of 2. With two active tasks of type A, a new A gives
        // 2 < 3, then 2 > 2 is false, counting finds 2 of type A, and the result is false. With
        // one A and one B active, the count is 1 and the result is true. When the per-type limit
        // exceeds the total active count, the type count cannot reach it, so counting is skipped.
        int max = downloadManager.getMaxConcurrent();
        int maxByType = downloadManager.getMaxForType(item.getType());

        int queueLength, typeLength;
        queueLength = activeTasks.size();
        if (queueLength >= max)
        {
            return false;
        }
        if (maxByType > queueLength)
        {
            return true;
        }

        typeLength = 0;
        for (ActiveDownload active : activeTasks.values())
        {
            if (active.task.getType() == item.getType())
            {
                typeLength++;
            }
        }
        if (maxByType > typeLength)
        {
            return true;
        }
        return false;
    }

    private void setForeground(long taskId, boolean foreground)
    {
        if (taskStore == null)
        {
            return;
        }

        // Only in-memory tasks, active or waiting, get their notification refreshed, and only when
        // their visibility actually changed.
        ActiveDownload activeDownload = activeTasks.get(taskId);
        DownloadTask task = activeDownload != null ? activeDownload.task : pendingTasks.get(taskId);
        boolean changed = false;
        if (task != null)
        {
            if(task.isVisible() != foreground)
            {
                task.setVisible(foreground);
                changed = true;
            }
        }

        if (foreground)
        {
            if(task != null)
            {
                if(changed)
                {
                    notifier.updateNotification(task);
                    taskStore.update(task);
                }
            }
        }
        else
        {
            // Hiding always cancels the notification and writes visible=false to the stored
            // record, including tasks no longer held in either map.
            notifier.cancelNotification(taskId);

            DownloadTask tmp = taskStore.query(taskId);
            if(tmp != null)
            {
                tmp.setVisible(foreground);
                taskStore.update(tmp);
            }
        }
    }

    private void setViewFlag(long taskId, boolean viewFlag)
    {
        if (taskStore == null)
        {
            return;
        }

        // Works on the stored record only; an unknown id is ignored.
        DownloadTask task = taskStore.query(taskId);
        if(null == task)
        {
            return ;
        }
        task.setViewFlag(viewFlag);
        taskStore.update(task);
    }

    private void setAllForeground(boolean visibility)
    {
        if (taskStore == null)
        {
            return;
        }

        ArrayList<DownloadTask> visibilityList = new ArrayList<DownloadTask>();

        // Waiting tasks, then active ones, are changed and stored; afterwards notifications are
        // either refreshed for all of them or cancelled wholesale.
        for (DownloadTask task : pendingTasks.values())
        {
            task.setVisible(visibility);
            visibilityList.add(task);
            taskStore.update(task);
        }

        for (ActiveDownload activeDownload : activeTasks.values())
        {
            DownloadTask task = activeDownload.task;
            task.setVisible(visibility);
            visibilityList.add(task);
            taskStore.update(task);
        }

        if (visibility)
        {
            notifier.updateNotifications(visibilityList);
        }
        else
        {
            notifier.cancelAllNotification();
        }
    }

    private void pauseTask(long taskId)
    {
        // Only an active task can be paused; a waiting or unknown id is ignored and stays as it
        // was.
        ActiveDownload active = activeTasks.get(taskId);
        if (active == null)
        {
            return;
        }
        Downloader downloader = active.downloader;
        DownloadTask task = active.task;

        downloader.cancel();
        activeTasks.remove(taskId);
        task.setStatus(4);
        taskStore.update(task);
        broadcaster.notifyPaused(task);
        if (task.isVisible())
        {
            notifier.updateNotification(task);
        }
        // A task that cannot resume is deleted, file included, right after the pause broadcast,
        // because continuing it later is not possible.
        if (!task.isResumable())
        {
            deleteTask(taskId);
        }
        // The freed slot lets waiting tasks start.
        startWaitingTasks();
    }

    private void pauseAllRunning()
    {
        // Changes stored statuses only; downloaders and both maps are not touched, so it suits
        // records left by an earlier run, with paused tasks rewritten to the same status.
        List<DownloadTask> allTasks = taskStore.queryAll();
        if(null != allTasks && allTasks.size() >0)
        {
            for (DownloadTask tmp : allTasks)
            {
                if(null == tmp)
                {
                    continue;
                }
                int status = tmp.getStatus();
                // 未失败且未完成的任务置为暂停
                if(status != 5
                && status != 3)
                {
                    AppLog.debug("DownloadService", "app create | update running download task to stop");
                    tmp.setStatus(4);
                    taskStore.update(tmp);
                }
            }
        }
    }

    private void clearNotifications()
    {
        notifier.cancelAllNotification();
    }

    private void cancelTask(long taskId)
    {
        // Stops the transfer or drops the waiting entry first, so the restart below does not hit
        // the duplicate check.
        ActiveDownload activeDownload = activeTasks.get(taskId);
        if(activeDownload != null)
        {
            activeDownload.downloader.cancel();
            activeTasks.remove(taskId);
        }
        else
        {
            pendingTasks.remove(taskId);
        }
        // Clearing the ETag and bytes and deleting the partial file make the new download begin
        // from zero; the retry budget goes back to 3. An id with no stored record just ends after
        // removal.
        DownloadTask task = taskStore.query(taskId);
        if (task == null)
        {
            return;
        }
        task.setErrorCode(0);
        task.setETag(null);
        task.setCurrentBytes(0);
        task.setLength(0);
        task.setRetryCount(3);
        deleteTaskFile(task.getNewPath());
        startDownload(task);
    }

    private void resumeTask(long taskId)
    {
        // Resume is refused with distinct errors for a running task (EXIST_RUNNING_TASK), a
        // waiting task (TASK_REACH_LIMIT) and an unknown id (NOT_EXIST_TASK).
        ActiveDownload activeDownload = activeTasks.get(taskId);
        if(activeDownload != null)
        {
            broadcaster.notifyError(UpdateErrorCode.EXIST_RUNNING_TASK, taskId);
            return;
        }

        DownloadTask pendingTask = pendingTasks.get(taskId);
        if(pendingTask != null)
        {
            broadcaster.notifyError(UpdateErrorCode.TASK_REACH_LIMIT, taskId);
            return;
        }

        DownloadTask task = taskStore.query(taskId);

        if (task == null)
        {
            broadcaster.notifyError(UpdateErrorCode.NOT_EXIST_TASK, taskId);
            return;
        }
        // A resumable task with retries left continues from its saved state; otherwise it restarts
        // from zero through cancelTask. Example: a resumable task whose count fell 3→0 after three
        // failures is reset to 3 and downloaded again.
        if (task.getRetryCount() > 0 && task.isResumable())
        {
            startDownload(task);
        }
        else
        {
            cancelTask(taskId);
        }
    }

    private void deleteTask(long taskId)
    {
        // Stops or unqueues the task before reading the store, so an id with no stored record is
        // still removed from memory.
        ActiveDownload activeDownload = activeTasks.get(taskId);
        if(activeDownload != null)
        {
            activeDownload.downloader.cancel();
            activeTasks.remove(taskId);
        }
        else
        {
            pendingTasks.remove(taskId);
        }
        DownloadTask task = taskStore.query(taskId);
        if (task == null)
        {
            return;
        }

        taskStore.delete(taskId);
        // A finished download (status 3) keeps its file on disk; any other status has its partial
        // file removed.
        if(3 != task.getStatus())
        {
            deleteTaskFile(task.getNewPath());
        }

        broadcaster.notifyDeleted(task);
        notifier.cancelNotification(taskId);
        startWaitingTasks();
    }

    private void stopAllTasks()
    {
        // Every stored task, finished ones included, is restarted from zero. The maps are cleared
        // first so startDownload sees no duplicates and counts free slots correctly. Tasks beyond
        // the limits become waiting, and the retry count is not reset here.
        for (ActiveDownload activeDownload : activeTasks.values())
        {
            Downloader downloader = activeDownload.downloader;
            downloader.cancel();
        }
        activeTasks.clear();
        pendingTasks.clear();
        List<DownloadTask> allTasks = taskStore.queryAll();
        if( allTasks != null)
        {
            for (DownloadTask task : allTasks)
            {
                task.setErrorCode(0);
                task.setETag(null);
                task.setCurrentBytes(0);
                task.setLength(0);
                deleteTaskFile(task.getNewPath());
                startDownload(task);
            }
        }
    }

    private void deleteAllTasks()
    {
        for (ActiveDownload activeDownload : activeTasks.values())
        {
            Downloader downloader = activeDownload.downloader;
            downloader.cancel();
        }
        activeTasks.clear();
        pendingTasks.clear();
        // The list is read before the store is cleared so the file paths are still known.
        List<DownloadTask> allTasks = taskStore.queryAll();

        taskStore.clear();
        for (DownloadTask task : allTasks)
        {
            deleteTaskFile(task.getNewPath());
        }
        broadcaster.notifyAllDeleted();
        notifier.cancelAllNotification();
    }

    private void resumeAllTasks()
    {
        List<DownloadTask> allTasks = taskStore.queryAll();

        if( allTasks != null && !allTasks.isEmpty())
        {
            for (DownloadTask task : allTasks)
            {
                // 已完成的任务跳过
                if (task.getStatus() == 3)
                {
                    continue;
                }

                // Only resumable tasks with visible notifications restart; hidden resumable tasks
                // stay as stored, and tasks that cannot resume are removed with their files. The
                // retry count is not checked here.
                if (task.isResumable() && task.isVisible())
                {
                    startDownload(task);
                }
                else if (!task.isResumable())
                {
                    taskStore.delete(task.getTaskId());
                    deleteTaskFile(task.getNewPath());
                }
            }
        }
    }

    private void pauseAllTasks()
    {
        // With nothing active, waiting tasks are left in place and no all-paused broadcast is
        // sent.
        if (activeTasks.size() <= 0)
        {
            return;
        }
        // Waiting tasks are dropped first so the startWaitingTasks call inside each pauseTask has
        // nothing to start; their stored status stays 0.
        pendingTasks.clear();

        // pauseTask会从activeTasks中移除任务，因此遍历副本
        for (ActiveDownload activeDownload : new ArrayList<ActiveDownload>(activeTasks.values()))
        {
            DownloadTask downloadTask = activeDownload.task;
            pauseTask(downloadTask.getTaskId());
        }

        activeTasks.clear();
        broadcaster.notifyAllPaused();
    }

    private void onTaskError(int errorCode, String message, long taskId)
    {
        // Errors for tasks no longer active, for example after a pause or delete cancelled the
        // downloader, are ignored.
        ActiveDownload activeDownload = activeTasks.get(taskId);
        if (activeDownload == null)
        {
            return;
        }

        DownloadTask task = activeDownload.task;
        task.setStatus(5);
        task.setErrorCode(errorCode);

        // 不可续传或md5校验失败时删除任务记录及文件
        if (!task.isResumable() || errorCode == UpdateErrorCode.CHECK_FILEMD5_FAILURE)
        {
            // The record and file are removed here; otherwise the failure is kept with one retry
            // fewer, e.g. 3→2, which resumeTask later checks.
            taskStore.delete(taskId);
            deleteTaskFile(task.getNewPath());
        }
        else
        {
            task.setRetryCount(task.getRetryCount() - 1);
            taskStore.update(task);
        }

        if (task.isVisible())
        {
            notifier.updateNotification(task);
        }
        broadcaster.notifyFailed(task);

        // Removal comes after the broadcasts, and the freed slot then goes to waiting tasks.
        activeTasks.remove(taskId);
        startWaitingTasks();
    }

    private void onTaskProgress(long currentBytes, int percent, long taskId)
    {
        ActiveDownload activeDownload = activeTasks.get(taskId);
        if (activeDownload == null)
        {
            return;
        }
        DownloadTask task = activeDownload.task;
        // Progress is kept in memory and sent to listeners only; the store holds whatever
        // currentBytes the last update call wrote.
        task.setStatus(2);
        task.setCurrentBytes(currentBytes);
        task.setProgress(percent);

        if (task.isVisible())
        {
            notifier.updateNotification(task);
        }
        broadcaster.notifyProgress(task);
    }

    private void onTaskFinished(String filePath, long taskId)
    {
        ActiveDownload activeDownload = activeTasks.get(taskId);
        if (activeDownload == null)
        {
            return;
        }

        DownloadTask task = activeDownload.task;
        // Status 3 is set before the checksum check, but on failure onTaskError overwrites it with
        // 5. The task is still in activeTasks at that point, so onTaskError finds it and deletes
        // the record and file.
        task.setNewPath(filePath);
        task.setStatus(3);
        if(!DeviceFileUtils.verifyDownloadedFile(task.getMd5(), filePath))
        {
            AppLog.debug("DownloadService", "check filemd5 failure!");
            onTaskError(UpdateErrorCode.CHECK_FILEMD5_FAILURE, "check md5 failure", taskId);
            return;
        }
        AppLog.debug("DownloadService", "check filemd5 success!");

        taskStore.update(task);
        if (task.isVisible())
        {
            notifier.updateNotification(task);
        }
        broadcaster.notifyFinished(task);

        // When deleteDb is set, the record is removed right after the finish broadcast, so later
        // id lookups for this task find nothing.
        if (task.isDeleteDb())
        {
            taskStore.delete(taskId);
        }

        activeTasks.remove(taskId);
        startWaitingTasks();

        // 文件位于应用files目录下时，逐级放开路径的访问权限
        String rootPathString = getFilesDir().getAbsolutePath();
        // Example: for <files>/a/b.apk the rest is /a/b.apk, which splits into "", "a", "b.apk".
        // Index 0 is skipped, <files>/a gets 755 and <files>/a/b.apk gets 644. Each chmod is
        // awaited before the next, and an exception skips the remaining steps. The files directory
        // itself is not changed.
        if (filePath.startsWith(rootPathString)) {
            String restPathString = filePath.substring(rootPathString.length());
            String[] paths = restPathString.split(File.separator);
            String comPathStr = "";
            try {
                for (int index = 1, namount = paths.length; index < namount; index++) {
                    comPathStr = comPathStr + File.separator + paths[index];
                    String mode = index < namount - 1 ? "755" : "644";
                    String[] commands = new String[]{"chmod", mode, rootPathString +  comPathStr};
                    ProcessBuilder builder = new ProcessBuilder(commands);
                    Process process = builder.start();
                    process.waitFor();
                    process.destroy();
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Auto-install runs only after the checksum passed and the permissions step has run.
        if (task.isAutoInstall())
        {
            notifier.startAutoInstall(task);
        }
    }

    private void onTaskStarted(long fileLength, String type, String filename, String eTag, long taskId)
    {
        ActiveDownload activeDownload = activeTasks.get(taskId);
        if (activeDownload == null)
        {
            return;
        }
        // Length, MIME type, actual path and ETag are stored so a later resume can hand getNewPath
        // and getETag back to startGet.
        DownloadTask task = activeDownload.task;
        task.setStatus(2);
        task.setLength(fileLength);
        task.setMimeType(type);
        task.setNewPath(filename);
        task.setETag(eTag);

        taskStore.update(task);
        if (task.isVisible())
        {
            notifier.updateNotification(task);
        }
        broadcaster.notifyStarted(task);
    }

    private void startWaitingTasks()
    {
        // startDownload会从pendingTasks中移除任务，因此遍历副本
        for (DownloadTask task : new ArrayList<DownloadTask>(pendingTasks.values()))
        {
            // Stops at the first task that cannot start, even if a later waiting task of another
            // type would fit.
            if (canStartDownload(task))
            {
                startDownload(task);
            }
            else
            {
                break;
            }
        }
    }

    private void stopServiceIfIdle()
    {
        AppLog.debug("DownloadService", "checkServiceCanStop");

        // Called after every dispatched message and for null intents; any message still queued
        // postpones the stop.
        if (handler.hasPending())
        {
            return;
        }

        if (activeTasks.isEmpty() && pendingTasks.isEmpty())
        {
            ArrayList<DownloadTask> allTasks = taskStore.queryAll();
            if(allTasks != null)
            {
                for(DownloadTask task : allTasks)
                {
                    int status = task.getStatus();
                    // 仅取消未结束任务的通知
                    if(status != 2
                    && status != 1
                    && status != 0)
                    {
                        // Only notifications of tasks still waiting, started or receiving data are
                        // cancelled; finished, failed and paused ones stay visible.
                        continue;
                    }
                    notifier.cancelNotification(task.getTaskId());
                }
            }

            // stopSelf only requests the stop; onDestroy follows later and, with both maps empty,
            // pauses nothing.
            stopSelf();
            if (taskStore != null)
            {
                taskStore.close();
            }
        }
    }

    private void deleteTaskFile(String path)
    {
        // A null or empty path is skipped, and the result of delete is not checked, so a missing
        // file raises no error.
        if (!TextUtils.isEmpty(path))
        {
            File file = new File(path);
            file.delete();
        }
    }

    @Override
    public void onError(int errorCode, String message, Downloader downloader)
    {

        AppLog.debug("DownloadService", "onError errorCode : " + errorCode);

        // Callbacks only build a message; all state changes happen later on the handler thread in
        // the matching on* method.
        if (handler == null || downloader == null)
        {
            return;
        }

        ErrorInfo info = new ErrorInfo();
        info.taskId = downloader.getTaskId();
        info.downloaderId = downloader.getDownloaderId();
        info.errorCode = errorCode;
        info.errorMessage = message;

        handler.enqueue(handler.obtainMessage(2, info));
    }

    @Override
    public void onFinish(String filePath, Downloader downloader)
    {
        AppLog.debug("DownloadService", "onFinish filename : " + filePath);

        if (handler == null || downloader == null)
        {
            return;
        }
        DownloadTask task = new DownloadTask();
        task.setTaskId(downloader.getTaskId());
        task.setNewPath(filePath);

        handler.enqueue(handler.obtainMessage(3, task));
    }

    @Override
    public void onProgress(long curLength, int percent, Downloader downloader)
    {
        AppLog.debug("DownloadService", "onProgress percent : " + percent + " currentBytes : " + curLength);
        if (handler == null || downloader == null)
        {
            return;
        }

        DownloadTask task = new DownloadTask();
        task.setTaskId(downloader.getTaskId());
        task.setCurrentBytes(curLength);

        // arg1 carries the percent and arg2 the downloader id; the handler reads only the percent
        // and the task's id and bytes.
        handler.enqueue(handler.obtainMessage(4, percent, downloader.getDownloaderId(), task));
    }

    @Override
    public void onStart(long fileLength, String type, String filename, String eTag, Downloader downloader)
    {
        AppLog.debug("DownloadService", "onStart length : " + fileLength + " mimeType : " + type + " newPath : " + filename + " eTag : " + eTag);
        if (handler == null || downloader == null)
        {
            return;
        }
        DownloadTask task = new DownloadTask();

        // Only the fields onTaskStarted reads are filled; the handler copies them onto the active
        // task with the same id.
        task.setTaskId(downloader.getTaskId());
        task.setLength(fileLength);
        task.setMimeType(type);
        task.setNewPath(filename);
        task.setETag(eTag);
        handler.enqueue(handler.obtainMessage(1, task));
    }
}
