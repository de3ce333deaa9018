/*
 * Runs after a download changes state or finishes: it mirrors task state into the notification bar
 * through DownloadNotificationManager. For auto-install, it also broadcasts an install-start
 * intent, launches the package installer through DownloadController and then broadcasts the
 * result. DownloadController's receiver routes both broadcasts to its listeners'
 * onInstallStatusChanged.
 */
package com.iflytek.autoupdate.download;

import android.content.Context;
import android.content.Intent;

import com.iflytek.autoupdate.notification.DownloadNotificationManager;
import com.iflytek.autoupdate.util.AppLog;

import java.util.Collection;

/**
 * 下载完成后处理<br>
 * 
 */
public class DownloadPostprocessor {
    private Context context = null;

    private DownloadNotificationManager notificationManager;

    /**
     * 初始化下载的后处理,主要是提供通知栏显示及UI进度更新功能<br>
     */
    public DownloadPostprocessor(Context context) {
        this.context = context;
        notificationManager = new DownloadNotificationManager(
                context);
    }

    /**
     * 显示通知<br>
     */
    private void refreshNotification(DownloadTask info) {
        notificationManager.onTaskChanged(info);
    }

    /**
     * 显示安装结果<br>
     * 
     * @param info
     *            下载任务
     * @param type
     *            任务类型
     */
    private void showInstallResult(DownloadTask info, final int type) {
        notificationManager.onTaskStatus(info, type);
    }

    /**
     * 开始安装<br>
     */
    public void sendInstallStatus(DownloadTask info) {
        Intent intent = new Intent();
        // Announces that installation is starting, carrying only the task id and type.
        intent.setAction(DownloadAction.ACTION_INSTALL_STATUS);
        intent.putExtra("id", info.getId());
        intent.putExtra("type", info.getType());
        context.sendBroadcast(intent);
    }

    /**
     * 发送安装状态<br>
     */
    public void sendInstallResult(DownloadTask info, final int installResult) {
        Intent intent = new Intent();
        intent.setAction(DownloadAction.ACTION_DOWNLOAD_STATUS);
        intent.putExtra("install_result", installResult);
        intent.putExtra("install_type", info.getType());
        intent.putExtra("id", info.getId());
        // The path sent is getNewPath, the same path that installPackage hands to the installer.
        intent.putExtra("file_path", info.getNewPath());
        intent.putExtra("url", info.getUrl());

        context.sendBroadcast(intent);
    }

    /**
     * 通知下载安装完成<br>
     */
    private void notifyInstallFinished(DownloadTask info, int iResult) {
        // The notification is updated only for auto-install tasks, but the result broadcast below
        // goes out in every case.
        if (info.isAutoInstall()) {
            // 通知通知栏/UI更新
            showInstallResult(info, info.getType());
        }

        sendInstallResult(info, iResult);
    }

    /**
     * 安装对应应用<br>
     */
    private int installPackage(final DownloadTask info) {
        // Always returns 0. Only type 1 launches the installer; other types do nothing here and
        // still report 0.
        int iResult = 0;
        String path = info.getNewPath();
        switch (info.getType()) {
            case 1:
                // 安装应用
                AppLog.debug("DownloadPostprocessor", "install application");
                // Goes through the controller singleton with the application context, which
                // installApk starts with the new-task flag.
                DownloadController.getInstance(context.getApplicationContext()).installApk(context
                        .getApplicationContext(), path);
                break;
            default:
                break;
        }

        return iResult;
    }

    // 清除进度通知及对应的列表项
    /**
     * 清除通知<br>
     */
    public void cancelNotification(final long id) {
        AppLog.debug("DownloadPostprocessor", "cancelNotification");
        notificationManager.removeTask(id);
    }

    // 停止所有的通知
    /**
     * 清除所有通知<br>
     */
    public void cancelAllNotification() {
        AppLog.debug("DownloadPostprocessor", "cancelAllNotification");
        notificationManager.clearAll();
    }

    /**
     * 状态更新时调用,显示通知栏/更新UI<br>
     */
    public void updateNotification(DownloadTask info) {
        AppLog.debug("DownloadPostprocessor", "updateNotification | info getstatus = " + info.getStatus());
        notificationManager.onTaskChanged(info);
    }

    /**
     * 状态更新时调用,显示通知栏/更新UI<br>
     * 
     * @param infoCollection
     *            下载任务集合
     */
    public void updateNotifications(Collection<DownloadTask> infoCollection) {
        AppLog.debug("DownloadPostprocessor", "updateNotifications");
        notificationManager.updateTasks(infoCollection);
    }

    /**
     * 自动安装<br>
     */
    public void startAutoInstall(DownloadTask info) {
        // A null task is logged and ignored.
        if (info == null) {
            AppLog.debug("DownloadPostprocessor", "install info is null!");
            return;
        }

        AppLog.debug("DownloadPostprocessor", "start auto install");

        // 显示通知
        if (info.isAutoInstall() && info.getType() != 1) {
            // Auto-install tasks of any type other than 1 keep a refreshed notification. Type 1
            // tasks and tasks without auto-install have their notification cancelled.
            refreshNotification(info);
        } else {
            // 清除通知
            cancelNotification(info.getId());
        }

        // 开始安装
        sendInstallStatus(info);

        // 安装对应应用
        final int iInstallResult = installPackage(info);

        // installPackage only ever returns 0, so this log always shows 0 and notifyInstallFinished
        // below always runs. The install-start broadcast above is sent before the installer is
        // launched.
        AppLog.info("DownloadPostprocessor", "installResult : " + iInstallResult + " , type : " + info.getType());

        // 通知下载安装完成
        if (iInstallResult == 0) {
            notifyInstallFinished(info, iInstallResult);
        }
    }
}
