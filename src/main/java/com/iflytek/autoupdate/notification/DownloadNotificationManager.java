/*
 * Turns download task updates into status bar notifications. onTaskChanged, onTaskCancelled and
 * updateTasks sort each task by status into the downloadingTasks and failedTasks maps.
 * refreshDownloading and refreshFailed then rebuild NotificationData from those maps, and
 * postNotification hands it to NotificationHelper and the NotificationDispatcher. Single-task and
 * downloading-summary notifications share id 1003, so whichever is posted last replaces the other;
 * the failure summary uses id 1001. The three task-event methods are synchronized on the instance,
 * and the status predicates only accept tasks whose notifications are enabled.
 */
package com.iflytek.autoupdate.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.iflytek.autoupdate.download.DownloadController;
import com.iflytek.autoupdate.download.DownloadTask;
import com.iflytek.autoupdate.download.DownloadTaskManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Manages typical download notification operations
 */
public class DownloadNotificationManager {
	/**
	 * Every notify and cancel from this class pairs this tag with the numeric id.
	 */
	private static final String notificationTag = DownloadNotificationManager.class
			.getSimpleName();
	private Context context;
	private NotificationDispatcher notificationDispatcher;
	/**
	 * Tasks last seen in a downloading state, keyed by task id; refreshDownloading filters them
	 * again before showing anything.
	 */
	private HashMap<Long, DownloadTask> downloadingTasks;
	/**
	 * Rebuilt wholesale by loadFailedTasks from the controller's full task list whenever a task
	 * fails.
	 */
	private HashMap<Long, DownloadTask> failedTasks;
	/**
	 * Cleared and refilled on each showNotifications call, so it only ever holds the single 1003
	 * entry.
	 */
	private HashMap<Long, NotificationData> pendingNotifications;

	public DownloadNotificationManager(Context context) {
		this.context = context;
		notificationDispatcher = NotificationDispatcher.getInstance(context);
		pendingNotifications = new HashMap<Long, NotificationData>();
		downloadingTasks = new HashMap<Long, DownloadTask>();
		failedTasks = new HashMap<Long, DownloadTask>();
	}

	/**
	 * For the reserved ids only the notification is cancelled. Any other id is treated as a task
	 * id: it is dropped from the maps and both views are rebuilt, and refreshFailed then cancels
	 * id 1003 when no downloading task remains.
	 */
	public void removeTask(long downLoadId) {
		// ids reserved for the summary notifications
		if (downLoadId == 1003L
				|| downLoadId == 1001L
				|| downLoadId == 1002L) {
			notificationDispatcher.cancel(notificationTag, downLoadId);
		} else {
			// The task is looked up only to decide whether it belongs in failedTasks; a null
			// lookup leaves failedTasks untouched.
			DownloadTask task = DownloadTaskManager.getInstance().getTask(downLoadId);
			downloadingTasks.remove(downLoadId);
			if (null != task && isFailed(task)) {
				failedTasks.remove(downLoadId);
			}
			refreshDownloading();
			refreshFailed();
		}
	}

	public void clearAll() {
		notificationDispatcher.cancelAll();
		failedTasks.clear();
	}

	/**
	 * Tests run in order: downloading, then failed, then paused, then disabled notifications.
	 * Every predicate already returns false for a disabled task, so such tasks only reach the
	 * fourth branch.
	 */
	public synchronized void onTaskChanged(DownloadTask task) {
		if (task == null) {
			return;
		}
		if (isDownloading(task)) {
			downloadingTasks.put(task.getId(), task);
			refreshDownloading();
		} else if (isFailed(task)) {
			// The failed map is reloaded from the controller rather than updated with this task
			// alone, so failures of other tasks are picked up too.
			loadFailedTasks();
			downloadingTasks.remove(task.getId());
			refreshDownloading();
			refreshFailed();
		} else if (isPaused(task)) {
			downloadingTasks.remove(task.getId());
			// With nothing left downloading, the summary is cancelled directly; refreshFailed is
			// not called on this path, so the failure notification is not reposted here.
			if (0 == downloadingTasks.size()) {
				removeTask(1003L);
			} else {
				refreshDownloading();
				refreshFailed();
			}
		} else if (!task.isNotificationEnabled()) {
			removeTask(task.getId());
		} else {
			// Any other enabled status is shown as a non-ongoing notification. It is posted after
			// refreshDownloading, so it replaces the summary on the shared id 1003.
			downloadingTasks.remove(task.getId());
			refreshDownloading();
			postNotification(this.buildNotification(null, task));
		}
	}

	public synchronized void onTaskCancelled(DownloadTask task) {
		// Setting status 7 first makes isDownloading false for this task, so the refresh no longer
		// counts it and buildNotification yields a non-ongoing notification.
		task.setStatus(7);
		refreshDownloading();
		refreshFailed();
		NotificationData notificationData = this.buildNotification(null, task);
		postNotification(notificationData);
	}

	public synchronized void onTaskStatus(DownloadTask task, int status) {

	}

