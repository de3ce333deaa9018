/*
 * Looks up resource ids by name at run time through Resources.getIdentifier, so this code can
 * reach layouts, views and strings without compiled R references. One shared instance is built
 * from the application context on the first getInstance call. It keeps that context's Resources
 * and package name for every later lookup.
 */
package com.iflytek.autoupdate.util;

import android.content.Context;
import android.content.res.Resources;

import com.iflytek.autoupdate.check.AppInfo;

/**
 * 资源查找类。
 */
public class ResourceFinder {

	/**
	 * 文件类型-drawable。
	 */
	private static final String drawableType = "drawable";

	/**
	 * 文件类型-id。
	 */
	private static final String idType = "id";

	/**
	 * 文件类型-layout。
	 */
	private static final String layoutType = "layout";

	/**
	 * 文件类型-anim。
	 */
	private static final String animType = "anim";

	/**
	 * 文件类型-style。
	 */
	private static final String styleType = "style";

	/**
	 * 文件类型-string。
	 */
	private static final String stringType = "string";

	/**
	 * 文件类型-array。
	 */
	private static final String arrayType = "array";

	/**
	 * 资源管理类。
	 */
	private Resources resources;

	/**
	 * 包名。
	 */
	private final String packageName;

	/**
	 * 单例实现。
	 */
	private static ResourceFinder instance = null;

	/**
	 * 获取ResourceFinder实例。
	 *
	 * @param context 上下文。
	 * @return ResourceFinder实例。
	 */
	public static synchronized ResourceFinder getInstance(final Context context) {
		if (instance == null) {
			// The application context is kept, not the caller's context. The first caller's
			// package is used, and contexts passed on later calls are ignored.
			instance = new ResourceFinder(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 获取资源ID。
	 *
	 * @param resName 文件名。
	 * @return 资源ID。
	 */
	public int getId(final String resName){
		return getResourceId(resName, idType);
	}

	/**
	 * 获取布局。
	 *
	 * @param resName 文件名。
	 * @return 布局。
	 */
	public int getLayout(final String resName){
		return getResourceId(resName, layoutType);
	}

	/**
	 * 获取字符串。
	 *
	 * @param resName 文件名。
	 * @return 字符串。
	 */
	public int getString(final String resName){
		return getResourceId(resName, stringType);
	}

	/**
	 * 获取资源ID。
	 * @param resName 文件名。
	 * @param resourceType 文件类型。
	 * @return 资源ID。
	 */
	private int getResourceId(final String resName, final String resourceType){
		// getIdentifier returns 0 when no resource of that type and name exists; after logging, 0
		// is passed back as the not-found value.
		int id = resources.getIdentifier(resName, resourceType, packageName);
		if (id == 0) {
			AppLog.debug(AppInfo.TAG, "getRes(" + resourceType + "/ " + resName + ")");
			AppLog.debug(AppInfo.TAG, "Error getting resource. ");
			return 0;
		}
		return id;
	}

	/**
	 * 私有构造方法。
	 *
	 * @param context Context。
	 */
	private ResourceFinder(final Context context){
		super();
		this.resources = context.getResources();
		this.packageName = context.getPackageName();
	}
}
