/*
 * Sorts the active connection into a code string. getNetworkTypeName reduces the NetworkInfo to a
 * lowercase name such as "wifi", "cmwap" or "4g". getNetworkType then maps that name by substring
 * to "2", "4", "5" or "6", or to "0" when nothing matches or there is no connection. isWifi is
 * true only for "2".
 */
package com.iflytek.autoupdate.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.iflytek.autoupdate.check.AppInfo;

public class NetworkUtils {
	/**
	 * 判断是否为wifi环境。
	 * @param ctx 应用的上下文。
	 * @return 是否为wifi环境。
	 */
	public static boolean isWifi(final Context ctx) {
		return "2".equals(getNetworkType(ctx));
	}

	/**
	 * 获取网络连接类型。
	 * @param context 应用的上下文。
	 * @return 获取网络连接类型。
	 */
	public static String getNetworkType(final Context context) {
	
		String nettype = "";
	
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.
					getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			nettype = networkInfo == null ? "" : getNetworkTypeName(context, networkInfo);
		}
	
		String type = "0";
	
		// The tests use contains and run in this order, so "3gwap" matches neither "wifi" nor the
		// 2g group and lands on "5". An unrecognised name such as "internet" stays "0".
		if (nettype.contains("wifi")) {
			type = "2";
		} else if (nettype.contains("2g") || nettype.contains("cmnet")
				|| nettype.contains("cmwap")) {
			type = "4"; // 2g, cmnet or cmwap
		} else if (nettype.contains("3g") || nettype.contains("ctnet")
				|| nettype.contains("ctwap")) {
			type = "5"; // 3g, ctnet or ctwap
		} else if (nettype.contains("4g")) {
			type = "6";
		}
		return type;
	}
	
	/**
	 * 获取网络类型。
	 * 
	 * @param context 上下文。
	 * @param info 网络信息。
	 * @return 网络类型。
	 */
	public static String getNetworkTypeName(
			final Context context,
			final NetworkInfo info) {
		if (info == null) {
			return "";
		}
	
		try {
			int nType = info.getType();
	
			if (nType == ConnectivityManager.TYPE_WIFI) {
				return "wifi";
			}
	
			// getExtraInfo, the APN name on mobile, can be null; that throws here and is caught as
			// "".
			String netType = info.getExtraInfo().toLowerCase();
			String netSubType = getNetworkSubtype(info);
	
			if (TextUtils.isEmpty(netType)) {
				return "";
			}
	
			// "uniwap" is folded into "3gwap". Names outside these prefixes are kept as they are
			// unless the subtype name contains LTE.
			if (netType.startsWith("3gwap") || netType.startsWith("uniwap")) {
				netType = "3gwap";
			} else if (netType.startsWith("cmwap")) {
				netType = "cmwap";
			} else if (netType.startsWith("ctwap")) {
				netType = "ctwap";
			} else if (netType.startsWith("ctnet")) {
				netType = "ctnet";
			} else if (netType.startsWith("cmnet")) {
				netType = "cmnet";
			} else {
				// 检测4G
				if (netSubType.contains("LTE")) {
					return "4g";
				}
			}
			return netType;
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * 获取网络子类型。
	 * 
	 * @param info 网络信息。
	 * @return 网络子类型。
	 */
	public static String getNetworkSubtype(NetworkInfo info) {
		if (info == null) {
			return "";
		}
	
		try {
			int nType = info.getType();
	
			if (nType == ConnectivityManager.TYPE_WIFI) {
				return "";
			}
			String str = info.getSubtypeName();
			// Joins the subtype name and number, e.g. "LTE;" followed by the number, so the
			// caller's contains("LTE") tests the name part.
			str = str + ";" + info.getSubtype();
	
			return str;
		} catch (Exception e) {
			AppLog.debug(AppInfo.TAG, e.toString());
			return "";
		}
	}
}
