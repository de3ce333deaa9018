/*
 * Shared keys and values for configuring update checks: UI mode names, the parameter keys read
 * from a ParamMap, and the request type used when a version check is sent.
 */
package com.iflytek.autoupdate;

public class UpdateConstants {
	/**
	 * 更新UI类型：弹出对话框方式
	 */
	public static final String UPDATE_UI_DIALOG = "dialog";
	
	/**
	 * 更新UI类型：状态栏通知方式
	 */
	public static final String UPDATE_UI_NITIFICATION = "notification";
	
	/**
	 * 没有UI，静默检查更新
	 */
	public static final String UPDATE_NONE_UI = "none";
	
	/**
	 * 设置更新参数类型
	 */
	public static final String PARAM = "param";
	
	public static final String EXTRA_APPKEY = "app_id";
	public static final String EXTRA_CHANNEL = "channel_id";
	public static final String EXTRA_WIFIONLY = "update_wifi";
	public static final String EXTRA_STYLE = "update_style";
	public static final String EXTRA_CHEAKCONFIG = "cheak_config";
	public static final String EXTRA_NOTI_ICON = "update_icon";
	/**
	 * UpdateChecker passes this as the request type for every version check.
	 */
	public static final int CHECK_VERSION = 4;
}
