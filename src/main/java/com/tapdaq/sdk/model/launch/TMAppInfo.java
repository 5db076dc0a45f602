/*
 * Gathers launch data into one object when it is built: device and user details, app details built
 * from the given placements, a creation time in seconds and a session ID from TMDevice.
 */
package com.tapdaq.sdk.model.launch;

import android.content.Context;

import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.helpers.TMDevice;

import java.util.Date;
import java.util.List;

public class TMAppInfo {

	private TMDeviceUser device_user;
	private TMApp app;
	private long date_created;
	private String session_id;

	public TMAppInfo(Context context, List<TapdaqPlacement> placements) {
		// Seconds since the epoch, not milliseconds: 1,700,000,123,456 ms is stored as
		// 1,700,000,123.
		this.date_created = new Date().getTime() / 1000L;
		this.session_id = TMDevice.getUUID();

		device_user = new TMDeviceUser(context);
		app = new TMApp(context, placements);
	}
}
