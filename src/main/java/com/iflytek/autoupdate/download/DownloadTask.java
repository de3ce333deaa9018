/*
 * Plain data holder for one download: request settings, progress counters and result fields,
 * copied to and from a database row by TaskStore. Several getters read the same field under
 * different names. isFailureSilent derives from foreground and isAutoInstall from type, so a
 * change to one field shows through every reader built on it.
 */
package com.iflytek.autoupdate.download;

/**
 * 下载任务<br>
 * 状态: 0 排队等待, 1 开始(pendding), 2 下载中, 3 完成, 4 暂停, 5 失败, 7 取消
 */
public class DownloadTask {
    /**
     * Stays -1 until setTaskId is called, for example with the row id that TaskStore reads back;
     * getId and getTaskId both return it.
     */
    private long id = -1;
    private String url;
    private String title;
    private int type;
    private int status;
    /**
     * Zero unless a failure sets it; Broadcaster sends it as error_code in failure intents.
     */
    private int errorCode;
    // 请求的保存路径, 以 "/" 结尾时为目录
    private String filePath;
    // 实际写入的文件
    private String newPath;
    /**
     * Total size in bytes, returned alike by getLength, getFileSize and getTotalBytes.
     */
    private long length;
    private long currentBytes;
    /**
     * The percent that notifyProgress sends as the download_percent extra.
     */
    private int progress;
    private String mimeType;
    /**
     * Server ETag kept with a partial file; Downloader sends it as If-Range when resuming.
     */
    private String eTag;
    private String md5;
    /**
     * Defaults to true, so tasks show notifications unless this is turned off;
     * isNotificationEnabled reads this same field.
     */
    private boolean visible = true;
    /**
     * Defaults to true, and isResumable reads this same field, so a task counts as resumable
     * unless range is cleared.
     */
    private boolean range = true;
    private boolean cover;
    /**
     * Defaults to true and is persisted in the delete_db column.
     */
    private boolean deleteDb = true;
    /**
     * Read back only through isFailureSilent, which TaskStore also uses to store this field.
     */
    private boolean foreground;
    /**
     * Defaults to 3 and is kept in the retry_count column.
     */
    private int retryCount = 3;
    private String additionalInfo;
    /**
     * Request body for a POST download, stored by TaskStore as a BLOB.
     */
    private byte[] postData;
    private boolean viewFlag;

    public long getId() {
        return id;
    }

    public long getTaskId() {
        return id;
    }

    public void setTaskId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getNewPath() {
        return newPath;
    }

    public void setNewPath(String newPath) {
        this.newPath = newPath;
    }

    public long getFileSize() {
        return length;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getTotalBytes() {
        return length;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 可见的任务才显示通知
     */
    public boolean isNotificationEnabled() {
        return visible;
    }

    /**
     * 前台任务的失败由调用方自己展示, 不计入"下载失败"通知
     */
    public boolean isFailureSilent() {
        return foreground;
    }

    public boolean isRange() {
        return range;
    }

    public void setRange(boolean range) {
        this.range = range;
    }

    /**
     * 支持断点续传的任务可以暂停后继续
     */
    public boolean isResumable() {
        return range;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public boolean isDeleteDb() {
        return deleteDb;
    }

    public void setDeleteDb(boolean deleteDb) {
        this.deleteDb = deleteDb;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public byte[] getPostData() {
        return postData;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public boolean isViewFlag() {
        return viewFlag;
    }

    public void setViewFlag(boolean viewFlag) {
        this.viewFlag = viewFlag;
    }

    /**
     * 应用类型(1)的任务下载完成后自动安装
     */
    public boolean isAutoInstall() {
        return type == 1;
    }
}
