package com.iflytek.autoupdate;

/**
 * 检查更新结果回调
 */
public interface IFlytekUpdateListener {
	/**
	 * @param errorcode 0 或 UpdateErrorCode 中的错误码
	 * @param result 更新信息, 出错时为 null
	 */
	public void onResult(int errorcode, UpdateInfo result);
}
