/*
 * Robolectric tests for the settings, sign-in, registration, feedback and about screens. Each test
 * drives an activity by filling EditText fields and clicking views, then checks alerts, started
 * intents, the preTravellog shared preferences and the static Global user fields. setUp clears
 * stored notes, starts TravelServer as a proxy with one registered user and update version 1, and
 * clears Global.USER_EMAIL; tearDown lets pending work settle before stopping the server. Results
 * that depend on the server are awaited with TestSupport.waitFor or settle before they are
 * asserted.
 */
package com.calterio.riben.travellog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calterio.riben.travellog.activity.AboutActivity;
import com.calterio.riben.travellog.activity.FeedBackActivity;
import com.calterio.riben.travellog.activity.LoginActivity;
import com.calterio.riben.travellog.activity.MainPageActivity;
import com.calterio.riben.travellog.activity.RegActivity;
import com.calterio.riben.travellog.activity.SettingActivity;
import com.calterio.riben.travellog.global.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.TravelServer;

/** Settings, sign in and out, registration, feedback and about, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class AccountTest {
    /**
     * The feedback test replaces this with a new server, so tearDown stops whichever one is
     * current.
     */
    private TravelServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.clearNotes();
        server = TravelServer.startAsProxy();
        // Equal to Global.VER_CODE, so the home page offers no upgrade during these tests.
        server.updateVer = 1;
        // The user entry holds the id, the password and the display name, in that order, as the
        // sign-in and registration checks read them.
        server.users.put("ko@example.com", new String[] {"7", "secret", "小林"});
        // Global is static and outlives each test, so the email is reset for the sign-in test's
        // restore check.
        Global.USER_EMAIL = null;
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
        server.stop();
    }

    /**
     * The file the app itself writes; isLogin, loginUname and loginPasswd are the keys checked
     * below.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preTravellog", Context.MODE_PRIVATE);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for a showing alert with this message, and returns it. */
    private static AlertDialog alert(String message) throws Exception {
        // Polls until the newest dialog is a showing AlertDialog whose message equals the text;
        // String.valueOf turns a missing message into "null", so such a dialog only matches that
        // exact text.
        TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each click below is followed by one
     * check of its own intent.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void settingsShowTheAccountAndOpenSignInAboutAndFeedback() throws Exception {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        assertEquals("未登录", text(settings, R.id.username_textview));
        settings.findViewById(R.id.account_layout).performClick();
        assertEquals(LoginActivity.class.getName(), next(settings).getComponent().getClassName());
        settings.findViewById(R.id.about_bt).performClick();
        assertEquals(AboutActivity.class.getName(), next(settings).getComponent().getClassName());
        settings.findViewById(R.id.feedback_bt).performClick();
        assertEquals(FeedBackActivity.class.getName(), next(settings).getComponent().getClassName());

        // Changing the preferences and then pausing and resuming shows the screen rereads the
        // signed-in name on resume, not only on create.
        prefs().edit().putBoolean("isLogin", true).putString("loginUname", "小林").commit();
        controller.pause().resume();
        assertEquals("小林", text(settings, R.id.username_textview));
    }

    @Test
    public void signInChecksTheFormAndTheServerThenSignOutShowsTheForm() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Before sign-in the user panel is hidden and the form is shown.
        assertEquals(View.GONE, login.findViewById(R.id.user_layout).getVisibility());
        login.findViewById(R.id.login_bt).performClick();
        // The email is checked before the password; each failed check shows its own alert.
        alert("请输入邮箱");
        type(login, R.id.account_txt, "ko@example.com");
        login.findViewById(R.id.login_bt).performClick();
        alert("请输入密码");

        type(login, R.id.pass_txt, "wrong");
        login.findViewById(R.id.login_bt).performClick();
        // A rejected password must leave the preferences signed out.
        alert("邮箱或密码错误");
        assertFalse(prefs().getBoolean("isLogin", false));

        type(login, R.id.pass_txt, "secret");
        login.findViewById(R.id.login_bt).performClick();
        alert("登录成功");
        assertEquals(View.VISIBLE, login.findViewById(R.id.user_layout).getVisibility());
        assertEquals("小林", text(login, R.id.user_name));
        // The id comes from the server's user entry, not from the form.
        assertEquals("7", Global.USER_ID);
        assertEquals("secret", prefs().getString("loginPasswd", null));

        // A restart restores the signed-in user for the requests that read Global.
        Global.USER_EMAIL = null;
        // A fresh MainPageActivity refills Global.USER_EMAIL from the stored preferences.
        Robolectric.buildActivity(MainPageActivity.class).setup();
        assertEquals("ko@example.com", Global.USER_EMAIL);

        // Signing out clears both the preferences flag and the static email.
        login.findViewById(R.id.logout_btn).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout).getVisibility());
        assertFalse(prefs().getBoolean("isLogin", false));
        assertEquals(null, Global.USER_EMAIL);
    }

    @Test
    public void registerNeedsEveryFieldAndTheAgreementAndAFreeEmail() throws Exception {
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        type(reg, R.id.account_txt, "new@example.com");
        type(reg, R.id.pass_txt, "pw");
        // Email and password are filled but the nickname is empty, so only the nickname alert
        // appears.
        reg.findViewById(R.id.ok_bt).performClick();
        alert("请输入昵称");
        type(reg, R.id.name_txt, "阿梅");
        reg.findViewById(R.id.ok_bt).performClick();
        alert("请先同意用户协议");

        ((CheckBox) reg.findViewById(R.id.agree_checkbox)).setChecked(true);
        // With every field and the agreement set, an email already in server.users is refused by
        // the server.
        type(reg, R.id.account_txt, "ko@example.com");
        reg.findViewById(R.id.ok_bt).performClick();
        alert("该邮箱已被注册");

        type(reg, R.id.account_txt, "new@example.com");
        reg.findViewById(R.id.ok_bt).performClick();
        // Pressing OK on the success alert signs the new user in, opens SettingActivity and
        // finishes the registration screen.
        alert("注册成功").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals("pw", server.users.get("new@example.com")[1]);
        assertTrue(prefs().getBoolean("isLogin", false));
        assertEquals("阿梅", Global.USER_NAME);
        assertEquals(SettingActivity.class.getName(), next(reg).getComponent().getClassName());
        assertTrue(reg.isFinishing());
    }

    /**
     * The feedback screen shows its messages in a dialog with a custom text view, not as an
     * AlertDialog message.
     */
    private static String feedbackText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.download_dialog_text)).getText().toString();
    }

    @Test
    public void feedbackIsSentOnlyWithTextAndAFailedSendIsShown() throws Exception {
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        // With no text nothing reaches the server; only the prompt is shown.
        feedback.findViewById(R.id.ok_bt).performClick();
        TestSupport.settle();
        assertEquals("请先填写反馈内容", feedbackText());
        assertTrue(server.feedbacks.isEmpty());

        type(feedback, R.id.feedback_text, "希望增加地图");
        type(feedback, R.id.feedback_email, "ko@example.com");
        feedback.findViewById(R.id.ok_bt).performClick();
        // Waits for both the server to hold the text and the screen to clear its text field.
        TestSupport.waitFor(() -> !server.feedbacks.isEmpty() && text(feedback, R.id.feedback_text).isEmpty());
        TestSupport.settle();
        assertEquals("希望增加地图", server.feedbacks.get(0));
        // The email field is cleared along with the text after a successful send.
        assertEquals("", text(feedback, R.id.feedback_email));
        assertEquals("反馈已发送，谢谢您的意见！", feedbackText());

        // With the server stopped the send fails, and OK on the failure dialog leaves the screen
        // open.
        server.stop();
        type(feedback, R.id.feedback_text, "再试一次");
        feedback.findViewById(R.id.ok_bt).performClick();
        TestSupport.waitFor(() -> "反馈发送失败，请稍后再试".equals(feedbackText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertFalse(feedback.isFinishing());

        // The text field still holds the retry text after the failure, so clicking again without
        // typing sends it and succeeds.
        server = TravelServer.startAsProxy();
        feedback.findViewById(R.id.ok_bt).performClick();
        TestSupport.waitFor(() -> "反馈已发送，谢谢您的意见！".equals(feedbackText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        // OK on the success dialog finishes the screen.
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndStartsItsIntents() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本:" + Global.VER_NAME, text(about, R.id.about_ver));
        about.findViewById(R.id.browse_mfw_btn).performClick();
        assertEquals(Intent.ACTION_VIEW, next(about).getAction());
        about.findViewById(R.id.to_friend_btn).performClick();
        Intent chooser = next(about);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser as its EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        about.findViewById(R.id.back_bt).performClick();
        assertTrue(about.isFinishing());
    }
}
