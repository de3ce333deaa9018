/*
 * RequestTask calls at most one of these per request, on the main thread.
 */
package com.iflytek.autoupdate.net.listener;

import com.iflytek.autoupdate.net.task.RequestTask;

/**
 * 网络请求结果回调, 在主线程调用
 */
public interface ResponseListener {
	public void onResponse(byte[] data, RequestTask task);

	public void onError(int errorcode, String description, RequestTask task);
}
