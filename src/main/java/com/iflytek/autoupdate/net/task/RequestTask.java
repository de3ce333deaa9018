/*
 * Sends one HTTP POST with a binary body on a new thread and hands the outcome back on the main
 * looper through a ResponseListener. A 200 reply delivers the whole body; anything else delivers
 * an error code and text. cancel does not stop the network work; it only suppresses the callback,
 * which checks the flag on the main thread right before delivery.
 */
package com.iflytek.autoupdate.net.task;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.autoupdate.UpdateErrorCode;
import com.iflytek.autoupdate.net.listener.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 一次 HTTP POST 请求: 在独立线程中发送, 结果交回主线程
 */
public class RequestTask {
	private static final int TIMEOUT = 20000;

	private final long id;
	private final int type;
	private ResponseListener listener;
	private volatile boolean cancelled = false;
	private volatile int length = 0;
	/**
	 * Bound to the main looper, so a task can be built on any thread and still deliver on the main
	 * thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public RequestTask(long id, int type) {
		this.id = id;
		this.type = type;
	}

	public long getId() {
		return id;
	}

	/**
	 * @return 已收到的返回内容长度
	 */
	public int getLength() {
		return length;
	}

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	public void cancel() {
		cancelled = true;
	}

	public void send(final String url, final byte[] body) {
		new Thread("RequestTask-" + type) {
			@Override
			public void run() {
				execute(url, body);
			}
		}.start();
	}

	private void execute(String url, byte[] body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = conn.getOutputStream();
			// A null body is sent as an empty POST.
			out.write(body == null ? new byte[0] : body);
			out.close();

			int code = conn.getResponseCode();
			// Only 200 counts as success; for example, a 204 is reported as HTTP_ERROR_BASE + 204.
			if (code != HttpURLConnection.HTTP_OK) {
				deliverError(UpdateErrorCode.HTTP_ERROR_BASE + code, "http status " + code);
				return;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
			}
			in.close();
			// length is set before the response is posted, so getLength already holds the byte
			// count when onResponse runs.
			length = reply.size();
			deliverResponse(reply.toByteArray());
		} catch (SocketTimeoutException e) {
			deliverError(UpdateErrorCode.REQUEST_TIMEOUT, e.toString());
		} catch (IOException e) {
			deliverError(UpdateErrorCode.NETWORK_EXCEPTION, e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void deliverResponse(final byte[] data) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// cancelled and listener are read here, at delivery time, so a cancel made after
				// the reply arrived but before this runs still drops the reply.
				if (!cancelled && listener != null) {
					listener.onResponse(data, RequestTask.this);
				}
			}
		});
	}

	private void deliverError(final int code, final String description) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled && listener != null) {
					listener.onError(code, description, RequestTask.this);
				}
			}
		});
	}
}
