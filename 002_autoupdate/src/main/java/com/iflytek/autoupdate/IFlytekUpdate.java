package com.iflytek.autoupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.autoupdate.core.AppEnvironment;
import com.iflytek.autoupdate.core.UpdateManager;
import com.iflytek.autoupdate.download.DownloadAction;
import com.iflytek.autoupdate.download.DownloadManager;
import com.iflytek.autoupdate.download.UpdateChecker;
import com.iflytek.autoupdate.util.IntegrationChecker;
import com.iflytek.autoupdate.util.Logger;
import com.iflytek.autoupdate.util.UpdateParams;

import java.util.HashMap;

/*自动更新SDK公共类*/
public class IFlytekUpdate {
	private static final String logTag = IFlytekUpdate.class.getSimpleName();

	/**
	 * One instance per process. Only the first getInstance call builds it; later calls ignore
	 * their context argument.
	 */
	private static IFlytekUpdate instance = null;
	private Context context = null;

	private HashMap<String, IFlytekDownloadListener> downloadListeners = null;

	private UpdateManager updateManager = null;
	private AppEnvironment appEnvironment = null;
	private UpdateParams params = new UpdateParams();

	/**
	 * Only the first caller's context is stored here. checkUpdate replaces it on every check.
	 */
	public static IFlytekUpdate getInstance(Context context) {
		if (null == instance) {
			instance = new IFlytekUpdate(context);
		}

		return instance;
	}

	private IFlytekUpdate(Context context) {
		this.context = context;

		appEnvironment = AppEnvironment.getInstance(context);
		updateManager = UpdateManager.getInstance(null, appEnvironment);
	}

	/**
	 * Checks without the visible flag. A null listener falls back to defaultListener.
	 */
	public boolean autoUpdate(Context context, IFlytekUpdateListener updateListener) {
		IFlytekUpdateListener flytekUpdateListener = updateListener;
		if (null == flytekUpdateListener) {
			flytekUpdateListener = defaultListener;
		}

		return checkUpdate(context, false, flytekUpdateListener);
	}

	/**
	 * Same as autoUpdate, but checks with the visible flag set.
	 */
	public boolean forceUpdate(Context context, IFlytekUpdateListener updateListener) {
		IFlytekUpdateListener flytekUpdateListener = updateListener;
		if (null == flytekUpdateListener) {
			flytekUpdateListener = defaultListener;
		}

		return checkUpdate(context, true, flytekUpdateListener);
	}

	/*设置debug模式*/
	public void setDebugMode(boolean mode) {
		Logger.setDebugMode(mode);
	}

	/*设置更新参数*/
	public void setParameter(String key, String value) {
		// The key "param" works on the whole set. A non-empty value is handed to parse, and an
		// empty value throws away every earlier setting. Any other key sets one entry.
		if ("param".equalsIgnoreCase(key)) {
			if (!TextUtils.isEmpty(value)) {
				params.parse(value);
			} else {
				params = new UpdateParams();
			}
		} else {
			params.put(key, value);
		}
	}

