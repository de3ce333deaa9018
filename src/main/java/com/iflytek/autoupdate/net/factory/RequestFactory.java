/*
 * Builds a RequestTask from an id and a type; the context and option arguments do not affect the
 * result.
 */
package com.iflytek.autoupdate.net.factory;

import android.content.Context;

import com.iflytek.autoupdate.net.task.RequestTask;

/**
 * 网络请求创建工厂
 */
public class RequestFactory {
	/**
	 * @param id 请求标识
	 * @param type 请求类型, 如 UpdateConstants.CHECK_VERSION
	 * @param option 本库的请求不使用
	 */
	public static RequestTask createRequest(long id, int type, boolean option, Context context) {
		return new RequestTask(id, type);
	}
}