	/**
	 * Batch form of onTaskChanged: downloading tasks are recorded, other enabled tasks are queued,
	 * and disabled ones are removed. Queued notifications go out only after the summary, and since
	 * all use id 1003, the last queued task ends up visible.
	 */
	public synchronized void updateTasks(Collection<DownloadTask> downloads) {

		if (downloads == null || downloads.isEmpty()) {
			return;
		}

		ArrayList<DownloadTask> pendingNotifyTasks = new ArrayList<DownloadTask>();
		Iterator<DownloadTask> iterator = downloads.iterator();

		while (iterator.hasNext()) {
			DownloadTask task = iterator.next();

			if (isDownloading(task)) {
				downloadingTasks.put(task.getId(), task);
				continue;
			} else {
				if (task.isNotificationEnabled()) {
					pendingNotifyTasks.add(task);
				} else {
					removeTask(task.getId());
				}
			}
		}

		refreshDownloading();

		for (int i = 0; i < pendingNotifyTasks.size(); i++) {
			NotificationData notification = buildNotification(null,
					pendingNotifyTasks.get(i));
			postNotification(notification);
		}
	}

	/**
	 * One task gets its own notification and several get a summary built from the newest one; both
	 * go out under id 1003.
	 */
	private void showNotifications(List<DownloadTask> tasks) {
		if (tasks.isEmpty())
			return;
		pendingNotifications.clear();

		NotificationData notification = null;
		if (tasks.size() > 1) {
			notification = buildDownloadingNotification(tasks);
		} else {
			Iterator<DownloadTask> iterator = tasks.iterator();
			if (iterator.hasNext()) {

				DownloadTask d = iterator.next();
				notification = buildNotification(null, d);
			}
		}
		pendingNotifications.put(1003L, notification);

		Iterator<NotificationData> pendingIterator = pendingNotifications.values().iterator();

		while (pendingIterator.hasNext()) {
			NotificationData data = pendingIterator.next();
			postNotification(data);
		}
	}

	private void showFailedNotifications(List<DownloadTask> tasks) {
		if (tasks.isEmpty())
			return;
		NotificationData obj = buildFailedNotification(tasks);
		postNotification(obj);
	}

	/**
	 * The text is fixed, and the list only decides whether a notification is built at all. It is
	 * posted under id 1001 with no progress.
	 */
	private NotificationData buildFailedNotification(List<DownloadTask> tasks) {
		if (null != tasks && tasks.size() >= 1) {
			long[] ids = new long[tasks.size()];
			int failedCount = 0;

			for (int i = 0; i < tasks.size(); i++) {
				ids[i] = tasks.get(i).getId();
				if (tasks.get(i).getStatus() == 5) {
					failedCount++;
				}
			}

			String title = "下载失败";
			String content = "请检查网络连接后重试";

			NotificationData data = new NotificationData();
			data.notificationId = 1001L;

			data.iconId = NotificationHelper.getNotificationIcon(this.context,
					false, true);

			data.tickerText = content;
			data.contentIntent = new Intent();
			data.deleteIntent = null;
			data.ongoing = false;
			data.addLine(title, 0, 0);

			return data;
		} else {
			return null;
		}
	}

