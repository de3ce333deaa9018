/*
 * Checks what the user sees: the progress and failure notifications under TAG and the update
 * prompt whose intent opens IFlytekUpdateDialog. It also checks the dialog's buttons and the
 * install intent. Everything is driven through IFlytekUpdate or intents to IFlytekDownloadService,
 * using UpdateInfo from packageInfo with the MD5 left empty.
 */
package com.iflytek.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.iflytek.autoupdate.download.DownloadController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class PromptAndInstallTest extends HostHarness {
	private static final String TAG = "DownloadNotificationManager";
	private final DownloadEvents events = new DownloadEvents();

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private Notification downloadNotification(int id) {
		return notifications().getNotification(TAG, id);
	}

	private CharSequence text(Notification n, String key) {
		return n.extras.getCharSequence(key);
	}

	@Test
	public void progressNotificationShowsTitleAndPercentUntilTheTaskIsDeleted() throws Exception {
		server.chunkDelayMillis = 10;
		IFlytekUpdate.getInstance(app).startDownload(app, packageInfo(packageUrl(), ""), events);
		await(() -> events.lastPercent() >= 20);
		Notification n = downloadNotification(1003);
		assertEquals("新版本 2.0", text(n, Notification.EXTRA_TITLE));
		assertTrue(text(n, Notification.EXTRA_TEXT).toString().matches("[1-9][0-9]?%"));

		long id = DownloadController.getInstance(app).queryTask(packageUrl()).getId();
		Intent delete = new Intent(app, IFlytekDownloadService.class);
		delete.putExtra("com.iflytek.download.action", 6).putExtra("id", id);
		app.startService(delete);
		await(() -> events.endCode != null);
		Thread.sleep(100);
		pump();
		assertNull(downloadNotification(1003));
	}

	@Test
	public void failedDownloadLeavesTheSummaryUntilNotificationsAreCleared() throws Exception {
		// The 404 for missing.apk must post 1001 with a failure title and drop 1003; action 22
		// alone, with no id, must clear 1001.
		IFlytekUpdate.getInstance(app).startDownload(app,
				packageInfo("http://update-server.example/files/missing.apk", ""), events);
		await(() -> events.endCode != null);
		Notification failed = downloadNotification(1001);
		assertEquals("下载失败", text(failed, Notification.EXTRA_TITLE));
		assertNull(downloadNotification(1003));

		app.startService(new Intent(app, IFlytekDownloadService.class).putExtra("com.iflytek.download.action", 22));
		await(() -> downloadNotification(1001) == null);
	}

	@Test
	public void updateDialogShowsTheUpdateAndStartsItsDownload() throws Exception {
		IFlytekUpdate.getInstance(app).showUpdateInfo(app, packageInfo(packageUrl(), ""));
		Notification prompt = notifications().getNotification(11034);
		Intent open = shadowOf(prompt.contentIntent).getSavedIntent();

		IFlytekUpdateDialog dialog = Robolectric.buildActivity(IFlytekUpdateDialog.class, open).setup().get();
		assertEquals("新版本 2.0", ((TextView) dialog.findViewById(R.id.iflytek_update_title)).getText().toString());
		assertEquals("修复了一些问题", ((TextView) dialog.findViewById(R.id.iflytek_update_content)).getText().toString());
		assertNull(notifications().getNotification(11034));

		dialog.findViewById(R.id.ifltek_sure).performClick();
		assertTrue(dialog.isFinishing());
		await(() -> DownloadController.getInstance(app).queryTask(packageUrl()) != null);

		shadowOf(app).clearStartedServices();
		dialog = Robolectric.buildActivity(IFlytekUpdateDialog.class, open).setup().get();
		dialog.findViewById(R.id.ifltek_cancel).performClick();
		assertTrue(dialog.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void startInstallViewsThePackage() {
		IFlytekUpdate.getInstance(app).startInstall(app, "/sdcard/download/host-2.0.apk");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertNotNull(view);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("file:///sdcard/download/host-2.0.apk"), view.getData());
		assertEquals("application/vnd.android.package-archive", view.getType());
	}
}
