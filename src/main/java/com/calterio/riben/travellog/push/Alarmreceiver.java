package com.calterio.riben.travellog.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives BootBroadcast's repeating alarm; each alarm starts DaemonService for one tick.
 */
public class Alarmreceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other broadcasts are ignored, so this string must equal the action that the alarm sends.
		if ("mfw.push.travelnotes.riben.action".equals(intent.getAction())) {
			context.startService(new Intent(context, DaemonService.class));
		}
	}
}
