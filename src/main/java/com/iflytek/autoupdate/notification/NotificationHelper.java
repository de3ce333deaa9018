/*
 * Builds the Notification objects that DownloadNotificationManager posts. createNotification makes
 * a plain one through the Notification constructor and setLatestEventInfo.
 * createProgressNotification uses a NotificationCompat builder from API 14 on, or a RemoteViews
 * layout below that. Every result gets a content PendingIntent (from an empty Intent when none is
 * passed), an optional delete PendingIntent, a when time of 0 and FLAG_AUTO_CANCEL. Layouts, view
 * ids and the app name are looked up by resource name through ResourceFinder.
 */
package com.iflytek.autoupdate.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.iflytek.autoupdate.util.ManifestChecker;
import com.iflytek.autoupdate.util.ResourceFinder;

public class NotificationHelper {
	public static Notification createNotification(Context context, int iconId,
			Intent contentIntent, Intent deleteIntent, String title,
			String tickerString) {

		ResourceFinder finder = ResourceFinder.getInstance(context);
		// An empty or null title falls back to the string resource named app_name.
		if (TextUtils.isEmpty(title)) {
			// use application name instead
			title = context.getString(finder.getString("app_name"));
		}

		if (contentIntent == null) {
			contentIntent = new Intent();
		}

		Notification notification = new Notification(iconId, tickerString, 0);
		// Every PendingIntent in this class targets an activity on the application context, with
		// request code 0 and no flags.
		PendingIntent pi = PendingIntent.getActivity(
				context.getApplicationContext(), 0, contentIntent, 0);
		notification.setLatestEventInfo(context, title, tickerString, pi);

		if (deleteIntent != null) {
			notification.deleteIntent = PendingIntent.getActivity(
					context.getApplicationContext(), 0, deleteIntent, 0);
		}

		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		return notification;
	}

	public static Notification createProgressNotification(Context context,
			int iconId, Intent contentIntent, Intent deleteIntent,
			String title, String tickerString, long current, long total) {
		// Below API 14 the progress is drawn in a custom layout; from 14 on, the compat builder's
		// setProgress is used.
		if (Build.VERSION.SDK_INT < 14) {
			return createRemoteViewNotification(context, iconId,
					contentIntent, deleteIntent, title, tickerString, current,
					total);
		}
		return createCompatProgressNotification(context, iconId, contentIntent,
				deleteIntent, title, tickerString, current, total);
	}

	private static Notification createCompatProgressNotification(
			Context context, int iconId, Intent contentIntent,
			Intent deleteIntent, String title, String tickerString, long current,
			long total) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(title);
		if (total > 0) {
			// For example, 512 of 2048 bytes gives (512*100)/2048 = 25, shown as "25%". Without a
			// positive total the bar is indeterminate and no percentage text is set.
			int progressInt = (int) ((current * 100) / total);
			int maxInt = 100;
			builder.setContentText(progressInt + "%");
			builder.setProgress(maxInt, progressInt, false);
		} else {
			builder.setProgress(100, 0, true);
		}
		builder.setTicker(tickerString);
		builder.setSmallIcon(iconId);
		// A when time of 0 is used for every notification built here.
		builder.setWhen(0);
		Notification notification = builder.build();
		if (contentIntent == null) {
			contentIntent = new Intent();
		}
		notification.contentIntent = PendingIntent.getActivity(
				context.getApplicationContext(), 0, contentIntent, 0);

		if (deleteIntent != null) {
			notification.deleteIntent = PendingIntent.getActivity(
					context.getApplicationContext(), 0, deleteIntent, 0);
		}

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		return notification;
	}

	private static Notification createRemoteViewNotification(Context context,
			int iconId, Intent contentIntent, Intent deleteIntent,
			String title, String tickerString, long current, long total) {
		ResourceFinder finder = ResourceFinder.getInstance(context);
		// The layout and the view ids title, appIcon, showProgress and progress_bar are resolved
		// by name at runtime, so the layout resources must keep these names.
		RemoteViews views = new RemoteViews(context.getPackageName(),
				finder.getLayout("iflytek_download_notification"));

		views.setTextViewText(finder.getId("title"), title);
		// Title and percentage colours come from NotificationDispatcher rather than from the
		// layout.
		views.setTextColor(finder.getId("title"), NotificationDispatcher.getInstance()
				.getTitleColor());
		views.setImageViewResource(finder.getId("appIcon"), iconId);

		if (total > 0) {
			int progressInt = (int) ((current * 100) / total);
			int maxInt = 100;
			views.setTextViewText(finder.getId("showProgress"), progressInt
					+ "%");
			views.setProgressBar(finder.getId("progress_bar"), maxInt,
					progressInt, false);
		} else {
			// The bar is indeterminate here, and the percentage view keeps whatever text the
			// layout gives it.
			views.setProgressBar(finder.getId("progress_bar"), 100, 0, true);
		}
		views.setTextColor(finder.getId("showProgress"),
				NotificationDispatcher.getInstance().getProgressTextColor());

		Notification notification = new Notification(iconId, tickerString, 0);
		if (contentIntent == null) {
			contentIntent = new Intent();
		}
		notification.contentIntent = PendingIntent.getActivity(
				context.getApplicationContext(), 0, contentIntent, 0);
		// The custom view replaces the standard notification layout.
		notification.contentView = views;

		if (deleteIntent != null) {
			notification.deleteIntent = PendingIntent.getActivity(
					context.getApplicationContext(), 0, deleteIntent, 0);
		}

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	/**
	 * If useAppIcon is false, a framework icon is returned directly. If it is true, the manifest icon
	 * is used, falling back to the framework icon when it reads as 0.
	 */
	public static int getNotificationIcon(Context context,
			boolean useAppIcon, boolean transparent) {
		// framework drawable ids
		int notificationIconId = android.R.drawable.stat_notify_sync_noanim;

		// transparent picks the system download icon over the sync icon.
		// DownloadNotificationManager always passes useAppIcon false and transparent true, so its
		// notifications get stat_sys_download.
		if (transparent) {
			notificationIconId = android.R.drawable.stat_sys_download;
		}

		if (!useAppIcon) {
			return notificationIconId;
		}

		int manifestIconId = ManifestChecker.getAppIcon(context);
		if (0 == manifestIconId) {
			manifestIconId = notificationIconId;
		}

		return manifestIconId;
	}
}
