package com.iflytek.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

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

	@Test
	public void autoUpdateOffWifiGetsWifiCodeAndSendsNothing() throws Exception {
		update().autoUpdate(app, listener);
		pump();
		assertEquals(Integer.valueOf(UpdateErrorCode.WIFI_CONNECTION), code);
		Thread.sleep(200);
		assertNull(server.lastHeader);
	}

	@Test
	public void autoUpdateWithoutWifiGateGetsTheStandInsUpdate() throws Exception {
		update().setParameter(UpdateConstants.EXTRA_WIFIONLY, "false");
		update().autoUpdate(app, listener);
		await(() -> code != null);
		assertEquals(Integer.valueOf(0), code);
		assertEquals(UpdateType.Recommend, result.getUpdateType());
		assertEquals("2.0", result.getUpdateVersion());
		assertEquals("2", result.getUpdateVersionCode());
		assertEquals(packageUrl(), result.getDownloadUrl());
		assertEquals("1", server.lastHeader.getString("check_flag"));
	}

	private IFlytekUpdate update() {
		return IFlytekUpdate.getInstance(app);
	}
}
