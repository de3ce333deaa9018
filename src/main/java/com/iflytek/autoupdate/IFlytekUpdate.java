/*
 * Checks for app updates, shows what it finds, and drives the APK download and install. A lazily
 * created singleton holds the context, app info, a shared update checker and one shared parameter
 * map. autoUpdate and forceUpdate check the manifest setup and then start the checker. The
 * checker's result goes to the caller's listener, or to a default one that shows the update as a
 * notification or a dialog activity, chosen by the style parameter. startDownload writes the
 * download fields into the same parameter map, files the caller's listener under the download URL
 * and hands the map to the download controller. The controller's callbacks find that listener
 * again through the intent's "url" extra.
 */
package com.iflytek.autoupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.autoupdate.check.AppInfo;
import com.iflytek.autoupdate.check.UpdateChecker;
import com.iflytek.autoupdate.download.DownloadAction;
import com.iflytek.autoupdate.download.DownloadController;
import com.iflytek.autoupdate.notification.NotificationHelper;
import com.iflytek.autoupdate.util.AppLog;
import com.iflytek.autoupdate.util.ManifestChecker;
import com.iflytek.autoupdate.util.ParamMap;
import com.iflytek.autoupdate.util.UpdateParamsBuilder;

import java.util.HashMap;

public class IFlytekUpdate {

	private final static String TAG = IFlytekUpdate.class.getSimpleName();
	
	private Context context = null;

	/**
	 * Created by the first getInstance call; later calls return it and ignore their context
	 * argument.
	 */
	private static IFlytekUpdate instance = null;
	
	/**
	 * Created on the first startDownload that passes a listener; a second download with the same
	 * URL replaces the earlier listener.
	 */
	private 
	HashMap<String, IFlytekDownloadListener> downloadListeners = null;

	private
	UpdateChecker updateChecker = null;

	/**
	 * 应用信息
	 */
	private AppInfo appInfo = null;

	/**
	 * 更新参数
	 */
	private ParamMap params = new ParamMap();

	/**
	 * 获取该类实例
	 */
	public static IFlytekUpdate getInstance(Context context) {
		// No locking here; the first context is kept until checkUpdate replaces it.
		if (instance == null) {
			instance = new IFlytekUpdate(context);
		}
		return instance;
	}

	private IFlytekUpdate(Context context) {
		this.context = context;
		this.appInfo = AppInfo.getInstance(context);
		this.updateChecker = UpdateChecker.getInstance(null, appInfo);
	}
	
	/**
	 * 自动更新
	 * @param context
	 * @param listener
	 * @return the flag of success
	 */
	public boolean autoUpdate(Context context, IFlytekUpdateListener listener) {
		// A null listener falls back to defaultListener, which shows the update UI itself.
		if(listener == null)
			listener = defaultListener;
		return checkUpdate(context, false, listener);
	}
	
	/**
	 * 强制更新
	 * @param context
	 * @param listener
	 * @return the flag of success
	 */
	public boolean forceUpdate(Context context, IFlytekUpdateListener listener) {
		if(listener == null)
			listener = defaultListener;
		return checkUpdate(context, true, listener);
	}

	/**
	 * debug模式, 是否打印日志
	 * @param enabled
	 */
	public void setDebugMode(boolean enabled){
		AppLog.setEnabled(enabled);
	}
	
	/**
	 * 参数设置, 设置更新参数
	 * @param key: param | app_id | update_style | channel_id | cheak_config
	 * @param value
	 */
	public void setParameter(String key, String value) {
		// The key "param" (case ignored) sets the whole map at once: an empty value resets it to a
		// new map, and any other value goes to parse on the current map. Any other key is stored
		// as one entry, overwriting an old value.
		if(UpdateConstants.PARAM.equalsIgnoreCase(key)){
			if(TextUtils.isEmpty(value)){
				this.params = new ParamMap();
			}
			else {
				this.params.parse(value);
			}
		}
		else {
			this.params.put(key, value);
		}
	}

