package com.iflytek.autoupdate;

/**
 * 自动更新常量定义
 * 
 *
 */
public class UpdateConstants {
	// var config
	public static final String EXTRA_CHANNEL = "channel_id";
	public static final String EXTRA_APPKEY = "app_id";
	public static final String EXTRA_WIFIONLY = "update_wifi";
	/**
	 * The value should be one of the three UPDATE_* strings. An unset value means notification,
	 * and "none" stops the default prompt.
	 */
	public static final String EXTRA_STYLE = "update_style";
	public static final String EXTRA_CHEAKCONFIG = "cheak_config";

	public static final String UPDATE_UI_DIALOG = "dialog";
	public static final String UPDATE_UI_NITIFICATION = "notification";
	public static final String UPDATE_NONE_UI = "none";

	public static final int CHECK_VERSION = 0x04;

	/**
	 * Matches the key that setParameter treats as a whole parameter set.
	 */
	public static final String PARAM = "param";
}
