/*
 * Supports the download check: verifyDownloadedFile first asks isFileAvailable whether the path
 * exists, then compares the expected MD5 with calculateMd5's hex digest and removes the file
 * through deleteFile on a mismatch. getDeviceInfo gathers telephony and Wi-Fi identifiers into a
 * JSONObject, and hasParentDirectory tests whether the folder part of a path exists. All methods
 * are static and keep no state. Most failures are logged and turned into false, null or a partial
 * result.
 */
package com.iflytek.autoupdate.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.iflytek.autoupdate.check.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 设备文件相关工具接口。包含验证文件MD5值、获取设备信息等。
 */
public class DeviceFileUtils {
    /**
     * 根据应用的Context不同，获取所需的设备信息
     * @param context 应用的Context
     * @return 返回所需的设备信息组成的JSONObject对象。
     */
    public static JSONObject getDeviceInfo(final Context context) {
        // Keys are added one at a time, so if a lookup throws, for example a SecurityException
        // without phone-state permission, the keys already put stay and the partly filled object
        // is still returned.
        JSONObject deviceInfo = new JSONObject();
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            deviceInfo.put("os.imei", deviceId);
            deviceInfo.put("os.imsi", telephonyManager.getSubscriberId());
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            deviceInfo.put("net.mac", wifiInfo.getMacAddress());
        } catch (Exception e) {
            AppLog.debug(AppInfo.TAG, "Failed to get device Info");
        }
        return deviceInfo;
    }

    /**
     * 根据文件路劲，判断文件是否存在。
     * 若文件是目录，则判断文件中是否有文件存在。
     * @param sourceFilePath 文件路径。
     * @return 文件是否存在。
     */
    public static boolean isFileAvailable(final String sourceFilePath) {
        if (null == sourceFilePath) {
            AppLog.debug(AppInfo.TAG, "sourceFilePath is null");
            return false;
        }

        try {
            File file = new File(sourceFilePath);
            if (!file.exists()) {
                return false;
            }

            // An empty directory counts as not available. If listFiles returns null, reading its
            // length throws and the catch turns that into false.
            if (file.isDirectory()) {
                final File[] list = file.listFiles();
                return list.length > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 根据文件路径，判断父目录是否存在。
     * @param type 未使用。
     * @param filePathWithName 文件路径。
     * @return 父目录是否存在。
     */
    public static boolean hasParentDirectory(final int type,
                                             final String filePathWithName) {
        // The parent is everything before the last separator, e.g. "/sdcard/app/a.apk" gives
        // "/sdcard/app". A path like "/a.apk" gives "", which returns false.
        int last = filePathWithName.lastIndexOf(File.separator);
        String path = filePathWithName.substring(0, last);
        try {
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            File file = new File(path);
            if (file == null || !file.exists()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 根据MD5值和下载路径验证下载是否成功。
     * @param md5 下载文件的MD5值。
     * @param downloadPath 下载路径。
     * @return 下载是否成功。
     */
    public static boolean verifyDownloadedFile(final String md5, final String downloadPath) {
        // 根据下载路径判断文件是否存在。
        if (!isFileAvailable(downloadPath)) {
            AppLog.debug(AppInfo.TAG, "downlaod file not exist!");
            return false;
        }

        // 根据MD5值判断下载结果
        if (TextUtils.isEmpty(md5)) {
            // An empty or missing expected MD5 skips the content check, so an existing file counts
            // as success.
            AppLog.debug(AppInfo.TAG, "file md5 is null");
            return true;
        }
        File file = new File(downloadPath);
        // calculateMd5 returns null on any read error, which never equals md5 and so leads to
        // deletion. The comparison is case-sensitive and the digest is lowercase hex, so md5 must
        // be lowercase to match.
        if (md5.equals(calculateMd5(file))) {
            AppLog.info(AppInfo.TAG, "Download success!");
            return true;
        }

        AppLog.warn(AppInfo.TAG, "The apk is incorrect, please update again!");
        // A mismatched file is removed so a later attempt downloads it again; the delete result is
        // ignored.
        deleteFile(downloadPath);
        return false;
    }

    /**
     * 计算文件的MD5值。
     * @param file 文件。
     * @return 文件的MD5值。
     */
    private static String calculateMd5(final File file) {
        if (!file.exists()) {
            AppLog.warn(AppInfo.TAG, "There isn't local apk file, can't calculate md5!");
            return null;
        }

        String md5 = null;
        FileInputStream in = null;

        try {
            in = new FileInputStream(file);
            FileChannel ch = in.getChannel();
            // The whole file is mapped read-only and fed to the digest in a single update call
            // instead of being read in chunks.
            MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0,
                    file.length());
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(byteBuffer);

            // 16进制转换
            byte[] result = messageDigest.digest();
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < result.length; i++) {
                // Bytes are signed, so adding 256 moves -128..-1 to 128..255. Values under 16 get
                // a leading "0" so each byte gives two digits, e.g. byte -1 gives "ff" and byte 10
                // gives "0a", for 32 characters in all.
                int c = result[i];
                if (c < 0) {
                    c += 256;
                }
                if (c < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(c));

            }
            md5 = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.warn(AppInfo.TAG, "calculate md5 error");
        } finally {
            // The stream is closed on every path, including after a digest error.
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return md5;
    }

    /**
     * 根据文件路径删除文件。
     * @param filePath 文件路径。
     * @return 删除结果。
     */
    private static boolean deleteFile(final String filePath) {
        if (null == filePath) {
            AppLog.debug(AppInfo.TAG, "filePath is null");
            return false;
        }

        boolean isDeleteSuccess = false;

        try {
            File file = new File(filePath);
            // Only a regular file is deleted; a directory or a missing path leaves the result
            // false.
            if (file.exists() && file.isFile()) {

                isDeleteSuccess = file.delete();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isDeleteSuccess;
    }
}