	/**
	 * 显示更新内容：更新环境参数检查，更新提示对话框显示
	 * @param context
	 */
	public void showUpdateInfo(Context context, UpdateInfo info) {
		if (null == context) {
			AppLog.debug(TAG, "context is null");
			return;
		}
		try {
			// Uses the stored context, not the argument; if filling the parameters fails, nothing
			// is shown.
			if(!UpdateParamsBuilder.fillUpdateParams(this.context, info, this.params))
				return;
			
			String content = info.getUpdateDetail();
			String title = info.getUpdateInfo();
			// FLAG_ACTIVITY_NEW_TASK lets the dialog start from a context that is not an Activity.
			Intent updateDialog = new Intent(context, IFlytekUpdateDialog.class);
			updateDialog.putExtra("IS_SHOW_ALERT_FLAG", true);
			updateDialog.putExtra("update_content", content);
			updateDialog.putExtra("update_param", params.toString());
			updateDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// An unset style means notification; any other style value opens the dialog at once.
			String style = params.getOrDefault(UpdateConstants.EXTRA_STYLE, UpdateConstants.UPDATE_UI_NITIFICATION);
			if(style.equals(UpdateConstants.UPDATE_UI_NITIFICATION)) {
				boolean useAppIcon = params.getBoolean(UpdateConstants.EXTRA_NOTI_ICON, false);
				int notifyIcon = NotificationHelper.getNotificationIcon(this.context, useAppIcon, false);
				final NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// 用Notification管理更新
				final Notification updateNotification = NotificationHelper.createNotification(context, notifyIcon, updateDialog, new Intent(), title, content);
				// A fixed notification ID means a newer update notice replaces an older one.
				notificationManager.notify(IFlytekUpdateDialog.UPDATE_NOTIFY_ID, updateNotification);
			}
			else {
				context.startActivity(updateDialog);
			}
		} catch (Exception e) {
			// Every exception is logged and dropped, so the caller sees no failure.
			e.printStackTrace();
			AppLog.debug(TAG, "UpdateVersionListener---" + e.toString());
		}
	}

	private IFlytekUpdateListener defaultListener = new IFlytekUpdateListener() {
		
		@Override
		public void onResult(int errorcode, UpdateInfo info) {
			// Only code 0 leads to display; a null info or the "none" UI style also skips it, and
			// any non-zero code is ignored.
			if(errorcode == 0) {
				String style = params.getOrDefault(UpdateConstants.EXTRA_STYLE, UpdateConstants.UPDATE_UI_NITIFICATION);
				if(info == null || style.equals(UpdateConstants.UPDATE_NONE_UI))
					return;
				
				showUpdateInfo(context, info);
			}
		}
	}; 

	/**
	 * 开始下载
	 * @param context
	 * @param info
	 * @param listener
	 */
	public void startDownload(Context context, UpdateInfo info, IFlytekDownloadListener listener) {
		if (null == context) {
			AppLog.debug(TAG, "download context is null");
			return;
		}
		// info is dereferenced without a null check, so it must not be null.
		if (TextUtils.isEmpty(info.getUpdateInfo())
				|| TextUtils.isEmpty(info.getDownloadUrl())) {
			AppLog.debug(TAG, "updateinfo or downloadurl has null");
			return;
		}
		if(listener != null) {
			if(downloadListeners == null) {
				downloadListeners = new HashMap<String, IFlytekDownloadListener>();
			}
			downloadListeners.put(info.getDownloadUrl(), listener);
		}

		// These go into the shared map, so they stay there and appear in later checks and in the
		// params serialized by showUpdateInfo.
		params.put("title", info.getUpdateInfo());
		params.put("url", info.getDownloadUrl());
		params.put("md5", info.getFileMd5());
		params.put("type", 1 + "");
		
		DownloadController downloader = DownloadController.getInstance(context);
		// Registered under TAG on every call, so repeat downloads use one callback key.
		downloader.addListener(TAG, downloadCallback);
		downloader.startDownload(params);
	}

	/**
	 *  安装应用
	 * @param context
	 * @param filePath
	 */
	public void startInstall(Context context, String filePath) {
		DownloadController downloader = DownloadController.getInstance(context);
		downloader.installApk(context, filePath);
	}

