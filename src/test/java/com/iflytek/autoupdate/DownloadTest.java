/*
 * Drives downloads the way callers and the system would: through IFlytekUpdate, through
 * DownloadController, or by starting IFlytekDownloadService with a numbered action extra. Each
 * test then polls with HostHarness.await until it sees the expected result. It reads task records
 * back with queryTask, checks files in downloadDir and reads the DownloadEvents a listener
 * recorded. Action and status numbers are only compared with what the library stores. A finished
 * download is expected to leave no record.
 */
package com.iflytek.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.iflytek.autoupdate.download.DownloadController;
import com.iflytek.autoupdate.download.DownloadTask;
import com.iflytek.autoupdate.download.DownloadTaskManager;
import com.iflytek.autoupdate.util.ParamMap;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DownloadTest extends HostHarness {
	/**
	 * JUnit builds a new instance for each test method, so every test starts with an empty event
	 * log.
	 */
	private final DownloadEvents events = new DownloadEvents();

	private UpdateInfo checkedInfo() throws Exception {
		// The lambda can only capture effectively final locals, so it stores the info in this
		// one-slot array; await polls until the forced check's listener fills it.
		final UpdateInfo[] result = new UpdateInfo[1];
		IFlytekUpdate.getInstance(app).forceUpdate(app, (code, info) -> result[0] = info);
		await(() -> result[0] != null);
		return result[0];
	}

	private DownloadController controller() {
		return DownloadController.getInstance(app);
	}

	private void command(int action, long id, String key, boolean value) {
		// Carries the action number, the task id (-1 where a test acts on every task) and one
		// boolean extra; tests pass the unused key "x" when the action needs no flag. Robolectric
		// only records the started service, so pump is what hands the intent to it.
		Intent intent = new Intent(app, IFlytekDownloadService.class);
		intent.putExtra("com.iflytek.download.action", action);
		intent.putExtra("id", id);
		intent.putExtra(key, value);
		app.startService(intent);
		pump();
	}

	private DownloadTask task(String url) {
		return controller().queryTask(url);
	}

	private int status(String url) {
		// -1 means no record, which is what a finished or deleted download leaves, so awaits on a
		// status never hit a null task.
		DownloadTask task = task(url);
		return task == null ? -1 : task.getStatus();
	}

	/** A type-0 download into its own file, through DownloadController as a caller would start it. */
	private String startFile(String name) {
		ParamMap params = new ParamMap();
		// The query string gives each call its own URL and so its own task, while UpdateServer
		// matches only the path and serves the same package; the returned URL is the key for
		// queryTask.
		params.put("url", packageUrl() + "?" + name);
		params.put("file_path", new File(downloadDir(), name).getPath());
		params.put("type", "0");
		params.put("title", name);
		controller().startDownload(params);
		pump();
		return params.get("url");
	}

	/**
	 * The wait needs two install status changes, the second carrying file_path. The last two
	 * listener events must be 100 percent and end code 0. After that the record must be gone, the
	 * package opened with the APK MIME type and progress notification 1003 cancelled.
	 */
	@Test
	public void downloadReportsProgressThenInstallsTheServedFile() throws Exception {
		final List<Intent> install = new ArrayList<Intent>();
		controller().addListener("test", new DownloadController.DownloadListener() {
			public void onDownloadStatusChanged(Intent i) {
			}

			public void onDownloadError(int errorCode, Intent i) {
			}

			public void onInstallStatusChanged(Intent i) {
				install.add(i);
			}
		});
		IFlytekUpdate.getInstance(app).startDownload(app, checkedInfo(), events);
		await(() -> events.endCode != null && install.size() == 2);
		assertEquals("start", events.events.get(0));
		assertEquals("update 100", events.events.get(events.events.size() - 2));
		assertEquals("end 0", events.events.get(events.events.size() - 1));
		assertEquals(new File(downloadDir(), "host-2.0.apk").getPath(), events.endPath);
		assertArrayEquals(packageBytes, Files.readAllBytes(new File(events.endPath).toPath()));

		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("file://" + events.endPath), view.getData());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertEquals(events.endPath, install.get(1).getStringExtra("file_path"));
		assertNull(task(packageUrl()));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification("DownloadNotificationManager", 1003));
	}

	@Test
	public void pausingAfterAFinishedDownloadLeavesNoProgressNotification() throws Exception {
		// a must finish at full speed, with its record removed and all bytes written, before
		// chunks slow to 10 ms so b can be caught running and paused. That pause must not bring
		// back a progress notification.
		final String a = startFile("a.apk");
		await(() -> task(a) == null && new File(downloadDir(), "a.apk").length() == packageBytes.length);
		server.chunkDelayMillis = 10;
		final String b = startFile("b.apk");
		await(() -> status(b) == 2);
		command(5, task(b).getId(), "x", true);
		await(() -> status(b) == 4);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification("DownloadNotificationManager", 1003));
	}

	@Test
	public void secondDownloadOfTheSameUrlStartsFromZero() throws Exception {
		// Once the first run ends with 0 and its record is gone, the same UpdateInfo must download
		// completely again; the event list is the failure message.
		UpdateInfo info = checkedInfo();
		IFlytekUpdate.getInstance(app).startDownload(app, info, events);
		await(() -> events.endCode != null && task(packageUrl()) == null);
		assertEquals("end 0", events.events.get(events.events.size() - 1));
		DownloadEvents again = new DownloadEvents();
		IFlytekUpdate.getInstance(app).startDownload(app, info, again);
		await(() -> again.endCode != null);
		assertEquals(again.events.toString(), Integer.valueOf(0), again.endCode);
		assertArrayEquals(packageBytes, Files.readAllBytes(new File(again.endPath).toPath()));
	}

	@Test
	public void wrongMd5EndsWithMd5ErrorAndLeavesNoFile() throws Exception {
		// A well-formed but wrong MD5 must end with CHECK_FILEMD5_FAILURE and leave neither file
		// nor record.
		UpdateInfo info = checkedInfo();
		info.setFileMd5("0123456789abcdef0123456789abcdef");
		IFlytekUpdate.getInstance(app).startDownload(app, info, events);
		await(() -> events.endCode != null);
		assertEquals(Integer.valueOf(UpdateErrorCode.CHECK_FILEMD5_FAILURE), events.endCode);
		assertFalse(new File(downloadDir(), "host-2.0.apk").exists());
		assertNull(task(packageUrl()));
	}

	@Test
	public void missingFileEndsWithHttpErrorAndKeepsAFailedRecord() throws Exception {
		// UpdateServer answers 404 for any other path, so the code is HTTP_ERROR_BASE + 404;
		// unlike on success, the record stays, with status 5 and retry count 2.
		UpdateInfo info = checkedInfo();
		info.setDownloadUrl("http://update-server.example/files/missing.apk");
		IFlytekUpdate.getInstance(app).startDownload(app, info, events);
		await(() -> events.endCode != null);
		assertEquals(Integer.valueOf(UpdateErrorCode.HTTP_ERROR_BASE + 404), events.endCode);
		DownloadTask failed = task(info.getDownloadUrl());
		assertEquals(5, failed.getStatus());
		assertEquals(2, failed.getRetryCount());
	}

	@Test
	public void badRequestsFailBeforeAnyTransfer() throws Exception {
		// Failures are a non-http scheme, an empty path, a parent blocked by an ordinary file, and
		// too little space. HostHarness registers StatFs figures only for downloadDir, so the
		// cache-dir path is the one meant to fail on space. A path ending in "/" under downloadDir
		// passes with 0.
		DownloadTaskManager manager = DownloadTaskManager.create(app, app.getPackageName(), false);
		assertEquals(UpdateErrorCode.BAD_REQUEST, manager.validateRequest("ftp://host/a.apk", downloadDir() + "/"));
		assertEquals(UpdateErrorCode.FILE_NAME_INVALID, manager.validateRequest(packageUrl(), ""));
		File plainFile = new File(app.getCacheDir(), "plain");
		assertTrue(plainFile.createNewFile());
		assertEquals(UpdateErrorCode.FILE_CREATE_FAILED, manager.validateRequest(packageUrl(), plainFile + "/sub/a.apk"));
		assertEquals(UpdateErrorCode.SPACE_NOT_ENOUGH, manager.validateRequest(packageUrl(), app.getCacheDir() + "/a.apk"));
		assertEquals(0, manager.validateRequest(packageUrl(), downloadDir() + "/"));
	}

	@Test
	public void secondStartOfARunningUrlIsRefused() throws Exception {
		// 20 ms per chunk keeps the first download at status 2 long enough for the second start of
		// that URL to get EXIST_RUNNING_TASK.
		server.chunkDelayMillis = 20;
		UpdateInfo info = checkedInfo();
		IFlytekUpdate.getInstance(app).startDownload(app, info, new DownloadEvents());
		await(() -> status(packageUrl()) == 2);
		IFlytekUpdate.getInstance(app).startDownload(app, info, events);
		await(() -> events.endCode != null);
		assertEquals(Integer.valueOf(UpdateErrorCode.EXIST_RUNNING_TASK), events.endCode);
	}

	@Test
	public void pauseThenResumeFinishesFromWhereItStopped() throws Exception {
		// Pausing (action 5) ends the listener with EXIST_STOPPED_TASK, and the log is then reset
		// so the wait after resuming (action 2) sees only the new run. events.get(1) is the first
		// update after "start", and substring(7) drops "update ". That percent being at least
		// pausedAt shows the transfer went on from the bytes already written.
		server.chunkDelayMillis = 10;
		IFlytekUpdate.getInstance(app).startDownload(app, checkedInfo(), events);
		await(() -> events.lastPercent() >= 30);
		long id = task(packageUrl()).getId();
		command(5, id, "x", true);
		await(() -> events.endCode != null);
		assertEquals(Integer.valueOf(UpdateErrorCode.EXIST_STOPPED_TASK), events.endCode);
		DownloadTask paused = task(packageUrl());
		assertEquals(4, paused.getStatus());
		int pausedAt = events.lastPercent();

		events.events.clear();
		events.endCode = null;
		command(2, id, "x", true);
		await(() -> events.endCode != null);
		assertEquals("end 0", events.events.get(events.events.size() - 1));
		assertTrue(events.events.toString(), Integer.parseInt(events.events.get(1).substring(7)) >= pausedAt);
		assertArrayEquals(packageBytes, Files.readAllBytes(new File(events.endPath).toPath()));
	}

	@Test
	public void deleteRemovesRecordAndFile() throws Exception {
		// Deleting (action 6) also ends the listener with EXIST_STOPPED_TASK; the file is only
		// checked after a 100 ms sleep, so the test does not need it gone before that callback.
		server.chunkDelayMillis = 10;
		IFlytekUpdate.getInstance(app).startDownload(app, checkedInfo(), events);
		await(() -> events.lastPercent() >= 10);
		command(6, task(packageUrl()).getId(), "x", true);
		await(() -> events.endCode != null);
		assertEquals(Integer.valueOf(UpdateErrorCode.EXIST_STOPPED_TASK), events.endCode);
		assertNull(task(packageUrl()));
		Thread.sleep(100);
		assertFalse(new File(downloadDir(), "host-2.0.apk").exists());
	}

	@Test
	public void cancelAndRestartStartsOver() throws Exception {
		// Action 4 must start over: the first wait sees the percent fall below 30, or the end if
		// the rest was too quick, and the package must still arrive whole.
		server.chunkDelayMillis = 10;
		IFlytekUpdate.getInstance(app).startDownload(app, checkedInfo(), events);
		await(() -> events.lastPercent() >= 30);
		command(4, task(packageUrl()).getId(), "x", true);
		await(() -> events.lastPercent() < 30 || events.endCode != null);
		await(() -> events.endCode != null);
		assertEquals("end 0", events.events.get(events.events.size() - 1));
		assertArrayEquals(packageBytes, Files.readAllBytes(new File(events.endPath).toPath()));
	}

	@Test
	public void resumeAllAndRestartAllActOnEveryTask() throws Exception {
		// Both files pass 60000 bytes, about a fifth of 307200, before pausing. Action 8 with id
		// -1 must run every task again with currentBytes back to 0. Then action 3 with id -1, with
		// no delay, must let both finish.
		server.chunkDelayMillis = 10;
		final String a = startFile("a.apk");
		final String b = startFile("b.apk");
		await(() -> new File(downloadDir(), "a.apk").length() > 60000 && new File(downloadDir(), "b.apk").length() > 60000);
		command(5, task(a).getId(), "x", true);
		command(5, task(b).getId(), "x", true);
		await(() -> status(a) == 4 && status(b) == 4);
		assertTrue(task(a).getCurrentBytes() > 0);

		command(8, -1, "x", true);
		await(() -> status(a) == 2 && status(b) == 2);
		assertEquals(0, task(a).getCurrentBytes());
		command(5, task(a).getId(), "x", true);
		command(5, task(b).getId(), "x", true);
		await(() -> status(a) == 4 && status(b) == 4);

		server.chunkDelayMillis = 0;
		command(3, -1, "x", true);
		await(() -> task(a) == null && task(b) == null);
		assertArrayEquals(packageBytes, Files.readAllBytes(new File(downloadDir(), "a.apk").toPath()));
		assertArrayEquals(packageBytes, Files.readAllBytes(new File(downloadDir(), "b.apk").toPath()));
	}

	@Test
	public void visibilityAndViewFlagCommandsAreStored() throws Exception {
		// Actions 7, 12 and 9 set one task's visibility, its view flag and every task's visibility
		// from the boolean extra. c, started third, is still waiting (status 0), so these flags
		// must be stored for a task that has not begun.
		server.chunkDelayMillis = 10;
		final String a = startFile("a.apk");
		await(() -> status(a) == 2);
		long id = task(a).getId();
		command(7, id, "visibility", false);
		await(() -> !task(a).isVisible());
		command(12, id, "view", true);
		await(() -> task(a).isViewFlag());
		command(9, -1, "visibility", true);
		await(() -> task(a).isVisible());

		startFile("b.apk");
		final String c = startFile("c.apk");
		await(() -> task(c) != null);
		command(7, task(c).getId(), "visibility", false);
		await(() -> !task(c).isVisible());
		command(7, task(c).getId(), "visibility", true);
		command(12, task(c).getId(), "view", true);
		await(() -> task(c).isViewFlag());
		assertEquals(0, task(c).getStatus());
		assertTrue(task(c).isVisible());
	}

	@Test
	public void appStartMarksUnfinishedTasksPaused() throws Exception {
		// A record saved with status 2 plays one left running by an earlier run; just creating the
		// controller must turn it to status 4.
		DownloadTask stale = new DownloadTask();
		stale.setUrl(packageUrl());
		stale.setStatus(2);
		DownloadTaskManager.create(app, app.getPackageName(), false).getTaskStore().insert(stale);
		controller();
		pump();
		await(() -> status(packageUrl()) == 4);
	}

	@Test
	public void tasksBeyondTheLimitWaitAndQueriesShowTheStore() throws Exception {
		// c waits at status 0 while the others run, yet all three show in getAllTasks; once every
		// record is gone, getAllTasks returns null rather than an empty list.
		server.chunkDelayMillis = 5;
		final String a = startFile("a.apk");
		final String b = startFile("b.apk");
		final String c = startFile("c.apk");
		await(() -> task(c) != null);
		assertEquals(0, task(c).getStatus());
		assertEquals(3, controller().getAllTasks().size());
		await(() -> status(c) == 2);
		await(() -> task(a) == null && task(b) == null && task(c) == null);
		assertNull(controller().getAllTasks());
		assertArrayEquals(packageBytes, Files.readAllBytes(new File(downloadDir(), "c.apk").toPath()));
		assertEquals("2.0.4", Version.getVersion());
	}
}
