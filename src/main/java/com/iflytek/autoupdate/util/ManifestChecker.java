/*
 * Checks that the host app's manifest is set up for the update flow and reads its meta-data.
 * checkManifestSetup runs the checks in a fixed order: an app id from the ParamMap, then the
 * IFlytekUpdateDialog activity, then the IFlytekDownloadService service, then requiredPermissions.
 * It stops and logs at the first failure. The other public helpers read IFLYTEK_APPKEY,
 * IFLYTEK_CHANNEL and the app icon through PackageManager, falling back to "UNKNOWN" or 0 when
 * they can't.
 */
package com.iflytek.autoupdate.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.iflytek.autoupdate.IFlytekDownloadService;
import com.iflytek.autoupdate.IFlytekUpdateDialog;
import com.iflytek.autoupdate.check.AppInfo;

public class ManifestChecker {

    // Permissions
    public static String[] requiredPermissions = new String[]{
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Kept apart from requiredPermissions, so checkManifestSetup does not check it.
     */
    public static String WAKE_LOCK_PERMISSION = "android.permission.WAKE_LOCK";

    /**
     * Stops at the first permission that is not granted, so only that one is logged; an empty
     * array returns true.
     */
    public static boolean checkPermissions(Context context, String[] permissions) {
        for (String p : permissions) {
            if (!hasPermission(context, p)) {
                AppLog.debug(AppInfo.TAG, p + " must be enabled in AndroidManifest.xml");
                return false;
            }
        }

        return true;
    }

    public static boolean checkManifestSetup(Context context, AppInfo appInfo, ParamMap param) {
        // A "cheak_config" value of "false" or "0" skips every check and reports success; an
        // absent or any other value leaves checking on.
        if (!param.getBoolean("cheak_config", true)) {
            return true;
        }
        // Check IFLYTE_APPKEY
        boolean hasIflytekAppKey = !TextUtils.isEmpty(param.getOrDefault("app_id", appInfo.getDeviceId(context)));
        // The fallback from appInfo.getDeviceId is computed even when "app_id" is present, because
        // Java evaluates arguments first. The check fails only if the chosen value is null or
        // empty.
        if (!hasIflytekAppKey) {
            AppLog.error(AppInfo.TAG, "Please set IFLYTEK_APPKEY!");
            return false;
        }

        // Check Activity
        if (!hasActivity(context, IFlytekUpdateDialog.class)) {
            AppLog.error(AppInfo.TAG, "Please add Activity in AndroidManifest!");
            return false;
        }

        // Check Service
        if (!hasService(context, IFlytekDownloadService.class)) {
            AppLog.error(AppInfo.TAG, "Please add Service in AndroidManifest!");
            return false;
        }

        // Check Permision
        if (!checkPermissions(context, requiredPermissions)) {
            AppLog.error(AppInfo.TAG, "Please add Permission in AndroidManifest!");
            return false;
        }
        return true;
    }

    public static boolean hasPermission(Context context, String permission) {
        final PackageManager packageManager = context.getPackageManager();
        // Asks PackageManager whether this package holds the permission; for runtime permissions
        // this reflects whether it has been granted, not just declared.
        final int hasPermission = packageManager.checkPermission(permission, context.getPackageName());
        return (hasPermission == PackageManager.PERMISSION_GRANTED);
    }

    public static String getAppKey(Context context) {
        String appKey = "";
        try {
            ApplicationInfo ai;
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai != null) {
                if (ai.metaData != null) {
                    // A missing IFLYTEK_APPKEY makes get return null and toString throw, and the
                    // catch below turns that into "UNKNOWN". Using toString also accepts numeric
                    // meta-data values.
                    appKey = ai.metaData.get("IFLYTEK_APPKEY").toString();
                    if (!TextUtils.isEmpty(appKey)) {
                        appKey = appKey.trim();
                        // Single quotes anywhere in the key are removed, e.g. "'123'" becomes
                        // "123".
                        if (appKey.contains("'")) {
                            appKey = appKey.replace("'", "");
                        }
                    }
                }

                // Reached only when ai is non-null; a null ai would leave the initial "" as the
                // result.
                if (TextUtils.isEmpty(appKey)) {
                    appKey = "UNKNOWN";
                    AppLog.debug(AppInfo.TAG,
                            "Could not read IFLYTEK_APPKEY meta-data from AndroidManifest.xml.");
                }
            }
        } catch (Exception e) {
            appKey = "UNKNOWN";
            AppLog.debug(AppInfo.TAG,
                    "Could not read IFLYTEK_APPKEY meta-data from AndroidManifest.xml.", e);
        }
        return appKey;
    }

    public static String getChannel(Context context) {
        try {
            ApplicationInfo ai;
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai != null) {
                if (ai.metaData != null) {
                    // As in getAppKey, a missing key throws on toString and ends in the catch with
                    // "UNKNOWN"; a blank value falls through to the same fallback.
                    String channel = ai.metaData.get("IFLYTEK_CHANNEL").toString();
                    if (!TextUtils.isEmpty(channel)) {
                        return channel.trim();
                    }
                }

                AppLog.debug(AppInfo.TAG,
                        "Could not read IFLYTEK_CHANNEL meta-data from AndroidManifest.xml.");
            }
            return "UNKNOWN";
        } catch (Exception e) {
            AppLog.debug(AppInfo.TAG,
                    "Could not read IFLYTEK_CHANNEL meta-data from AndroidManifest.xml.", e);
            return "UNKNOWN";
        }
    }

    public static int getAppIcon(Context context) {
        int icon = 0;
        final ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), 0);
            // Returns 0 if the package lookup fails, the same value ApplicationInfo holds when no
            // icon is set.
            icon = info.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return icon;
    }

    private static boolean hasService(Context context, @SuppressWarnings("rawtypes") Class cls) {
        Intent intent = new Intent();
        intent.setClass(context, cls);
        // Resolves an explicit intent for the class; a null result means no matching service is
        // declared for this package.
        ResolveInfo resolveInfo = context.getPackageManager().resolveService(
                intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfo == null) {
            AppLog.debug(AppInfo.TAG, "Can not found " + cls.toString() + ", please set it in AndroidManifest.xml");
            return false;
        }

        return true;
    }

    private static boolean hasActivity(Context context, @SuppressWarnings("rawtypes") Class cls) {
        Intent intent = new Intent();
        intent.setClass(context, cls);
        // Same check as hasService, applied to activities.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(
                intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfo == null) {
            AppLog.debug(AppInfo.TAG, "Can not found " + cls.toString() + ", please set it in AndroidManifest.xml");
            return false;
        }

        return true;
    }
}
