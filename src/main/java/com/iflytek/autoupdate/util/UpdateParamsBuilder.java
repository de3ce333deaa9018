/*
 * Copies the fields of a parsed UpdateInfo into the ParamMap used to start a download. It refuses
 * when there is nothing to fetch, or when DownloadController already holds a task for the URL with
 * status 2.
 */
package com.iflytek.autoupdate.util;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.autoupdate.UpdateInfo;
import com.iflytek.autoupdate.UpdateType;
import com.iflytek.autoupdate.check.AppInfo;
import com.iflytek.autoupdate.download.DownloadController;
import com.iflytek.autoupdate.download.DownloadTask;

public class UpdateParamsBuilder {

    public static boolean fillUpdateParams(Context context, UpdateInfo updateInfo, ParamMap params) {
        String updateInfoString = updateInfo.getUpdateInfo();
        String url = updateInfo.getDownloadUrl();
        String md5 = updateInfo.getFileMd5();

        if (TextUtils.isEmpty(url) || updateInfo.getUpdateType() == UpdateType.NoNeed) {
            AppLog.debug(AppInfo.TAG, "update version url is null or noneed update");
            return false;
        }

        DownloadTask task = DownloadController.getInstance(context).queryTask(url);
        if (task != null && task.getStatus() == 2) {
            AppLog.debug(AppInfo.TAG, "update version url is null or noneed update");
            return false;
        }

        // Title，更新信息
        params.put("title", updateInfoString);
        // URL
        params.put("url", url);
        // 下载文件的 MD5
        params.put("md5", md5);
        // Type
        params.put("type", "1");
        // ParamMap.put has skipped any null or empty value, so a missing title or MD5 leaves an
        // earlier entry under that key in place.
        return true;
    }
}