	/**
	 * 下载回调.
	 * 
	 */
	private DownloadManager.DownloadCallback downloadCallback = new DownloadManager.DownloadCallback() {
		@Override
		public void onStatusChanged(Intent intent) {
			// 下载状态变化
			IFlytekDownloadListener downloadListener = findDownloadListener(intent);
			if (null == downloadListener) {
				Logger.debug(logTag, "download listener is null");
				return;
			}

			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				Logger.debug(logTag, "download return param is null");
				return;
			}

			// Actions are compared ignoring case. Removed and stopped both end with
			// EXIST_STOPPED_TASK and no path. Unknown actions are ignored.
			if (action.equalsIgnoreCase("com.iflytek.download.started")) {
				Logger.debug(logTag, "update donwload started");
				downloadListener.onDownloadStart();
			} else if (action.equalsIgnoreCase("com.iflytek.download.running")) {
				// The percent is 0 when the extra is missing.
				downloadListener.onDownloadUpdate(intent.getIntExtra("download_percent", 0));
			} else if (action.equalsIgnoreCase("com.iflytek.download.finished") || action.equalsIgnoreCase(DownloadAction.COMPLETED)
					|| action.equalsIgnoreCase(DownloadAction.DONE) || action.equalsIgnoreCase(DownloadAction.SUCCEEDED)) {
				Logger.debug(logTag, "update donwload finished");
				downloadListener.onDownloadEnd(UpdateErrorCode.OK, intent.getStringExtra("file_path"));
			} else if (action.equalsIgnoreCase("com.iflytek.download.removed")) {
				// cancel
				downloadListener.onDownloadEnd(UpdateErrorCode.EXIST_STOPPED_TASK, null);
			} else if (action.equalsIgnoreCase("com.iflytek.download.stopped")) {
				downloadListener.onDownloadEnd(UpdateErrorCode.EXIST_STOPPED_TASK, null);
			}
		}

		@Override
		public void onError(int code, Intent intent) {
			Logger.error(logTag, "update donwload error :" + code);
			IFlytekDownloadListener downloadListener = findDownloadListener(intent);
			// The code is also the message text, for example 20102 becomes "20102".
			String msg = code + "";
			if (null != downloadListener) {
				downloadListener.onDownloadEnd(code, msg);
			}
		}

