/*
 * Integer result codes grouped by range. OK is zero and the generic failures are negative. 200xx
 * covers the update check, 201xx HTTP and network failures, 202xx storage and files, and 203xx
 * download tasks. HTTP_ERROR_BASE sits apart at 21000.
 */
package com.iflytek.autoupdate;

/**
 * 错误码定义
 * 
 *
 */
public class UpdateErrorCode {
	/**
	 * UNKNOWN and REQUEST_PARAM_ERROR are the only negative codes; every other failure is a
	 * positive five-digit value.
	 */
	public static final int UNKNOWN = -1;
	public static final int OK = 0;
	public static final int REQUEST_PARAM_ERROR = -2;

	public static final int UPDATE_NONENEED = 20001;
	public static final int WIFI_CONNECTION = 20002;
	public static final int REQUEST_TIMEOUT = 20003;
	public static final int RESPONSE_RESULT_ERROR = 20004;

	public static final int BAD_REQUEST = 20101;
	public static final int NETWORK_EXCEPTION = 20102;
	public static final int HTTP_DATA_ERROR = 20103;
	public static final int DUPLICATE_REQUEST = 20104;
	public static final int HTTP_REDIRECT_OVERFLOW = 20105;

	/**
	 * The storage group splits further: 2020x for the storage card state and 2021x for failures on
	 * a single file.
	 */
	public static final int SD_NOT_READY = 20201;
	public static final int SPACE_NOT_ENOUGH = 20202;
	public static final int SD_READ_ONLY = 20203;

	public static final int FILE_NAME_INVALID = 20211;
	public static final int FILE_NOT_FOUND = 20212;
	public static final int FILE_IS_EMPTY = 20213;
	public static final int FILE_READ_EXCEPTION = 20214;
	public static final int FILE_WRITE_EXCEPTION = 20215;
	public static final int FILE_CREATE_FAILED = 20216;

	/**
	 * Task codes 20302 to 20305 and 20308 describe whether a matching task already exists and what
	 * state it is in.
	 */
	public static final int NO_CONNECTION = 20301;
	public static final int EXIST_RUNNING_TASK = 20302; // 任务正在运行
	public static final int EXIST_STOPPED_TASK = 20303; // 任务被取消
	public static final int NOT_EXIST_TASK = 20304;
	public static final int EXIST_TASK = 20305;
	public static final int DATABASE_ERROR = 20306;

	public static final int TASK_REACH_LIMIT = 20307; // 超过下载列表的限制

	public static final int EXIST_FINISH_TASK = 20308; // 已经存在下载完成的任务

	public static final int CHECK_FILEMD5_FAILURE = 20309; // 校验md文件多少失败

	public static final int LOST_PERMISSION = 20310; // 缺少权限

	/**
	 * Base value set apart from the grouped codes above it.
	 */
	public static final int HTTP_ERROR_BASE = 21000;
}
