/*
 * Activity that shows the update prompt. It reads the prompt text and an encoded parameter string
 * from the launching Intent, parses that string into a ParamMap, fills the title and content
 * views, and cancels the update notification by its shared id. The confirm button passes the same
 * ParamMap to DownloadController to start the download and then closes the Activity. The cancel
 * button only closes it.
 */
package com.iflytek.autoupdate;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.autoupdate.download.DownloadController;
import com.iflytek.autoupdate.util.ParamMap;
import com.iflytek.autoupdate.util.ResourceFinder;

/**
 * 下载提示更新弹出框
 * 
 *
 */
public class IFlytekUpdateDialog extends Activity {
	/**
	 * Notification id that onCreate cancels; whatever posts the update notification must use this
	 * same value for the cancel to reach it.
	 */
	public static final int UPDATE_NOTIFY_ID = 11034;
	public static final String KEY_UPDATE_CONTENT = "update_content";
	public static final String IS_SHOW_ALERT_FLAG = "IS_SHOW_ALERT_FLAG";
	public static final String KEY_EXTRA_PARAM = "update_param";

	private TextView titleView;
	private TextView contentView;
	private RelativeLayout sureButton;
	private RelativeLayout cancelButton;

	private ResourceFinder resourceFinder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fetched before super.onCreate because the layout and view ids are looked up by name
		// through the finder.
		resourceFinder = ResourceFinder.getInstance(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(resourceFinder.getLayout("autoupdate_dialog_layout"));

		Intent intent = getIntent();

		ParamMap params = new ParamMap();

		// Removes the flag from this Activity's Intent so that later reads of getIntent() no
		// longer see it; the two extras read below are not touched.
		intent.removeExtra(IS_SHOW_ALERT_FLAG);

		String content = intent.getStringExtra(KEY_UPDATE_CONTENT);
		String param = intent.getStringExtra(KEY_EXTRA_PARAM);
		// The parsed params are shared by the title view and by the download started from the
		// confirm button.
		params.parse(param);

		initViews(content, params);

		// Clears the pending update notification once the prompt is on screen, so both are not
		// shown at the same time.
		NotificationManager notice = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notice.cancel(UPDATE_NOTIFY_ID);
	}

	/**
	 * Finds views by resource name through the finder rather than by R ids. The title comes from
	 * the "title" entry of params, while the body text is the separate content extra.
	 */
	private void initViews(String content, final ParamMap params) {
		titleView = (TextView) findViewById(resourceFinder.getId("iflytek_update_title"));
		titleView.setText(params.get("title"));

		contentView = (TextView) findViewById(resourceFinder.getId("iflytek_update_content"));
		contentView.setText(content);

		// Ids are looked up by the exact names "ifltek_sure" and "ifltek_cancel", which must match
		// the names in the layout resource.
		sureButton = (RelativeLayout) findViewById(resourceFinder.getId("ifltek_sure"));
		sureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The controller is obtained with this Activity as context, and finish runs only
				// after startDownload has been called.
				DownloadController downloadController = DownloadController.getInstance(IFlytekUpdateDialog.this);
				downloadController.startDownload(params);
				IFlytekUpdateDialog.this.finish();
			}
		});
		cancelButton = (RelativeLayout) findViewById(resourceFinder.getId("ifltek_cancel"));
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IFlytekUpdateDialog.this.finish();
			}
		});
	}

}
