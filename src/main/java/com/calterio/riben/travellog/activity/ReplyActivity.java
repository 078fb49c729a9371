/*
 * Lets the user write a reply to the note whose id arrives as the "id" intent extra. Tapping reply
 * first checks for non-empty text and then for the "isLogin" flag in the "preTravellog"
 * preferences. Only then does a worker thread send a Reply through ConnectMannager. The worker
 * posts message codes to mHandler, which shows progress, success or error dialogs on the UI
 * thread. Confirming success closes the screen.
 */
package com.calterio.riben.travellog.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.calterio.riben.travellog.R;
import com.calterio.riben.travellog.connect.ConnectMannager;
import com.calterio.riben.travellog.connect.request.Reply;
import com.calterio.riben.travellog.connect.response.ResponseData;
import com.mobclick.android.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class ReplyActivity extends Activity implements View.OnClickListener {

	/**
	 * Set by onNewIntent, both on creation and when a new intent reaches this activity. It stays
	 * null if no "id" extra arrives.
	 */
	private String mNoteId;
	private Button mBackBtn, mReplyBtn;
	private EditText mEditText;
	private ProgressDialog mReplyingDialog;
	private ResponseData mResult;
	/**
	 * Sent by the worker thread: MSG_REPLYING first, then one result code.
	 */
	private static final int MSG_REPLY_OK = 0;
	private static final int MSG_REPLY_ERROR = 1;
	private static final int MSG_REPLYING = 2;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REPLY_OK:
				showReplyOk();
				break;
			case MSG_REPLY_ERROR:
				showReplyError();
				break;
			case MSG_REPLYING:
				showReplyingDialog();
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Calls onNewIntent directly so the id is read in one place for both entry paths.
		if (getIntent() != null && getIntent().hasExtra("id")) {
			onNewIntent(getIntent());
		}

		setContentView(R.layout.reply_page);
		mBackBtn = (Button) findViewById(R.id.back_bt);
		mBackBtn.setOnClickListener(this);
		mReplyBtn = (Button) findViewById(R.id.reply_bt);
		mReplyBtn.setOnClickListener(this);

		mEditText = (EditText) findViewById(R.id.edit_reply);

		showInputMethod();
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
	protected void onNewIntent(Intent intent) {
		mNoteId = intent.getStringExtra("id");
	}

	private void showInputMethod() {
		// The keyboard toggle runs once on the timer thread, 200 ms after onCreate. If the
		// keyboard is hidden, toggleSoftInput shows it.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				// Cancelling ends the timer's thread after its single run.
				timer.cancel();
			}
		}, 200);
	}

	@Override
	public void onClick(View v) {
		if (v == mBackBtn) {
			finish();
		} else if (v == mReplyBtn) {
			if (mEditText.getText().toString().length() <= 0) {
				new AlertDialog.Builder(this).setTitle(R.string.hint)
						.setPositiveButton(getString(R.string.confirm), null)
						.setMessage(R.string.no_reply).create().show();
			} else {
				// A missing flag reads as false, so a user who never logged in or registered gets
				// the login prompt.
				boolean isLogin = getSharedPreferences("preTravellog",
						Context.MODE_PRIVATE).getBoolean("isLogin", false);
				if (!isLogin) {
					new AlertDialog.Builder(this)
							.setTitle(R.string.hint)
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Opens the login screen only. The reply is not sent
											// afterwards; the user must tap reply again.
											startActivity(new Intent(
													getApplicationContext(),
													LoginActivity.class));
										}
									})
							.setNegativeButton(getString(R.string.cancel), null)
							.setMessage(R.string.no_login).create().show();
				} else {
					reply();
				}
			}
		}
	}

	private void reply() {
		new Thread() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_REPLYING);
				// Sends the typed text together with the note id taken from the intent.
				mResult = new ConnectMannager().reply(new Reply(mEditText
						.getText().toString(), mNoteId));
				// A null result counts as a failure, like a false getRet().
				if (mResult != null && mResult.getRet()) {
					mHandler.sendEmptyMessage(MSG_REPLY_OK);
				} else {
					mHandler.sendEmptyMessage(MSG_REPLY_ERROR);
				}
			}
		}.start();
	}

	private void showReplyOk() {
		if (mReplyingDialog != null && mReplyingDialog.isShowing()) {
			mReplyingDialog.dismiss();
		}
		new AlertDialog.Builder(this).setTitle(R.string.hint)
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The activity closes only when the success dialog is confirmed.
								finish();
							}
						}).setMessage(R.string.reply_ok).create().show();

	}

	private void showReplyError() {
		if (mReplyingDialog != null && mReplyingDialog.isShowing()) {
			mReplyingDialog.dismiss();
		}
		// The server's error text is shown when a response exists; otherwise a generic
		// reply_exception message is shown.
		if (mResult != null) {
			new AlertDialog.Builder(this).setTitle(R.string.hint)
					.setPositiveButton(getString(R.string.confirm), null)
					.setMessage(mResult.getError()).create().show();
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.hint)
					.setPositiveButton(getString(R.string.confirm), null)
					.setMessage(R.string.reply_exception).create().show();
		}
	}

	private void showReplyingDialog() {
		// Created lazily once and reused for later attempts after an error.
		if (mReplyingDialog == null) {
			mReplyingDialog = new ProgressDialog(this);
			mReplyingDialog.setIndeterminate(true);
			mReplyingDialog.setMessage(getString(R.string.replying));
		}

		mReplyingDialog.show();
	}
}
