/*
 * Collects the host app's version name, version code, package name and PRODUCT_NAME metadata once,
 * in the constructor, and serves them to the update checker. The first getInstance call creates a
 * process-wide instance; later calls return that instance and ignore their context. Device ID and
 * device info are not read up front: they are fetched lazily from ManifestChecker and cached once
 * a non-empty value is held.
 */
package com.iflytek.autoupdate.check;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.iflytek.autoupdate.util.AppLog;
import com.iflytek.autoupdate.util.ManifestChecker;

/**
 * 应用信息
 * 
 */
public class AppInfo {
	/**
	 * tag
	 */
	public static String TAG = "AutoUpdate_SDK";

	/**
	 * 存储--Context
	 */
	public Context context = null;

	/**
	 * 存储--实例
	 */
	private static AppInfo instance = null;

	/**
	 * @return 单例模式，返回AppInfo实例
	 */
	public static AppInfo getInstance(Context context) {
		if (instance == null) {
			instance = new AppInfo(context);
		}
		return instance;
	}

	/**
	 * 初始化参数
	 * 
	 * @param paramContext
	 */
	public AppInfo(Context paramContext) {

		this.context = paramContext;
		this.appId = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			this.versionName = packageInfo.versionName;
			this.versionCode = packageInfo.versionCode + "";
			// Static, so getPackageName reflects whichever AppInfo was constructed last.
			packageName = packageInfo.packageName;

			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Null when the manifest has no meta-data block at all, rather than a placeholder.
			this.productName = applicationInfo.metaData != null ? applicationInfo.metaData.getString("PRODUCT_NAME") : null;

		} catch (Exception e) {
			// These fallbacks apply when the package lookup throws. deviceInfo is set to UNKNOWN
			// here, so getDeviceInfo will return that value instead of asking ManifestChecker.
			this.versionName = "1.1.1XXX";
			this.versionCode = "1";
			this.deviceInfo = "UNKNOWN";
			this.productName = "UNKNOWN";
			this.statusText = "UNKNOWN";
			AppLog.error(TAG, e.toString());
		}
	}

	/**
	 * @return 更新检查地址
	 */
	public static String getCheckUrl() {
		String url = "http://update-server.example"	
				+ "/opendvlp/get_version.php"
				+ "?version=1"
				;
		return url;
	}

	/**
	 * 存储，版本名
	 */
	private String versionName;

	public String getVersionName() {
		return this.versionName;
	}

	/**
	 * 存储，版本号
	 */
	private String versionCode;

	public String getVersionCode() {
		return this.versionCode;
	}

	/**
	 * 存储，设备ID
	 */
	private String deviceId;

	public String getDeviceId(Context context) {
		// Only a null or empty value triggers the lookup; a non-empty result is kept for the life
		// of this instance.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = ManifestChecker.getAppKey(context);
		}
		return deviceId;
	}

	/**
	 * 存储，设备信息
	 */
	private String deviceInfo;

	public String getDeviceInfo(Context context) {
		if (TextUtils.isEmpty(deviceInfo)) {
			deviceInfo = ManifestChecker.getChannel(context);
		}
		return deviceInfo;
	}

	/**
	 * 存储，产品名称
	 */
	private String productName;

	/**
	 * 存储，状态信息
	 */
	private String statusText;

	/**
	 * 存储，应用ID
	 */
	private String appId;

	/**
	 * 存储，包名
	 */
	public static String packageName;

	public static String getPackageName() {
		return packageName;
	}
}
