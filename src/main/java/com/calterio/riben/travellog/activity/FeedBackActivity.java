/*
 * Lets the user type feedback and an optional email and send them to the server off the main
 * thread. A click on submit checks that the trimmed feedback is not empty, then posts messages to
 * mHandler; a worker thread calls ConnectMannager.feedback and reports success or failure back
 * through the same handler, which swaps the progress dialog for a result dialog. Dialogs are built
 * once in onCreateDialog and given their text in onPrepareDialog each time they are shown.
 */
package com.calterio.riben.travellog.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calterio.riben.travellog.R;
import com.calterio.riben.travellog.connect.ConnectMannager;
import com.calterio.riben.travellog.connect.request.Feedback;
import com.calterio.riben.travellog.connect.response.ResponseData;
import com.mobclick.android.MobclickAgent;

public class FeedBackActivity extends Activity implements OnClickListener {
	private static final int MSG_SENDING_FEED_BACK = 0;
	private static final int MSG_FEED_BACK_FAILED = 1;
	private static final int MSG_FEED_BACK_SUCCESS = 2;
	private static final int MSG_FEED_BACK_NEED_CONTENT = 3;

	private static final int DIALOG_SENDING_FEED_BACK = 0;
	private static final int DIALOG_FEED_BACK_SUCCESS = 1;
	private static final int DIALOG_FEED_BACK_FAILED = 2;
	private static final int DIALOG_FEED_BACK_NEED_CONTENT = 3;

	private Button mBackBt;
	private Button mSubmitBt;

	private EditText mFeedBackText;
	private EditText mEmailText;

	/**
	 * Created while the activity is constructed on the main thread, so every message, including
	 * those sent from the worker thread, is handled there, where dialogs and text fields may be
	 * touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SENDING_FEED_BACK:
				showDialog(DIALOG_SENDING_FEED_BACK);
				break;

			case MSG_FEED_BACK_FAILED:
				safeDismissDialog(DIALOG_SENDING_FEED_BACK);
				showDialog(DIALOG_FEED_BACK_FAILED);
				break;

			case MSG_FEED_BACK_SUCCESS:
				safeDismissDialog(DIALOG_SENDING_FEED_BACK);
				// Both fields are cleared only on success, so a failed send keeps the user's text
				// for another try.
				mFeedBackText.setText("");
				mEmailText.setText("");
				showDialog(DIALOG_FEED_BACK_SUCCESS);
				break;

			case MSG_FEED_BACK_NEED_CONTENT:
				showDialog(DIALOG_FEED_BACK_NEED_CONTENT);
				break;

			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
		// Pan mode shifts the window to keep the focused field visible above the soft keyboard
		// instead of resizing the layout.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.feedback_page);

		mBackBt = (Button) findViewById(R.id.back_bt);
		mBackBt.setOnClickListener(this);

		mSubmitBt = (Button) findViewById(R.id.ok_bt);
		mSubmitBt.setOnClickListener(this);

		mFeedBackText = (EditText) findViewById(R.id.feedback_text);
		mEmailText = (EditText) findViewById(R.id.feedback_email);

	}

	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		if (v == mBackBt) {
			this.finish();
		} else if (v == mSubmitBt) {
			// The locals are final so the anonymous thread can capture them; the email may be
			// empty, and only the feedback text is required.
			final String strFeedback = mFeedBackText.getText().toString()
					.trim();
			final String strEmail = mEmailText.getText().toString().trim();

			if (strFeedback != null && strFeedback.length() > 0) {
				// The progress dialog is not cancelable, so the user cannot submit again until a
				// result message dismisses it.
				mHandler.sendEmptyMessage(MSG_SENDING_FEED_BACK);
				new Thread() {
					public void run() {
						try {
							ConnectMannager manager = new ConnectMannager();
							ResponseData res = manager.feedback(new Feedback(
									strFeedback, strEmail));
							// A null response, a false return flag and any thrown exception all
							// count as failure.
							if (res != null && res.getRet()) {
								mHandler.sendEmptyMessage(MSG_FEED_BACK_SUCCESS);
							} else {
								mHandler.sendEmptyMessage(MSG_FEED_BACK_FAILED);
							}
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(MSG_FEED_BACK_FAILED);
						}
					}
				}.start();
			} else {
				mHandler.sendEmptyMessage(MSG_FEED_BACK_NEED_CONTENT);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog rtn = null;
		switch (id) {
		case DIALOG_SENDING_FEED_BACK:
			ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(true);
			pDialog.setTitle(R.string.hint);
			pDialog.setMessage(getString(R.string.sending_feedback));
			rtn = pDialog;
			break;

		case DIALOG_FEED_BACK_NEED_CONTENT:
		case DIALOG_FEED_BACK_SUCCESS:
		case DIALOG_FEED_BACK_FAILED:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.hint);
			DialogInterface.OnClickListener listen = null;
			// Only the success dialog closes the page on confirm; the other two get a null
			// listener, so their button just dismisses the dialog.
			if (id == DIALOG_FEED_BACK_SUCCESS) {
				listen = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						FeedBackActivity.this.finish();
					}
				};
			}
			builder.setPositiveButton(getString(R.string.confirm), listen);

			LayoutInflater factory = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// All three alerts share this layout; onPrepareDialog fills its text view per dialog
			// id, because onCreateDialog runs only the first time an id is shown.
			View view = factory.inflate(R.layout.download_dialog_view, null);
			builder.setView(view);

			rtn = builder.create();
			break;

		default:
			break;
		}

		return rtn;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		AlertDialog adlg = null;

		TextView text;
		switch (id) {
		case DIALOG_FEED_BACK_NEED_CONTENT:
			adlg = (AlertDialog) dialog;
			text = (TextView) adlg.findViewById(R.id.download_dialog_text);
			text.setText(getString(R.string.feedback_need_content));
			break;

		case DIALOG_FEED_BACK_SUCCESS:
			adlg = (AlertDialog) dialog;
			text = (TextView) adlg.findViewById(R.id.download_dialog_text);
			text.setText(getString(R.string.feedback_success));
			break;

		case DIALOG_FEED_BACK_FAILED:
			adlg = (AlertDialog) dialog;
			text = (TextView) adlg.findViewById(R.id.download_dialog_text);
			text.setText(getString(R.string.feedback_failed));

			break;

		default:
			break;
		}
	}

	private void safeDismissDialog(int id) {
		try {
			dismissDialog(id);
			// dismissDialog throws when the id was never shown, so failures are swallowed;
			// removeDialog drops the cached instance so the next showDialog builds it again.
			removeDialog(id);
		} catch (Exception e) {
		}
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
}
