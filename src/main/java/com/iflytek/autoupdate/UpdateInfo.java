/*
 * Plain holder for one update check result. It carries the update type, the prompt and detail
 * text, the download URL, the version name and code, and the file MD5. Each field has a getter and
 * a setter, with no validation.
 */
package com.iflytek.autoupdate;

/**
 * 应用更新信息.
 * 
 *
 */
public class UpdateInfo {
	// 更新类型
	private UpdateType updateType;
	// 更新提示文案
	private String updateInfo;
	// 更新详细文案
	private String updateDetail;
	// 下载URL
	private String downloadUrl;
	// 更新版本
	private String updateVersion;
	// 更新版本号
	private String updateVersionCode;
	
	/**
	 * Only fileMd5 starts as an empty string; every other field stays null until it is set.
	 */
	private String fileMd5 = "";

	public UpdateType getUpdateType() {
		return updateType;
	}

	public void setUpdateType(UpdateType updateType) {
		this.updateType = updateType;
	}

	public String getUpdateInfo() {
		return updateInfo;
	}

	public void setUpdateInfo(String updateInfo) {
		this.updateInfo = updateInfo;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getUpdateVersion() {
		return updateVersion;
	}

	public void setUpdateVersion(String updateVersion) {
		this.updateVersion = updateVersion;
	}

	public String getUpdateDetail() {
		return updateDetail;
	}

	public void setUpdateDetail(String updateDetail) {
		this.updateDetail = updateDetail;
	}

	public String getUpdateVersionCode() {
		return updateVersionCode;
	}

	/**
	 * The version code is stored as a String, so any numeric comparison must parse it first.
	 */
	public void setUpdateVersionCode(String updateVersionCode) {
		this.updateVersionCode = updateVersionCode;
	}

	public String getFileMd5() {
		return fileMd5;
	}

	public void setFileMd5(String fileMd5) {
		this.fileMd5 = fileMd5;
	}

}
