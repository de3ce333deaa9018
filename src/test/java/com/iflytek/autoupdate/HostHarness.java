/*
 * Gives each test a fresh library and a fresh local UpdateServer. setUpHost nulls the library
 * singletons and makes the app version 1.0 (code 1) with its meta-data. It starts a server
 * offering code 2, so a check finds an update unless a test changes that. Tests then call the
 * library and loop through await, whose pump delivers started service intents and idles the main
 * looper.
 */
package com.iflytek.autoupdate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.iflytek.autoupdate.check.AppInfo;
import com.iflytek.autoupdate.check.UpdateChecker;
import com.iflytek.autoupdate.download.DownloadController;
import com.iflytek.autoupdate.download.DownloadTaskManager;
import com.iflytek.autoupdate.notification.NotificationDispatcher;
import com.iflytek.autoupdate.util.AppLog;
import com.iflytek.autoupdate.util.ResourceFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import stubs.UpdateServer;

/**
 * Plays the host app (its meta-data and version, as its manifest would give them) and the system
 * (runs the download service for the intents it is started with, idles the main looper), with the
 * update server stand-in reached through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostHarness {
	protected Application app;
	protected UpdateServer server;
	protected byte[] packageBytes;
	protected IFlytekDownloadService service;
	private ServiceController<IFlytekDownloadService> serviceController;
	private int startId = 0;

	@Before
	public void setUpHost() throws Exception {
		// Nulling each static instance makes the next getInstance build one around this test's
		// Application, so tasks, listeners and parameters don't leak between tests.
		for (Class<?> c : new Class<?>[] { IFlytekUpdate.class, UpdateChecker.class, AppInfo.class,
				DownloadController.class, DownloadTaskManager.class, ResourceFinder.class, NotificationDispatcher.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		AppLog.setEnabled(false);
		app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.versionCode = 1;
		info.versionName = "1.0";
		Bundle meta = new Bundle();
		meta.putString("IFLYTEK_APPKEY", "host-key");
		meta.putString("IFLYTEK_CHANNEL", "host-channel");
		meta.putString("PRODUCT_NAME", "host");
		info.applicationInfo.metaData = meta;
		// Only downloadDir gets StatFs figures, all blocks free, so space checks pass there and
		// nowhere else.
		ShadowStatFs.registerStats(downloadDir(), 1000, 1000, 1000);

		// 300 × 1024 = 307200 bytes from a fixed seed: the same package every run, 38 of
		// UpdateServer's 8 KB chunks.
		packageBytes = new byte[300 * 1024];
		new Random(7).nextBytes(packageBytes);
		File pkg = new File(app.getCacheDir(), "host-2.0.apk");
		FileOutputStream out = new FileOutputStream(pkg);
		out.write(packageBytes);
		out.close();
		// Port 0 lets the system pick a free port; the proxy properties then send the library's
		// http requests here whatever host its URLs name.
		server = new UpdateServer(0, pkg, 2, "2.0", "1", "新版本 2.0", "修复了一些问题");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void tearDownHost() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (serviceController != null) {
			serviceController.destroy();
		}
	}

	protected File downloadDir() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "download/AutoUpdate");
	}

	protected String packageUrl() {
		return "http://update-server.example/files/host-2.0.apk";
	}

	protected UpdateInfo packageInfo(String url, String md5) {
		UpdateInfo info = new UpdateInfo();
		info.setUpdateType(UpdateType.Recommend);
		info.setUpdateInfo("新版本 2.0");
		info.setUpdateDetail("修复了一些问题");
		info.setDownloadUrl(url);
		info.setFileMd5(md5);
		return info;
	}

	/** The system's part: idles the main looper and runs the download service for its intents. */
	protected void pump() {
		// Idling first runs queued main-thread work that may start services. Every drained intent
		// goes to one service instance, created on the first, with a fresh start id. The last idle
		// runs what the service posted.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				serviceController = Robolectric.buildService(IFlytekDownloadService.class, intent).create();
				service = serviceController.get();
			}
			service.onStartCommand(intent, 0, ++startId);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void await(Callable<Boolean> condition) throws Exception {
		// The condition is checked before any pump, then every 10 ms, failing with "timed out"
		// after 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			pump();
			Thread.sleep(10);
		}
	}

	/** Records what a download listener is told. */
	protected static class DownloadEvents implements IFlytekDownloadListener {
		final List<String> events = new ArrayList<String>();
		volatile Integer endCode;
		volatile String endPath;

		int lastPercent() {
			// Scans backward for the newest "update N"; -1 before any update keeps a wait like
			// lastPercent() >= 30 polling.
			for (int i = events.size() - 1; i >= 0; i--) {
				if (events.get(i).startsWith("update ")) {
					return Integer.parseInt(events.get(i).substring(7));
				}
			}
			return -1;
		}

		@Override
		public void onDownloadStart() {
			events.add("start");
		}

		@Override
		public void onDownloadUpdate(int percent) {
			events.add("update " + percent);
		}

		@Override
		public void onDownloadEnd(int errorcode, String filePath) {
			events.add("end " + errorcode);
			endPath = filePath;
			// endCode is a volatile written last, so a thread that sees it non-null also sees
			// endPath.
			endCode = errorcode;
		}
	}
}
