/*
 * Runs a version check against the update server and reports the outcome to one
 * IFlytekUpdateListener. startCheck applies the Wi-Fi rule and builds a JSON body from the
 * caller's ParamMap plus app and device data. It then encrypts the body and sends it through a
 * RequestTask, which calls back into onResponse or onError. Each sent task is recorded in the
 * requests map by id, and callbacks are matched against that map. currentTask holds the most
 * recently sent task, which is the one cancel acts on.
 */
package com.iflytek.autoupdate.check;

import android.content.Context;

import com.iflytek.autoupdate.IFlytekUpdateListener;
import com.iflytek.autoupdate.UpdateConstants;
import com.iflytek.autoupdate.UpdateErrorCode;
import com.iflytek.autoupdate.UpdateInfo;
import com.iflytek.autoupdate.net.factory.RequestFactory;
import com.iflytek.autoupdate.net.listener.ResponseListener;
import com.iflytek.autoupdate.net.task.RequestTask;
import com.iflytek.autoupdate.util.AppLog;
import com.iflytek.autoupdate.util.CryptoUtils;
import com.iflytek.autoupdate.util.DeviceFileUtils;
import com.iflytek.autoupdate.util.NetworkUtils;
import com.iflytek.autoupdate.util.ParamMap;
import com.iflytek.autoupdate.util.UpdateInfoParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker implements ResponseListener {
	/**
	 * Entry for an in-flight task, stored in requests under the task's id.
	 */
	class PendingRequest {
		RequestTask task;
	}

	private static UpdateChecker instance = null;

	private AppInfo appInfo;
	private IFlytekUpdateListener listener;
	
	private RequestTask currentTask;
	private HashMap<Long, PendingRequest> requests = new HashMap<Long, PendingRequest>();

	/**
	 * The arguments only matter on the first call; after that, setListener is the way to change
	 * the listener.
	 */
	public static UpdateChecker getInstance(IFlytekUpdateListener listener, AppInfo info) {
		if (instance == null) {
			instance = new UpdateChecker(listener, info);
		}
		return instance;
	}

	private UpdateChecker(IFlytekUpdateListener listener, AppInfo info) {
		this.listener = listener;
		this.appInfo = info;
	}
	
	public long startCheck(Context context, boolean isForce, ParamMap params) {
		if(listener == null)
			return -1;
		
		// The Wi-Fi restriction defaults to on when the parameter is absent. Off Wi-Fi, a forced
		// check still sends; a non-forced one reports WIFI_CONNECTION and returns -1.
		if(!NetworkUtils.isWifi(context) && params.getBoolean(UpdateConstants.EXTRA_WIFIONLY, true)) {
			// 提示需要连接wifi
			if(!isForce) {
				listener.onResult(UpdateErrorCode.WIFI_CONNECTION, null);
				return -1;
			}
		}

		return sendRequest(UpdateConstants.CHECK_VERSION, buildRequestBody(context, isForce, params));
	}

	public void cancel() {
		if (currentTask != null) {
			// Removing the entry makes onResponse ignore anything the cancelled task still
			// delivers.
			PendingRequest req = requests.get(currentTask.getId());
			if (req != null) {
				requests.remove(currentTask.getId());
			}
			currentTask.cancel();
		}
	}
	
	public void setListener(IFlytekUpdateListener listener) {
		this.listener = listener;
	}
	
	private void notifyError(int errorcode, long id, int len) {
		if (listener != null)
			listener.onResult(errorcode, null);
	}

	private void notifyResult(int errorcode, UpdateInfo info) {
		if (listener != null)
			listener.onResult(errorcode, info);
	}

	/**
	 * json字符串-->utf-8-->加密
	 * 
	 * @param paramString
	 * @return
	 */
	private byte[] encode(String paramString) {
		byte[] data = null;
		try {
			// Falls back to the platform default charset only if UTF-8 is reported as unsupported.
			data = paramString.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			data = paramString.getBytes();
		}

		return CryptoUtils.encrypt(data);
	}


	/**
	 * 发送请求
	 * 
	 * @param type
	 * @param body
	 * @return
	 */
	private long sendRequest(int type, String body) {
		// 创建请求
		long tick = System.currentTimeMillis();
		currentTask = RequestFactory.createRequest(tick, type, false, appInfo.context);
		long taskId = currentTask.getId();
		currentTask.setListener(this);

		// 获取请求地址
		String url = AppInfo.getCheckUrl();

		// 请求内容加密
		byte[] data = encode(body);

		// 记录请求并发送
		PendingRequest pending = new PendingRequest();
		// The listener and the pending entry are both in place before send, so the record already
		// exists whenever the task reports back.
		pending.task = currentTask;
		requests.put(taskId, pending);
		currentTask.send(url, data);

		return taskId;
	}

	/**
	 * 获取请求体
	 * 
	 * @return
	 */
	private String buildRequestBody(Context context, boolean forceUpdate, ParamMap params) {
		JSONObject json = null;
		try {
			// 版本号
			params.putConditional(UpdateKeys.VERSION_NAME, appInfo.getVersionName(), false);
			// 构建号
			params.putConditional(UpdateKeys.VERSION_CODE, appInfo.getVersionCode(), false);
			// 设备号
			params.putConditional(UpdateKeys.DEVICE_ID, appInfo.getDeviceId(context), false);
			// 设备信息
			params.putConditional(UpdateKeys.DEVICE_INFO, appInfo.getDeviceInfo(context), false);
			// 检测标识：0/1-强制更新	
			if(forceUpdate)
				params.putConditional(UpdateKeys.CHECK_FLAG, "0", false);
			else
				params.putConditional(UpdateKeys.CHECK_FLAG, "1", false);
			
			// forceUpdate true puts CHECK_FLAG "0", false puts "1". The body takes the shape
			// {"header":{...params..., "deviceinfo":...}}, and any exception in this block makes
			// the method return null.
			json = buildJsonParams(params.getParams(), true);
			String jsonStr = json.toString();
			
			AppLog.disabledLog(AppInfo.TAG, jsonStr);
			
			return jsonStr;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 构建JSONObject类型的公共参数
	 * 
	 * @param map
	 *            HashMap类型，要添加的参数
	 * @param flag
	 *            boolean类型，true:构建HashMap中的参数以及header参数，false:只构建HashMap中的参数
	 * @return
	 */
	public JSONObject buildJsonParams(HashMap<String, String> map, boolean flag) {
		JSONObject json = new JSONObject();
		JSONObject jsonObject = new JSONObject();
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();

		try {
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				jsonObject.put(entry.getKey(), entry.getValue());
			}

			// This is added after the map entries, so it replaces any caller-supplied deviceinfo
			// key.
			jsonObject.put("deviceinfo",
					DeviceFileUtils.getDeviceInfo(appInfo.context));

			json.put("header", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// flag true returns the wrapper {"header":{...}}, false returns the inner object alone.
		// After a JSONException, either one may be only partly filled.
		if (flag) {
			return json;
		} else {
			return jsonObject;
		}
	}


	/**
	 * 请求成功，返回结果
	 * 
	 * @param data
	 * @param task
	 */
	@Override
	public void onResponse(byte[] data, RequestTask task) {
		// A callback whose id is no longer in requests, such as one arriving after cancel, is
		// dropped without notifying the listener.
		PendingRequest pending = requests.get(task.getId());
		if (pending != null) {
			requests.remove(task.getId());
			// 未返回信息
			if (data == null || data.length == 0) {
				// An empty or missing body reports HTTP_DATA_ERROR with null info.
				notifyError(UpdateErrorCode.HTTP_DATA_ERROR, task.getId(), task.getLength());
			}
			// 返回信息
			else {
				// 返回内容解密
				byte[] content = CryptoUtils.decrypt(data);
				// 按照utf-8进行解码
				String updateInfo = EncodingUtils.getString(content, "utf-8");

				// 打印结果
				AppLog.debug(AppInfo.TAG, "onResult " + updateInfo);
			
				// 解析错误信息并通知
				int errorcode = UpdateInfoParser.checkResponse(updateInfo);
				
				// 解析更新信息内容
				UpdateInfo info = UpdateInfoParser.parseUpdateInfo(updateInfo);
				
				// The error code and the parsed info both come from the same decrypted UTF-8 text
				// and are delivered together in a single onResult call.
				notifyResult(errorcode, info);
			}
		}
	}

	/**
	 * 请求错误，返回错误信息
	 * 
	 * @param errorcode
	 * @param description
	 * @param task
	 */
	@Override
	public void onError(int errorcode, String description, RequestTask task) {
		// Unlike onResponse, this path notifies the listener even when the task has no entry in
		// requests.
		PendingRequest pending = requests.get(task.getId());
		if (pending != null) {
			requests.remove(task.getId());
		}

		AppLog.debug(AppInfo.TAG, " errorCode :" + errorcode);
		AppLog.debug(AppInfo.TAG, " errorDetail :" + description);
		
		// UNKNOWN is reported with zero in place of the task's id and length.
		if(errorcode == UpdateErrorCode.UNKNOWN) {
			notifyError(errorcode, 0, 0);
			return;
		}
		else {
			notifyError(errorcode, task.getId(), task.getLength());
		}
	}
}
