/*
 * Fixed broadcast action strings for download and install events. They share the
 * com.iflytek.download. prefix with Broadcaster's actions, and every full string here differs from
 * those.
 */
package com.iflytek.autoupdate.download;

/**
 * 下载及安装相关的广播 action
 */
public class DownloadAction {
	public static final String ACTION_COMPLETE = "com.iflytek.download.complete";
	public static final String ACTION_DONE = "com.iflytek.download.done";
	public static final String ACTION_SUCCESS = "com.iflytek.download.success";
	public static final String ACTION_INSTALL_STATUS = "com.iflytek.download.install_status";
	public static final String ACTION_DOWNLOAD_STATUS = "com.iflytek.download.download_status";
}
