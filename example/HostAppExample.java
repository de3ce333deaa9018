/*
 * Drives the library as a host app would: it checks for an update, downloads the reported file,
 * then asks for an install and prints each result. Each step waits on a flag set by the previous
 * callback, so the order is always check, download, install. The run stops after the check when no
 * download URL comes back.
 */
package com.iflytek.autoupdate.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.iflytek.autoupdate.HostHarness;
import com.iflytek.autoupdate.IFlytekDownloadListener;
import com.iflytek.autoupdate.IFlytekUpdate;
import com.iflytek.autoupdate.IFlytekUpdateListener;
import com.iflytek.autoupdate.UpdateInfo;

import org.junit.Test;

/**
 * What a host app does with the library, run under Robolectric by `mvn -q -Pexample test` (not part
 * of the default test run). HostHarness gives the host app's manifest data, plays the system (runs
 * the download service, idles the main looper) and starts the update server stand-in in stubs/,
 * which serves version 2.0 of the app while this one is 1.0.
 */
public class HostAppExample extends HostHarness {
	/**
	 * These are set by the callbacks and polled by await; volatile makes a write from another
	 * thread visible to the polling loop.
	 */
	private volatile UpdateInfo update;
	private volatile boolean checked;
	private volatile String downloaded;

	@Test
	public void run() throws Exception {
		server.chunkDelayMillis = 5;
		IFlytekUpdate flytekUpdate = IFlytekUpdate.getInstance(app);
		flytekUpdate.setParameter("app_id", "example-app");
		flytekUpdate.setParameter("update_wifi", "false");

		flytekUpdate.autoUpdate(app, new IFlytekUpdateListener() {
			@Override
			public void onResult(int errorcode, UpdateInfo result) {
				System.out.println("check result: " + errorcode + (result == null ? "" : ", " + result.getUpdateType()
						+ " to " + result.getUpdateVersion() + ", " + result.getDownloadUrl() + ", md5 " + result.getFileMd5()));
				update = result;
				checked = true;
			}
		});
		await(() -> checked);
		// A null result from an error, or a missing download URL, leaves nothing to fetch, so the
		// run ends here.
		if (update == null || update.getDownloadUrl() == null) {
			return;
		}

		flytekUpdate.startDownload(app, update, new IFlytekDownloadListener() {
			@Override
			public void onDownloadStart() {
				System.out.println("download started");
			}

			@Override
			public void onDownloadUpdate(int percent) {
				System.out.println("download " + percent + "%");
			}

			@Override
			public void onDownloadEnd(int errorcode, String filePath) {
				System.out.println("download ended: " + errorcode + ", " + filePath);
				downloaded = filePath;
			}
		});
		await(() -> downloaded != null);

		// Clearing first makes the next lookup return the intent that startInstall fires rather
		// than one started earlier.
		shadowOf(app).clearNextStartedActivities();
		flytekUpdate.startInstall(app, downloaded);
		Intent install = shadowOf(app).getNextStartedActivity();
		System.out.println("install intent: " + install.getAction() + " " + install.getData() + " " + install.getType());
	}
}
