/*
 * Runs update checks against the local UpdateServer, or against a one-off HttpServer with a fixed
 * body. Each test reads the listener's code and UpdateInfo and the request header the server last
 * decoded. Parameters given to setParameter, such as the wifi gate, header fields and prompt
 * style, stay on the IFlytekUpdate instance, which HostHarness renews per test.
 */
package com.iflytek.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.iflytek.autoupdate.download.DownloadController;
import com.iflytek.autoupdate.download.DownloadTask;
import com.iflytek.autoupdate.util.CryptoUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class UpdateCheckTest extends HostHarness {
	private volatile Integer code;
	private volatile UpdateInfo result;

	private final IFlytekUpdateListener listener = new IFlytekUpdateListener() {
		@Override
		public void onResult(int errorcode, UpdateInfo info) {
			code = errorcode;
			result = info;
		}
	};

	private IFlytekUpdate update() {
		return IFlytekUpdate.getInstance(app);
	}

	private void forceCheck() throws Exception {
		// Only code is reset, since await keys on it; result keeps its old value until the new
		// callback.
		code = null;
		update().forceUpdate(app, listener);
		await(() -> code != null);
	}

	@Test
	public void autoUpdateOffWifiGetsWifiCodeAndSendsNothing() throws Exception {
		// No wifi is reported here, so WIFI_CONNECTION comes back and, 200 ms on, lastHeader is
		// still null: no request went out.
		update().autoUpdate(app, listener);
		pump();
		assertEquals(Integer.valueOf(UpdateErrorCode.WIFI_CONNECTION), code);
		Thread.sleep(200);
		assertNull(server.lastHeader);
	}

	@Test
	public void autoUpdateWithoutWifiGateGetsTheStandInsUpdate() throws Exception {
		// The header carries check_flag 1 and version_code 1, below the server's 2, so the reply
		// offers an update with a 32-hex-digit MD5.
		update().setParameter(UpdateConstants.EXTRA_WIFIONLY, "false");
		update().autoUpdate(app, listener);
		await(() -> code != null);
		assertEquals(Integer.valueOf(0), code);
		assertEquals(UpdateType.Recommend, result.getUpdateType());
		assertEquals("2.0", result.getUpdateVersion());
		assertEquals("2", result.getUpdateVersionCode());
		assertEquals(packageUrl(), result.getDownloadUrl());
		assertEquals(32, result.getFileMd5().length());
		assertEquals("1", server.lastHeader.getString("check_flag"));
		assertEquals("1", server.lastHeader.getString("version_code"));
	}

	@Test
	public void forceUpdateOffWifiChecksWithFlagZero() throws Exception {
		// forceUpdate checks off wifi too, marking its request with check_flag 0.
		forceCheck();
		assertEquals(Integer.valueOf(0), code);
		assertEquals(packageUrl(), result.getDownloadUrl());
		assertEquals("0", server.lastHeader.getString("check_flag"));
	}

	@Test
	public void currentAppNeedsNoUpdate() throws Exception {
		// Code 2 equals the server's, so the reply's update type "0" reads as NoNeed with no URL.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		forceCheck();
		assertEquals(Integer.valueOf(0), code);
		assertEquals(UpdateType.NoNeed, result.getUpdateType());
		assertNull(result.getDownloadUrl());
	}

	private void forceCheckAgainst(byte[] body) throws Exception {
		// Only http.proxyPort moves, so the check reaches this server, which sends the body as
		// given; tearDownHost clears the property.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		other.start();
		System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
		try {
			forceCheck();
		} finally {
			other.stop(0);
		}
	}

	@Test
	public void replyThatIsNotJsonGivesResponseError() throws Exception {
		// Unencrypted HTML yields no reply JSON: RESPONSE_RESULT_ERROR and no UpdateInfo.
		forceCheckAgainst("<html>maintenance</html>".getBytes("utf-8"));
		assertEquals(Integer.valueOf(UpdateErrorCode.RESPONSE_RESULT_ERROR), code);
		assertNull(result);
	}

	@Test
	public void replyWithoutUpdateTypeNeedsNoUpdate() throws Exception {
		// An encrypted reply without the update type still gives code 0, read as NoNeed.
		forceCheckAgainst(CryptoUtils.encrypt("{\"update_info\":\"x\"}".getBytes("utf-8")));
		assertEquals(Integer.valueOf(0), code);
		assertEquals(UpdateType.NoNeed, result.getUpdateType());
	}

	@Test
	public void serverThatIsDownGivesNetworkError() throws Exception {
		server.stop();
		forceCheck();
		assertEquals(Integer.valueOf(UpdateErrorCode.NETWORK_EXCEPTION), code);
	}

	@Test
	public void paramSettingsTravelInTheHeaderAndEmptyParamClearsThem() throws Exception {
		// Comma-separated key=value pairs become header fields; "" removes them from later checks.
		update().setParameter("param", "app_id=a-17,channel_id=shop");
		forceCheck();
		assertEquals("a-17", server.lastHeader.getString("app_id"));
		assertEquals("shop", server.lastHeader.getString("channel_id"));

		update().setParameter("param", "");
		forceCheck();
		assertFalse(server.lastHeader.has("app_id"));
		assertFalse(server.lastHeader.has("channel_id"));
	}

	private void checkWithDefaultPrompt(String style) throws Exception {
		if (style != null) {
			update().setParameter(UpdateConstants.EXTRA_STYLE, style);
		}
		// A null listener leaves the result to the default prompt; with no callback to wait on, it
		// waits for the request, then pumps about 300 ms (30 × 10 ms).
		update().forceUpdate(app, null);
		await(() -> server.lastHeader != null);
		for (int i = 0; i < 30; i++) {
			pump();
			Thread.sleep(10);
		}
	}

	@Test
	public void defaultPromptFollowsTheStyle() throws Exception {
		// Default style posts 11034 opening IFlytekUpdateDialog, "dialog" starts it directly,
		// "none" does neither; cancelAll and clearing lastHeader separate the runs.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		checkWithDefaultPrompt(null);
		Notification n = shadowOf(nm).getNotification(11034);
		assertEquals(IFlytekUpdateDialog.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());

		nm.cancelAll();
		server.lastHeader = null;
		checkWithDefaultPrompt("dialog");
		assertEquals(IFlytekUpdateDialog.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, shadowOf(nm).size());

		server.lastHeader = null;
		checkWithDefaultPrompt("none");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void noPromptForNoNeedEmptyUrlOrRunningDownload() throws Exception {
		// No prompt for NoNeed, an empty URL, or a running download (status 2) of that URL.
		UpdateInfo noNeed = packageInfo(packageUrl(), "");
		noNeed.setUpdateType(UpdateType.NoNeed);
		update().showUpdateInfo(app, noNeed);
		update().showUpdateInfo(app, packageInfo("", ""));
		pump();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());

		server.chunkDelayMillis = 10;
		update().startDownload(app, packageInfo(packageUrl(), ""), null);
		await(() -> {
			DownloadTask task = DownloadController.getInstance(app).queryTask(packageUrl());
			return task != null && task.getStatus() == 2;
		});
		update().showUpdateInfo(app, packageInfo(packageUrl(), ""));
		assertNull(shadowOf(nm).getNotification(11034));
	}

	@Test
	public void debugModeTurnsTheLogOn() {
		// HostHarness turns logging off, so the rejected empty UpdateInfo logs nothing until
		// setDebugMode(true).
		update().startDownload(app, new UpdateInfo(), null);
		assertTrue(ShadowLog.getLogsForTag("IFlytekUpdate").isEmpty());
		update().setDebugMode(true);
		update().startDownload(app, new UpdateInfo(), null);
		assertEquals("updateinfo or downloadurl has null", ShadowLog.getLogsForTag("IFlytekUpdate").get(0).msg);
	}
}
