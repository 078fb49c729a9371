/*
 * Polls a server for messages and turns new ones into a status-bar notification with vibration.
 * Each start request bumps a counter, and only some counts trigger a poll. A poll sends the app
 * version, device model and the last seen timestamp, then stores and shows the reply only when its
 * timestamp is newer. The notification opens MainPageActivity with the parsed reply attached as an
 * extra. Stored timestamps live in the private "app_setting" preferences, with one key per message
 * type.
 */
package com.calterio.riben.travellog.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;

import com.calterio.riben.travellog.R;
import com.calterio.riben.travellog.activity.MainPageActivity;
import com.calterio.riben.travellog.connect.ConnectMannager;
import com.calterio.riben.travellog.connect.request.Update;
import com.calterio.riben.travellog.connect.response.CheckUpdate;
import com.calterio.riben.travellog.global.Global;

public class DaemonService extends Service{

	/**
	 * Counts start requests while this instance lives; it runs over 2..48 and then wraps back to
	 * 1.
	 */
	private int flag = 1;
	private boolean mNetStatus;
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		mNetStatus = true;
		flag ++;
		if (mNetStatus) {
			// Polls only at counts 12 and 36: 24 and 48 are multiples of 24 and are skipped, so
			// there is one poll every 24 starts.
			if (flag % 24 != 0 && flag % 12 == 0) {
				requestPush();
			}
			// Resets after 48 so the counter stays bounded; 48 itself does not poll.
			if (flag == 48) flag = 1;
		}
	}
	
	public void requestPush() {
		ConnectMannager service = new ConnectMannager();

		try {
	    	PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
	    	String version = pinfo.versionName;
			SharedPreferences sp = getSharedPreferences("app_setting",Context.MODE_PRIVATE);
			// Zero on first run, so any positive server timestamp counts as new.
			long lastTimeStamp = sp.getLong("lastTime_notification", 0);
			ResponsePush response = service.requestPush(new RequestPush(Global.DEVICE_ID, "travelnotes.riben", version, Build.MODEL, "notification", lastTimeStamp));
			// A reply whose message field was not an array leaves the timestamp at 0, which never
			// passes this check, so nothing is stored or shown.
			if (response.getRet() && response.getTimestamp() > lastTimeStamp) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong("lastTime_notification", response.getTimestamp());
				// Committing before showing keeps the same message from being shown again on the
				// next poll.
				editor.commit();
				
				show(response);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	public void requestFeedback() {
		ConnectMannager service = new ConnectMannager();

		try {
	    	PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
	    	String version = pinfo.versionName;
	    	
			SharedPreferences sp = getSharedPreferences("app_setting",Context.MODE_PRIVATE);
			long lastTimeStamp = sp.getLong("lastTime_feedback", 0);
			// Same flow as requestPush, but under the "feedback" type and its own stored
			// timestamp.
			ResponsePush response = service.requestPush(new RequestPush(Global.DEVICE_ID, "travelnotes.riben", version, Build.MODEL, "feedback", lastTimeStamp));

			if (response.getRet() && response.getTimestamp() > lastTimeStamp) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong("lastTime_feedback", response.getTimestamp());
				editor.commit();
				
				show(response);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	private void show(	ResponsePush response) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		Notification notify = new Notification(R.drawable.icon,null,System.currentTimeMillis());
		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, MainPageActivity.class);
		intent.putExtra("push_action", "notification");  
		intent.putExtra("data", response);
		
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
		// 0, so tapping a visible notification opens the latest data.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
		notify.setLatestEventInfo(this, "来自游记助手的提醒", response.getMsgContent(), contentIntent); 
		// Both show methods post under this one id, so a new notification replaces the previous
		// one.
		nm.notify(0x1002, notify);
		
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(500);
	}

	private void checkUpdate() {
		try {
			ConnectMannager service = new ConnectMannager();
			Update update = new Update();
			CheckUpdate response = service.checkUpdate(update);
			if (response.getRet()) {
				// The server version arrives as a string; a non-numeric value throws and falls to
				// the catch below.
				if (Integer.valueOf(response.getVer()) > Global.VER_CODE) {
					show(response);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void show(	CheckUpdate response) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		Notification notify = new Notification(R.drawable.icon,null,System.currentTimeMillis());
		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, MainPageActivity.class);
		intent.putExtra("push_action", "notification");  
		intent.putExtra("data", response);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
		notify.setLatestEventInfo(this, getString(R.string.app_name) + "有新版" + response.getVer() + "上线啦！！", response.getIntro(), contentIntent); 
		nm.notify(0x1002, notify);
		
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(500);
	}
}
