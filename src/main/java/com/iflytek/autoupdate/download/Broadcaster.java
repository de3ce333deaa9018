/*
 * Turns download task state changes into broadcast intents whose action is com.iflytek.download.
 * followed by a state word. Every per-task intent carries the task's url, its id and the file
 * actually being written; progress intents add download_percent and failures add error_code.
 * notifyError lets a command on an unknown task still report a failure with that task's id.
 */
package com.iflytek.autoupdate.download;

import android.content.Context;
import android.content.Intent;

/**
 * 下载状态广播, 由 DownloadController 接收<br>
 */
public class Broadcaster {
    private static final String PREFIX = "com.iflytek.download.";

    private final Context context;

    public Broadcaster(Context context) {
        this.context = context;
    }

    public void notifyPending(DownloadTask task) {
        send(intentFor("waiting", task));
    }

    public void notifyActive(DownloadTask task) {
        send(intentFor("pendding", task));
    }

    public void notifyStarted(DownloadTask task) {
        send(intentFor("started", task));
    }

    public void notifyProgress(DownloadTask task) {
        send(intentFor("running", task).putExtra("download_percent", task.getProgress()));
    }

    public void notifyPaused(DownloadTask task) {
        send(intentFor("stopped", task));
    }

    public void notifyFinished(DownloadTask task) {
        send(intentFor("finished", task));
    }

    public void notifyFailed(DownloadTask task) {
        send(intentFor("error", task).putExtra("error_code", task.getErrorCode()));
    }

    public void notifyDeleted(DownloadTask task) {
        send(intentFor("removed", task));
    }

    /**
     * 针对已有任务的命令出错
     */
    public void notifyError(int errorCode, long id) {
        // The stored task is used when the manager exists and has it, so receivers get its url and
        // path. Otherwise a bare task holding only the id is sent, which leaves the url and
        // file_path extras null.
        DownloadTask task = null;
        if (null != DownloadTaskManager.getInstance()) {
            task = DownloadTaskManager.getInstance().getTask(id);
        }
        if (null == task) {
            task = new DownloadTask();
            task.setTaskId(id);
        }
        task.setErrorCode(errorCode);
        notifyFailed(task);
    }

    public void notifyAllPaused() {
        send(new Intent(PREFIX + "allstopped"));
    }

    public void notifyAllDeleted() {
        send(new Intent(PREFIX + "allremoved"));
    }

    private Intent intentFor(String action, DownloadTask task) {
        Intent intent = new Intent(PREFIX + action);
        intent.putExtra("url", task.getUrl());
        intent.putExtra("id", task.getId());
        // file_path takes newPath, the file actually written, not the requested save path.
        intent.putExtra("file_path", task.getNewPath());
        return intent;
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent);
    }
}