	/**
	 * 检查更新：参数检查，初始化网络请求，开始检查更新
	 * @param paramContext
	 */
	private boolean checkUpdate(Context paramContext, boolean isForce, IFlytekUpdateListener listener) {
		if (null == paramContext) {
			AppLog.debug(TAG, "checkUpdate paramContext is null");
			return false;
		}
		// Replaces the stored context that defaultListener and showUpdateInfo later use.
		context = paramContext;
		
		if (!ManifestChecker.checkManifestSetup(context, appInfo, params)) {
			AppLog.info(TAG, "integration does not pass,please check res and permission!");
			return false;
		}

		// The listener is set before cancel and start, so callbacks from this check reach this
		// call's listener.
		updateChecker.setListener(listener);
		updateChecker.cancel();
		updateChecker.startCheck(context, isForce, params);
		
		// True only means the check was started, not that an update exists.
		return true;
	}
	
	/**
	 * 按下载地址查找下载监听
	 * @param data
	 */
	private IFlytekDownloadListener findDownloadListener(Intent data) {
		if(data == null) {
			AppLog.debug(TAG, "download info is null");
			return null;
		}

		// Must match the "url" value that startDownload put into the map for the listener to be
		// found.
		String url = data.getStringExtra("url");
		if(TextUtils.isEmpty(url)) {
			AppLog.debug(TAG, "download info param is null");
			return null;
		}

		if(downloadListeners == null) {
			return null;
		}

		return downloadListeners.get(url);
	}


	private DownloadController.DownloadListener downloadCallback = new DownloadController.DownloadListener() {
		@Override
		public void onInstallStatusChanged(Intent param) {
		}

		@Override
		public void onDownloadStatusChanged(Intent data) {
			// Events for downloads with no registered listener are dropped.
			IFlytekDownloadListener listener = findDownloadListener(data);
			if(listener == null) {
				AppLog.debug(TAG, "download listener is null");
				return;
			}

			String action = data.getAction();
			if(TextUtils.isEmpty(action)) {
				AppLog.debug(TAG, "download return param is null");
				return;
			}

			// 下载开始
			if (action.equalsIgnoreCase("com.iflytek.download.started")) { 
				AppLog.debug(TAG, "update donwload started");
				listener.onDownloadStart();
			}

			// 下载进度变化
			else if (action.equalsIgnoreCase("com.iflytek.download.running")) {
				// A missing percent extra is reported as 0.
				int percent = data.getIntExtra("download_percent", 0);
				listener.onDownloadUpdate(percent);
			}
			// 下载完成
			else if (action.equalsIgnoreCase("com.iflytek.download.finished") 
					|| action.equalsIgnoreCase(DownloadAction.ACTION_COMPLETE)
					|| action.equalsIgnoreCase(DownloadAction.ACTION_DONE)
					|| action.equalsIgnoreCase(DownloadAction.ACTION_SUCCESS)) {
				AppLog.debug(TAG, "update donwload finished");
				listener.onDownloadEnd(0, data.getStringExtra("file_path"));
			}
			// 下载删除
			else if (action.equalsIgnoreCase("com.iflytek.download.removed")) {
				// Removed and stopped tasks both end with EXIST_STOPPED_TASK and a null path.
				listener.onDownloadEnd(UpdateErrorCode.EXIST_STOPPED_TASK, null);
			}
			else if (action.equalsIgnoreCase("com.iflytek.download.stopped")) {
				listener.onDownloadEnd(UpdateErrorCode.EXIST_STOPPED_TASK, null);
			}
		}

		@Override
		public void onDownloadError(int errorCode, Intent data) {
			AppLog.error(TAG, "update donwload error :" + errorCode);
			IFlytekDownloadListener listener = findDownloadListener(data);
			if(listener == null)
				return;
			
			// The path argument carries the error code as text, so code 5 arrives as "5".
			String errorinfo = errorCode + "";
			listener.onDownloadEnd(errorCode, errorinfo);
		}
	};
}
