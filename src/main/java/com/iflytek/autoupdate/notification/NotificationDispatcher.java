/*
 * Single shared wrapper around NotificationManager that records the tag of each id it posts, so
 * cancelAll can cancel exactly those. The no-argument getInstance returns null until the Context
 * variant has run once.
 */
package com.iflytek.autoupdate.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts and cancels the library's notifications through the NotificationManager, and remembers
 * them so that cancelAll leaves the host app's own notifications alone.
 */
public class NotificationDispatcher {
	private static NotificationDispatcher instance = null;

	private final NotificationManager manager;
	/**
	 * Maps each posted id to its tag. cancel and cancelAll remove entries, so the map lists only
	 * ids not yet cancelled through this class.
	 */
	private final HashMap<Long, String> posted = new HashMap<Long, String>();

	public static NotificationDispatcher getInstance() {
		return instance;
	}

	public static synchronized NotificationDispatcher getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationDispatcher(context.getApplicationContext());
		}
		return instance;
	}

	private NotificationDispatcher(Context context) {
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public synchronized void notify(String tag, long id, Notification notification) {
		manager.notify(tag, (int) id, notification);
		posted.put(id, tag);
	}

	public synchronized void cancel(String tag, long id) {
		manager.cancel(tag, (int) id);
		posted.remove(id);
	}

	public synchronized void cancelAll() {
		// Each entry is cancelled with the same tag and int id used when it was posted, and then
		// the map is emptied.
		for (Map.Entry<Long, String> e : posted.entrySet()) {
			manager.cancel(e.getValue(), e.getKey().intValue());
		}
		posted.clear();
	}

	public int getTitleColor() {
		return Color.BLACK;
	}

	public int getProgressTextColor() {
		return Color.DKGRAY;
	}
}
