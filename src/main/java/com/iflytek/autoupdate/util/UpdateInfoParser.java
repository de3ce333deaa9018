/*
 * Turns the server's update response, a flat JSON object, into an UpdateInfo. parseToMap flattens
 * the top-level fields into strings, toUpdateType maps the type code, and buildUpdateInfo copies
 * the other fields only when an update is needed. checkResponse reuses parseToMap only to test
 * that the text parses as a JSON object.
 */
package com.iflytek.autoupdate.util;

import android.text.TextUtils;

import com.iflytek.autoupdate.UpdateErrorCode;
import com.iflytek.autoupdate.UpdateInfo;
import com.iflytek.autoupdate.UpdateType;
import com.iflytek.autoupdate.check.UpdateKeys;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 更新数据解析类。提供从JSONObject中解析到更新数据的功能。
 */
public final class UpdateInfoParser {

	public static UpdateInfo parseUpdateInfo(final String updatestring) {
		if (updatestring == null || updatestring.length() <= 0) {
			return null;
		}

		return buildUpdateInfo(updatestring);
	}

	private static UpdateInfo buildUpdateInfo(final String result) {

		HashMap<String, String> map = parseToMap(result);
		
		if(null == map){
			return null;
		}

		UpdateInfo upInfo = new UpdateInfo();

		// 解析更新数据
		upInfo.setUpdateType(toUpdateType(map.get(UpdateKeys.UPDATE_TYPE)));

		// 判断是否需要重新设置更新数据
		if (UpdateType.NoNeed.equals(upInfo.getUpdateType())) {
			// For NoNeed the text, version, URL and MD5 fields are left unset.
			return upInfo;
		}

		String updateInfo = map.get(UpdateKeys.UPDATE_INFO);
		String updateDetail = map.get(UpdateKeys.UPDATE_DETAIL);
		String updateVersion = map.get(UpdateKeys.UPDATE_VERSION);
		String updateVersionCode = map.get(UpdateKeys.UPDATE_VERSION_CODE);
		String url = map.get(UpdateKeys.DOWNLOAD_URL);
		String md5 = map.get(UpdateKeys.FILE_MD5);

		upInfo.setUpdateInfo(updateInfo);
		upInfo.setUpdateDetail(updateDetail);
		upInfo.setUpdateVersion(updateVersion);
		upInfo.setUpdateVersionCode(updateVersionCode);
		upInfo.setDownloadUrl(url);
		upInfo.setFileMd5(md5);

		return upInfo;
	}

	private static HashMap<String, String> parseToMap(final String jsonStrs) {
		if (TextUtils.isEmpty(jsonStrs)) {
			return null;
		}

		HashMap<String, String> jsonMap = new HashMap<String, String>();
		try {
			JSONObject jsonObject = new JSONObject(new JSONTokener(jsonStrs));
			String key = "";
			String value = "";
			for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();) {
				key = iterator.next();
				// getString turns every value into text, so numbers become strings and nested
				// objects keep their JSON text. Any parse error discards the whole map.
				value = jsonObject.getString(key);
				jsonMap.put(key, value);
			}
		} catch (JSONException e) {
			return null;
		}

		return jsonMap;
	}

	private static UpdateType toUpdateType(final String str) {
		// A missing or unknown code, e.g. "0" or "4", falls back to NoNeed.
		UpdateType type = UpdateType.NoNeed;
		if ("1".equals(str)) { // 1.建议更新
			type = UpdateType.Recommend;
		} else if ("2".equals(str)) { // 2.强制更新
			type = UpdateType.Force;
		} else if ("3".equals(str)) { // 3.静默更新（不提示用户，用户无感觉）
			type = UpdateType.UpdateDirect;
		}
		return type;
	}
	
	public static int checkResponse(String resp) {
		HashMap<String, String> map = parseToMap(resp);
		// json 解析失败
		if(null == map){
			return UpdateErrorCode.RESPONSE_RESULT_ERROR;
		}
		
		// 0 only means the body parsed as a JSON object; no field is checked here.
		return 0;
	}
}
