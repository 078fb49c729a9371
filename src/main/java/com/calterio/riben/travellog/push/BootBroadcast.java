/*
 * Schedules a repeating wake-up alarm when the device finishes booting or when the app's own start
 * action arrives. Each firing sends a broadcast with a fixed action to Alarmreceiver, starting at
 * once.
 */
package com.calterio.riben.travellog.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BootBroadcast extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || "com.calterio.travelnotes.riben.start".equals(intent.getAction())) {
			Intent i = new Intent(context, Alarmreceiver.class);
			i.setAction("mfw.push.travelnotes.riben.action");
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, 0);
			long firstime = SystemClock.elapsedRealtime();
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			// Dropping any alarm already set for this PendingIntent means a repeated start
			// broadcast restarts the schedule instead of adding a second one.
			am.cancel(sender);
			//10分钟启动一次
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 10 * 60 * 1000, sender);
		}
	}
}
