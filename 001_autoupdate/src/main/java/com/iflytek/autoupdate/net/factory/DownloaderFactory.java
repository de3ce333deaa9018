package com.iflytek.autoupdate.net.factory;

import android.content.Context;

import com.iflytek.autoupdate.net.task.RequestTask;

/**
 * 网络请求创建工厂
 */
public class DownloaderFactory {
	/**
	 * @param id 请求标识
	 * @param type 请求类型, 如 UpdateConstants.CHECK_VERSION
	 * @param gzip 未使用: 请求体按原样发送
	 */
	public static RequestTask createRequest(long id, int type, boolean gzip, Context context) {
		return new RequestTask(id, type);
	}
}