	private NotificationData buildDownloadingNotification(
			List<DownloadTask> tasks) {

		if (null != tasks && tasks.size() >= 1) {
			// The newest task is the one with the highest id. For three tasks with ids 2, 4 and 9,
			// the title joins the prefix, task 9's title and the count 3.
			DownloadTask latestTask = this.findLatestTask(tasks);
			String title;

			if (null != latestTask) {

				if (tasks.size() == 1) {
					title = "正在下载" + latestTask.getTitle();
				} else {
					title = "正在下载" + latestTask.getTitle() + " , 共" + tasks.size() + "项";
				}

				NotificationData data = buildNotification(title, latestTask);
				return data;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns null for a task with notifications disabled, which postNotification then ignores.
	 * Only a downloading task gets a ticker and the ongoing flag; any other status keeps a null
	 * ticker.
	 */
	private NotificationData buildNotification(String label, DownloadTask task) {

		if (!task.isNotificationEnabled()) {
			return null;
		} else {
			String tickerString = null;
			boolean ongoing = false;
			if (null == label)
				label = task.getTitle();

			int status = task.getStatus();

			if (this.isDownloading(task)) {
				if (status == 2) {
					tickerString = "正在下载...";
				} else if (status == 1) {
					tickerString = "正在开始下载...";
				} else {
					tickerString = "正在等待数据连接...";
				}
				
				ongoing = true;
			} 

			NotificationData data = new NotificationData();
			data.notificationId = 1003L;

			data.iconId = NotificationHelper.getNotificationIcon(this.context,
					false, true);
			
			data.tickerText = tickerString;
			data.contentIntent = new Intent();
			data.deleteIntent = null;
			data.ongoing = ongoing;
			// Byte counts feed the progress bar in postNotification; a total of 0 or less is not
			// added.
			data.addLine(label, task.getCurrentBytes(), task.getTotalBytes());

			return data;
		}
	}

	private void postNotification(NotificationData data) {
		if (data == null)
			return;
		// With titles A and B and titleCount 3, the description reads "A, B...".
		StringBuilder description = new StringBuilder(data.titles[0]);

		if (data.titleCount > 1) {
			description.append(", ");
			description.append(data.titles[1]);
			if (data.titleCount > 2) {
				description.append("...");
			}
		}

		String tickerString = data.tickerText;

		// An ongoing download without a known size always shows the waiting ticker, whatever
		// buildNotification chose.
		if (data.ongoing && data.totalBytes <= 0) {
			tickerString = "正在等待数据连接...";
		}
		String descriptionString = description.toString();
		Notification notification = null;

		// Ongoing data gets a progress notification; everything else gets a plain one.
		if (data.ongoing) {
			notification = NotificationHelper.createProgressNotification(
					context, data.iconId, data.contentIntent, data.deleteIntent,
					descriptionString, tickerString, data.currentBytes,
					data.totalBytes);
		} else {
			notification = NotificationHelper.createNotification(context,
					data.iconId, data.contentIntent, data.deleteIntent,
					descriptionString, tickerString);
		}

		this.notificationDispatcher.notify(notificationTag, data.notificationId, notification);
	}

	private void refreshDownloading() {
		if (downloadingTasks.isEmpty()) {
			return;
		}
		ArrayList<DownloadTask> listTasks = new ArrayList<DownloadTask>();
		Iterator<DownloadTask> iterator = downloadingTasks.values().iterator();

		while (iterator.hasNext()) {
			DownloadTask task = iterator.next();
			if (isDownloading(task)) {
				listTasks.add(task);
			}
		}
		this.showNotifications(listTasks);
	}

	private void refreshFailed() {

		// The cancel runs before the early return, so the summary disappears even when there are
		// no failures to show.
		if (0 == downloadingTasks.size())
			removeTask(1003L);

		if (failedTasks.isEmpty()) {
			return;
		}
		ArrayList<DownloadTask> listTasks = new ArrayList<DownloadTask>();
		Iterator<DownloadTask> iterator = failedTasks.values().iterator();

		while (iterator.hasNext()) {
			DownloadTask task = iterator.next();
			if (isFailed(task))
				listTasks.add(task);
		}
		this.showFailedNotifications(listTasks);
	}

	private boolean isDownloading(DownloadTask task) {
		if (!task.isNotificationEnabled()) {
			return false;
		} else {
			int status = task.getStatus();
			return status == 0 || status == 1 || status == 2;
		}
	}

	private boolean isFailed(DownloadTask task) {
		if (!task.isNotificationEnabled()) {
			return false;
		}
		int status = task.getStatus();
		return !task.isFailureSilent() && status == 5;
	}

	public boolean isPaused(DownloadTask task) {
		if (!task.isNotificationEnabled()) {
			return false;
		}
		return task.getStatus() == 4;
	}

	/**
	 * Picks the task with the greatest id. Ids of 0 or below never beat the starting value, so a
	 * list holding only such ids yields null.
	 */
	private DownloadTask findLatestTask(List<DownloadTask> tasks) {
		if (null == tasks || 0 == tasks.size()) {
			return null;
		} else {
			DownloadTask result = null;
			long currentMaxId = 0;
			Iterator<DownloadTask> iterator = tasks.iterator();
			while (iterator.hasNext()) {
				DownloadTask tempTask = iterator.next();
				if (tempTask.getId() > currentMaxId) {
					currentMaxId = tempTask.getId();
					result = tempTask;
				}
			}
			return result;
		}
	}

	/**
	 * Rebuilds failedTasks from scratch using every task the controller returns, keeping those
	 * isFailed accepts.
	 */
	private void loadFailedTasks() {
		if (null != failedTasks) {
			failedTasks.clear();
		}
		DownloadController instance = DownloadController
				.getInstance(this.context);
		ArrayList<DownloadTask> downLoadTasks = instance.getAllTasks();

		if (null != downLoadTasks && downLoadTasks.size() > 0) {
			Iterator<DownloadTask> iterator = downLoadTasks.iterator();

			while (iterator.hasNext()) {
				DownloadTask task = iterator.next();

				if (isFailed(task)) {
					failedTasks.put(task.getId(), task);
				}
			}
		}
	}

	/**
	 * Holds what postNotification needs. titles keeps at most two labels while titleCount keeps
	 * counting every accepted line.
	 */
	static class NotificationData {
		long notificationId;
		int iconId;
		long currentBytes = 0;
		long totalBytes = 0;
		int titleCount = 0;
		String tickerText;
		String[] titles = new String[2];
		String summary = null;
		Intent contentIntent;
		Intent deleteIntent;
		boolean ongoing;

		/**
		 * Byte totals add up only for lines with a positive total. A label equal to the first
		 * title, ignoring case, is dropped without counting; labels after the second are counted
		 * but not stored. For example, adding "A", "a", "B" and "C" leaves titles A and B with
		 * titleCount 3.
		 */
		void addLine(String label, long current, long total) {
			if (total > 0) {
				totalBytes += total;
				currentBytes += current;
			}

			if (titleCount < 2) {
				if (titleCount > 0 && titles[0].equalsIgnoreCase(label)) {
					return;
				}
				titles[titleCount] = label;
			}
			titleCount++;
		}
	}
}
