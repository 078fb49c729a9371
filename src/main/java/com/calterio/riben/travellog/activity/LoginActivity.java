/*
 * Signs a user in or out and shows whichever of the two states is current. Login reads the fields
 * on the main thread, then a worker thread posts MSG_LOGING, calls the server, and posts
 * MSG_LOG_OK or MSG_LOG_ERROR to mHandler on the main thread. mResponse is written by that thread
 * and read by the handler afterwards. The signed-in state lives both in the "preTravellog"
 * preferences and in Global's static fields. Login fills both, logout clears both, and
 * showUserState reads only the preferences.
 */
package com.calterio.riben.travellog.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calterio.riben.travellog.R;
import com.calterio.riben.travellog.connect.ConnectMannager;
import com.calterio.riben.travellog.connect.request.Login;
import com.calterio.riben.travellog.connect.response.LoginResult;
import com.calterio.riben.travellog.global.Global;
import com.mobclick.android.MobclickAgent;

public class LoginActivity extends Activity implements View.OnClickListener {

    private static final int MSG_LOG_OK = 0;
    private static final int MSG_LOG_ERROR = 1;
    /**
     * Posted by the worker thread so that the progress dialog is shown from the main thread.
     */
    private static final int MSG_LOGING = 2;

    private View mUserLayout, mLoginLayout;
    private TextView mUserNameText;
    private Button mLogoutBtn, mLoginBtn, mRegBtn;
    private EditText mUserName, mPassWord;
    private ProgressDialog mLogingDialog;
    /**
     * Written by the login thread and read by the handler after the result message. It is null
     * when the request failed.
     */
    private LoginResult mResponse;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGING:
                    showLogingDialog();
                    break;
                case MSG_LOG_OK:
                    dismissLogingDialog();
                    // The login is saved before showUserState runs, because that method reads the
                    // preferences just written.
                    saveLoginState();
                    showUserState();
                    showMessage(getString(R.string.log_ok));
                    break;
                case MSG_LOG_ERROR:
                    dismissLogingDialog();
                    // An answer with ret false still carries the server's message. Only a failed
                    // request falls back to the generic text.
                    showMessage(mResponse != null ? mResponse.getError() : getString(R.string.log_exception));
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_page);
        mUserLayout = findViewById(R.id.user_layout);
        mLoginLayout = findViewById(R.id.login_layout);
        mUserNameText = (TextView) findViewById(R.id.user_name);
        mLogoutBtn = (Button) findViewById(R.id.logout_btn);
        mLogoutBtn.setOnClickListener(this);
        mLoginBtn = (Button) findViewById(R.id.login_bt);
        mLoginBtn.setOnClickListener(this);
        mRegBtn = (Button) findViewById(R.id.reg_bt);
        mRegBtn.setOnClickListener(this);
        mUserName = (EditText) findViewById(R.id.account_txt);
        mPassWord = (EditText) findViewById(R.id.pass_txt);
        showUserState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mLoginBtn) {
            // Empty fields are rejected before any request is sent.
            if (mUserName.getText().toString().length() <= 0) {
                showMessage(getString(R.string.no_username));
            } else if (mPassWord.getText().toString().length() <= 0) {
                showMessage(getString(R.string.no_passwd));
            } else {
                login();
            }
        } else if (v == mRegBtn) {
            startActivity(new Intent(this, RegActivity.class));
        } else if (v == mLogoutBtn) {
            // clear() removes every key in this preferences file, not only the login keys.
            getSharedPreferences("preTravellog", Context.MODE_PRIVATE).edit().clear().commit();
            Global.USER_EMAIL = null;
            Global.USER_ID = null;
            Global.USER_NAME = null;
            Global.USER_PASSWD = null;
            showUserState();
        }
    }

    private void login() {
        // The field values are read here on the main thread and captured as finals for the worker
        // thread.
        final String email = mUserName.getText().toString();
        final String passwd = mPassWord.getText().toString();
        new Thread() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_LOGING);
                mResponse = new ConnectMannager().login(new Login(email, passwd));
                if (mResponse != null && mResponse.getRet()) {
                    mHandler.sendEmptyMessage(MSG_LOG_OK);
                } else {
                    mHandler.sendEmptyMessage(MSG_LOG_ERROR);
                }
            }
        }.start();
    }

    /** The signed-in user's name and the logout button, or the login form. */
    private void showUserState() {
        // A missing flag counts as logged out.
        SharedPreferences pre = getSharedPreferences("preTravellog", Context.MODE_PRIVATE);
        boolean isLogin = pre.getBoolean("isLogin", false);
        mUserLayout.setVisibility(isLogin ? View.VISIBLE : View.GONE);
        mLoginLayout.setVisibility(isLogin ? View.GONE : View.VISIBLE);
        // The name is set even when its layout is hidden. With no saved name it is "".
        mUserNameText.setText(pre.getString("loginUname", ""));
    }

    /**
     * Called only after a successful answer, so mResponse is non-null. The preferences and Global
     * receive the same four values.
     */
    private void saveLoginState() {
        SharedPreferences pre = getSharedPreferences("preTravellog",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean("isLogin", true);
        editor.putString("loginUid", mResponse.getUid());
        editor.putString("loginUname", mResponse.getName());
        editor.putString("loginPasswd", mPassWord.getText().toString());
        editor.putString("loginEmail", mUserName.getText().toString());
        // commit() writes synchronously before returning.
        editor.commit();
        Global.USER_EMAIL = mUserName.getText().toString();
        Global.USER_ID = mResponse.getUid();
        Global.USER_NAME = mResponse.getName();
        Global.USER_PASSWD = mPassWord.getText().toString();
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.hint)
                .setPositiveButton(getString(R.string.confirm), null)
                .setMessage(message).create().show();
    }

    private void showLogingDialog() {
        // The dialog is created once and reused for later login attempts.
        if (mLogingDialog == null) {
            mLogingDialog = new ProgressDialog(this);
            mLogingDialog.setIndeterminate(true);
            mLogingDialog.setMessage(getString(R.string.loging));
        }
        mLogingDialog.show();
    }

    private void dismissLogingDialog() {
        // Only dismissed if it is showing.
        if (mLogingDialog != null && mLogingDialog.isShowing()) {
            mLogingDialog.dismiss();
        }
    }
}