		@Override
		public void onEvent(Intent intent) {

		}
	};

	/**
	 * 默认的更新回调.
	 * 
	 */
	private IFlytekUpdateListener defaultListener = new IFlytekUpdateListener() {
		@Override
		public void onResult(int errorcode, UpdateInfo result) {
			String updateStyle = null;
			switch (errorcode) {
			case UpdateErrorCode.OK:
				updateStyle = params.get(UpdateConstants.EXTRA_STYLE);
				// Only an OK result with update info can prompt, and only when the style is not
				// UPDATE_NONE_UI. Other error codes are ignored.
				if (null != result && !updateStyle.equals(UpdateConstants.UPDATE_NONE_UI)) {
					// 判断是否需要更新
					showUpdateInfo(context, result);
				}
				break;
			}

		}
	};

	/*显示更新提示*/
	public void showUpdateInfo(Context context, UpdateInfo updateInfo) {
		if (null == context) {
			Logger.debug(logTag, "context is null");
			return;
		}

		// Any exception while building the prompt is only logged. The caller gets no result.
		try {
			String contentTitle = updateInfo.getUpdateInfo();
			String contentText = updateInfo.getUpdateDetail();
			String downloadUrl = updateInfo.getDownloadUrl();
			String fileMd5 = updateInfo.getFileMd5();

			if (TextUtils.isEmpty(downloadUrl) || (updateInfo.getUpdateType() == UpdateType.NoNeed)) {
				Logger.debug(logTag, "update version url is null or noneed update");
				return;
			}

			DownloadManager manager = DownloadManager.getInstance(context);
			UpdateChecker downloadInfo = manager.findTask(downloadUrl);
			// A task already known for the same URL with status 2 ends here without a prompt.
			if (null != downloadInfo && downloadInfo.getStatus() == 2) {
				return;
			}
			Logger.info(logTag, "version check " + "title:" + contentTitle + "content:" + contentText + "url:" + downloadUrl);

			// These entries overwrite the shared params, so later checks and downloads also see
			// this title, url, md5 and type. The dialog gets them through params.toString().
			params.put("title", contentTitle);
			params.put("url", downloadUrl);
			params.put("md5", fileMd5);
			params.put("type", String.valueOf(1));

			Intent alertIntent = new Intent(context, IFlytekUpdateDialog.class);
			alertIntent.putExtra(IFlytekUpdateDialog.IS_SHOW_ALERT_FLAG, true);
			alertIntent.putExtra(IFlytekUpdateDialog.KEY_UPDATE_CONTENT, contentText);
			alertIntent.putExtra(IFlytekUpdateDialog.KEY_EXTRA_PARAM, params.toString());

			// An unset style means notification. Any other value, including UPDATE_UI_DIALOG,
			// opens the dialog at once.
			String updateUI = params.get(UpdateConstants.EXTRA_STYLE, UpdateConstants.UPDATE_UI_NITIFICATION);
			if (updateUI.equals(UpdateConstants.UPDATE_UI_NITIFICATION)) {
				NotificationManager notice = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification n = new Notification();
				n.tickerText = contentTitle;
				n.icon = 17301629;
				// FLAG_UPDATE_CURRENT makes a repeated prompt replace the extras of the pending
				// intent instead of reusing the old ones.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				n.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
				// The fixed id means a new prompt replaces the previous one. The dialog cancels
				// the notification with the same id.
				notice.notify(IFlytekUpdateDialog.UPDATE_NOTIFY_ID, n);
			} else {
				context.startActivity(alertIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(logTag, "UpdateVersionListener---" + e.toString());
		}
	}

	/*开始下载*/
	public void startDownload(Context context, UpdateInfo updateInfo, IFlytekDownloadListener downloadListener) {
		if (null == context) {
			Logger.debug(logTag, "download context is null");
			return;
		}

		if (TextUtils.isEmpty(updateInfo.getUpdateInfo()) || TextUtils.isEmpty(updateInfo.getDownloadUrl())) {
			Logger.debug(logTag, "updateinfo or downloadurl has null");
			return;
		}

		// Listeners are keyed by download URL, so starting the same URL again replaces its
		// listener. Status intents find it through their "url" extra.
		if (null != downloadListener) {
			if (null == downloadListeners) {
				downloadListeners = new HashMap<String, IFlytekDownloadListener>();
			}

			downloadListeners.put(updateInfo.getDownloadUrl(), downloadListener);
		}

		params.put("title", updateInfo.getUpdateInfo());
		params.put("url", updateInfo.getDownloadUrl());
		params.put("md5", updateInfo.getFileMd5());
		params.put("type", "1");

		DownloadManager downloadManager = DownloadManager.getInstance(context);
		// The callback is registered before the download starts, so the first status intents can
		// reach it.
		downloadManager.registerCallback(logTag, downloadCallback);
		downloadManager.startDownload(params);
	}

	/*安装*/
	public void startInstall(Context context, String filePath) {
		DownloadManager downloadManager = DownloadManager.getInstance(context);
		downloadManager.install(context, filePath);
	}

	/**
	 * Returns false with no check when the context is null or the integration check fails.
	 * Otherwise the listener is set and the manager is reset before every check.
	 */
	private boolean checkUpdate(Context paramContext, boolean bVisible, IFlytekUpdateListener listener) {
		if (null == paramContext) {
			Logger.debug(logTag, "checkUpdate paramContext is null");
			return false;
		}

		// Replaces the context kept from construction, because defaultListener later shows its
		// prompt with this field.
		this.context = paramContext;

		if (!IntegrationChecker.check(paramContext, appEnvironment, params)) {
			Logger.info(logTag, "integration does not pass,please check res and permission!");
			return false;
		}

		updateManager.setListener(listener);
		updateManager.reset();
		updateManager.checkUpdate(paramContext, bVisible, params);
		return true;
	}

	/**
	 * Returns null when the intent, its url extra or the listener map is missing. The callbacks
	 * then do nothing.
	 */
	private IFlytekDownloadListener findDownloadListener(Intent intent) {
		if (null == intent) {
			Logger.debug(logTag, "download info is null");
			return null;
		}

		String url = intent.getStringExtra("url");
		if (TextUtils.isEmpty(url)) {
			Logger.debug(logTag, "download info param is null");
			return null;
		}

		// 未注册任何下载监听
		if (null == downloadListeners) {
			return null;
		}

		return downloadListeners.get(url);
	}

}
