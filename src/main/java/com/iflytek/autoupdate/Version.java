/*
 * Reports the SDK's own version string, a fixed constant.
 */
package com.iflytek.autoupdate;

/**
 * 自更新SDK版本号
 */
public class Version {

	public static String getVersion() {

		return "2.0.4";
	}

}
