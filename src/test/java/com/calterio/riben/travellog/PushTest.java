/*
 * Drives the push path against TravelServer. The home page, the start broadcast and BootBroadcast
 * together leave one repeating alarm; Alarmreceiver starts DaemonService, whose start commands
 * fetch the newest message, post it once as a notification and store its timestamp. The
 * notification's intent reopens MainPageActivity, which shows the text in a dialog whose button
 * opens a web page.
 */
package com.calterio.riben.travellog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.calterio.riben.travellog.activity.MainPageActivity;
import com.calterio.riben.travellog.push.Alarmreceiver;
import com.calterio.riben.travellog.push.BootBroadcast;
import com.calterio.riben.travellog.push.DaemonService;
import com.calterio.riben.travellog.push.ResponsePush;

import org.junit.After;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stub.TravelServer;

/** The repeating alarm, the service's ticks that ask for messages, and the message on the home page. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private TravelServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.clearNotes();
        // startAsProxy points the JVM's HTTP proxy at the new server, so the app's requests reach
        // it without changing the app's server address.
        server = TravelServer.startAsProxy();
        // checkupdate.php then offers version 1 instead of the default 2.
        server.updateVer = 1;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Background requests still running get time to end before the server goes away.
        TestSupport.settle();
        server.stop();
    }

    private int alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void startAndBootScheduleOneRepeatingAlarm() {
        Robolectric.buildActivity(MainPageActivity.class).setup();
        assertEquals(1, alarms());
        // The repeat interval is ten minutes, 600000 ms.
        assertEquals(10 * 60 * 1000, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().get(0).getIntervalMs());
        // Neither the start broadcast nor a boot adds a second alarm: the count below stays at
        // one.
        app.sendBroadcast(new Intent("com.calterio.travelnotes.riben.start"));
        new BootBroadcast().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, alarms());
    }

    @Test
    public void theScheduledTickPostsTheNewestMessageOnceAndItOpensOnTheHomePage() throws Exception {
        // The alarm's intent only starts DaemonService; the fetching happens in the service's
        // start commands.
        new Alarmreceiver().onReceive(app, new Intent("mfw.push.travelnotes.riben.action"));
        assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceController<DaemonService> service = Robolectric.buildService(DaemonService.class).create();
        // The first ten start commands post nothing; the eleventh posts one notification.
        for (int tick = 1; tick <= 10; tick++) {
            service.startCommand(0, tick);
        }
        assertEquals(0, shadowOf(nm).size());
        service.startCommand(0, 11);
        assertEquals(1, shadowOf(nm).size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("新版攻略上线，快去看看", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The posted message's timestamp is kept under lastTime_notification in app_setting.
        assertEquals(1700000500L, app.getSharedPreferences("app_setting", Context.MODE_PRIVATE)
                .getLong("lastTime_notification", 0));

        // With the first notification cleared, 24 further ticks, 12 to 35, must not post the same
        // message again.
        nm.cancelAll();
        for (int tick = 12; tick <= 35; tick++) {
            service.startCommand(0, tick);
        }
        assertEquals(0, shadowOf(nm).size());

        server.stop(); // the home page's own update then fails quietly, and only the message shows
        // The notification's content PendingIntent wraps the intent that opens the home page;
        // Robolectric exposes it as the saved intent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainPageActivity home = Robolectric.buildActivity(MainPageActivity.class, open).setup().get();
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("新版攻略上线，快去看看", shadowOf(message).getMessage().toString());
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.travel-guide.example/winter", view.getDataString());
        assertTrue(home.getIntent().hasExtra("push_action"));
    }

    @Test
    public void aNewerMessageOpensWithItsOwnTextWhileTheEarlierOneStillShows() throws Exception {
        DaemonService service = Robolectric.buildService(DaemonService.class).create().get();
        service.requestPush();
        // TravelServer scans its live pushes array on each push.php request and returns the newest
        // one above the request's last_timestamp, so this message, timestamped 1700001000 against
        // the stored 1700000500, is the one the next request gets.
        server.pushes.put(new JSONObject().put("msg_type", "notification").put("msg_content", "京都赏枫预报")
                .put("command", "none").put("timestamp", "1700001000"));
        service.requestPush();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 0x1002 must carry the newer ResponsePush in its content intent,
        // not the earlier one.
        Intent open = shadowOf(shadowOf(nm).getNotification(0x1002).contentIntent).getSavedIntent();
        assertEquals("京都赏枫预报", ((ResponsePush) open.getSerializableExtra("data")).getMsgContent());
    }
}
