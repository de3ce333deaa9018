/*
 * String names shared by the version check: the first group names request headers the client
 * sends, and the second names JSON fields read from the server's reply. Changing a value changes
 * what is sent or looked up in that exchange.
 */
package com.iflytek.autoupdate.check;

/**
 * 更新检查请求头及返回结果的 JSON 字段名
 */
public class UpdateKeys {
	// 请求头
	public static final String VERSION_NAME = "version_name";
	public static final String VERSION_CODE = "version_code";
	public static final String DEVICE_ID = "device_id";
	public static final String DEVICE_INFO = "device_info";
	public static final String CHECK_FLAG = "check_flag";

	// 返回结果
	public static final String UPDATE_TYPE = "update_type";
	public static final String UPDATE_INFO = "update_info";
	public static final String UPDATE_DETAIL = "update_detail";
	public static final String UPDATE_VERSION = "update_version";
	public static final String UPDATE_VERSION_CODE = "update_version_code";
	public static final String DOWNLOAD_URL = "download_url";
	public static final String FILE_MD5 = "file_md5";
}
