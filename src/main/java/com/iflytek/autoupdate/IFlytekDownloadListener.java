/*
 * Callbacks a host passes to startDownload to follow a download from its start, through percent
 * updates, to its end result.
 */
package com.iflytek.autoupdate;

/**
 * 下载状态回调
 */
public interface IFlytekDownloadListener {
	public void onDownloadStart();

	/**
	 * @param percent 下载进度百分比
	 */
	public void onDownloadUpdate(int percent);

	/**
	 * @param errorcode 0 表示下载完成, 其余为 UpdateErrorCode 中的错误码
	 * @param filePath 下载完成时为文件路径
	 */
	public void onDownloadEnd(int errorcode, String filePath);
}
