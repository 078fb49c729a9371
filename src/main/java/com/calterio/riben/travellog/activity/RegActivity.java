/*
 * Runs a registration form with email, password and display name fields. The form is checked field
 * by field, then a worker thread sends the request through ConnectMannager. The worker posts
 * message codes to mHandler, which handles them on the UI thread. Result and errors pass through
 * the shared mResponse field. On success, the login is saved to the "preTravellog" preferences and
 * to Global, and the confirmation dialog leads to SettingActivity.
 */
package com.calterio.riben.travellog.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calterio.riben.travellog.R;
import com.calterio.riben.travellog.connect.ConnectMannager;
import com.calterio.riben.travellog.connect.request.Reg;
import com.calterio.riben.travellog.connect.response.LoginResult;
import com.calterio.riben.travellog.global.Global;
import com.mobclick.android.MobclickAgent;

public class RegActivity extends Activity implements View.OnClickListener {

    /**
     * Sent by the worker thread and dispatched by mHandler. MSG_REGING is sent first, then exactly
     * one of the other two.
     */
    private static final int MSG_REG_OK = 0;
    private static final int MSG_REG_ERROR = 1;
    private static final int MSG_REGING = 2;

    private Button mBackBtn, mOkBtn;
    private CheckBox mAgreeCheck;
    private EditText mUserName, mPassWord, mName;
    private ProgressDialog mRegingDialog;
    private TextView mXieyi;
    /**
     * Written by the worker before it sends OK or ERROR, and read by the handler afterwards.
     */
    private LoginResult mResponse;

    /**
     * Created with the activity on the main thread, so handleMessage runs where dialogs may be
     * shown.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REG_OK:
                    // The login state is stored before the dialog appears, so it holds even if the
                    // dialog is never confirmed.
                    saveLoginState();
                    showRegOk();
                    break;
                case MSG_REG_ERROR:
                    showRegError();
                    break;
                case MSG_REGING:
                    showRegingDialog();
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.register_page);
        mBackBtn = (Button) findViewById(R.id.back_bt);
        mBackBtn.setOnClickListener(this);

        mAgreeCheck = (CheckBox) findViewById(R.id.agree_checkbox);
        mOkBtn = (Button) findViewById(R.id.ok_bt);
        mOkBtn.setOnClickListener(this);

        mUserName = (EditText) findViewById(R.id.account_txt);
        mPassWord = (EditText) findViewById(R.id.pass_txt);
        mName = (EditText) findViewById(R.id.name_txt);

        mXieyi = (TextView) findViewById(R.id.xieyi);
        // Wraps the label in HTML underline tags so it reads as a link.
        mXieyi.setText(Html.fromHtml("<u>" + getString(R.string.mfw_xieyi1)
                + "</u>"));
        mXieyi.setOnClickListener(this);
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
        if (v == mBackBtn) {
            finish();
        } else if (v == mOkBtn) {
            // One builder serves every check. Only the first failing check shows its message: with
            // both email and password empty, only no_username appears.
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
                    R.string.hint).setPositiveButton(
                    getString(R.string.confirm), null);
            // Only an empty field fails these checks; a field of spaces passes.
            if (mUserName.getText().toString().length() <= 0) {
                builder.setMessage(R.string.no_username).create().show();
            } else if (mPassWord.getText().toString().length() <= 0) {
                builder.setMessage(R.string.no_passwd).create().show();
            } else if (mName.getText().toString().length() <= 0) {
                builder.setMessage(R.string.no_name).create().show();
            } else if (mAgreeCheck.isChecked() == false) {
                builder.setMessage(R.string.no_agree).create().show();
            } else {
                register();
            }
        } else if (v == mXieyi) {
            // Opens the agreement page in whatever app handles ACTION_VIEW for the URI.
            Uri uri = Uri.parse("http://www.travelsite.example/s/agreement.html");
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    }

    private void register() {
        // The network call runs off the main thread; results come back only through mHandler.
        new Thread() {
            @Override
            public void run() {
                // Asks for the progress dialog before the request, so it shows while the worker
                // waits.
                mHandler.sendEmptyMessage(MSG_REGING);
                mResponse = new ConnectMannager().regist(new Reg(mUserName
                        .getText().toString(), mPassWord.getText().toString(),
                        mName.getText().toString()));

                // A null response means no reply was parsed and counts as a failure, the same as a
                // false getRet().
                if (mResponse != null && mResponse.getRet()) {
                    mHandler.sendEmptyMessage(MSG_REG_OK);
                } else {
                    mHandler.sendEmptyMessage(MSG_REG_ERROR);
                }
            }
        }.start();
    }

    private void showRegOk() {
        // Checking isShowing avoids dismissing a dialog that was never shown.
        if (mRegingDialog != null && mRegingDialog.isShowing()) {
            mRegingDialog.dismiss();
        }
        new AlertDialog.Builder(this).setTitle(R.string.hint)
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Finishing removes the registration screen, so Back from settings
                                // does not return to it.
                                startActivity(new Intent(RegActivity.this,
                                        SettingActivity.class));
                                finish();
                            }
                        }).setMessage(R.string.reg_ok).create().show();

    }

    private void saveLoginState() {
        // ReplyActivity reads the "isLogin" key from this same preferences file.
        SharedPreferences pre = getSharedPreferences("preTravellog",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean("isLogin", true);
        editor.putString("loginUid", mResponse.getUid());
        // The preferences get the typed name here, while Global.USER_NAME below takes the name
        // from the server response.
        editor.putString("loginUname", mName.getText().toString());
        editor.putString("loginPasswd", mPassWord.getText().toString());
        editor.putString("loginEmail", mUserName.getText().toString());
        // commit writes synchronously on the UI thread before the dialog is built.
        editor.commit();
        Global.USER_EMAIL = mUserName.getText().toString();
        Global.USER_ID = mResponse.getUid();
        Global.USER_NAME = mResponse.getName();
        Global.USER_PASSWD = mPassWord.getText().toString();
    }

    private void showRegError() {
        if (mRegingDialog != null && mRegingDialog.isShowing()) {
            mRegingDialog.dismiss();
        }
        // A parsed response supplies the server's error text; without one, a generic reg_exception
        // message is shown.
        if (mResponse != null) {
            new AlertDialog.Builder(this).setTitle(R.string.hint)
                    .setPositiveButton(getString(R.string.confirm), null)
                    .setMessage(mResponse.getError()).create().show();
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.hint)
                    .setPositiveButton(getString(R.string.confirm), null)
                    .setMessage(R.string.reg_exception).create().show();
        }
    }

    private void showRegingDialog() {
        // Created once and reused if the user registers again after an error.
        if (mRegingDialog == null) {
            mRegingDialog = new ProgressDialog(this);
            mRegingDialog.setIndeterminate(true);
            mRegingDialog.setMessage(getString(R.string.reging));
        }

        mRegingDialog.show();
    }

}
