/*
 * Loads a note, shows it as a list of paragraph and picture rows under a header built from the
 * intent extras, and can fetch the note's zip or send a like. Every background job (loading
 * content, each picture, the zip, the like) runs on its own thread and never touches a view. Each
 * job instead posts one of the MSG_ codes to mHandler, which runs on the main thread and updates
 * dialogs, buttons and the adapter. mContent is set only by that handler, so the picture and zip
 * downloads that read it run only after content has arrived. mDir is shared: downloads write N.png
 * and content.json there, and the reader and adapter read them back.
 */
package com.calterio.riben.travellog.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calterio.riben.travellog.R;
import com.calterio.riben.travellog.connect.ConnectMannager;
import com.calterio.riben.travellog.connect.download.DownloadInfo;
import com.calterio.riben.travellog.connect.download.DownloadListener;
import com.calterio.riben.travellog.connect.download.DownloadThread;
import com.calterio.riben.travellog.connect.request.GetContent;
import com.calterio.riben.travellog.connect.request.Like;
import com.calterio.riben.travellog.connect.response.ContentResult;
import com.calterio.riben.travellog.connect.response.ResponseData;
import com.calterio.riben.travellog.database.DbMannager;
import com.calterio.riben.travellog.ui.DownProgressDialog;
import com.calterio.riben.travellog.zip.ZipFileHandler;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;

/**
 * The note reader. A downloaded note is read from content.json and the numbered pictures in its
 * folder; any other comes from the server, its pictures downloaded into that folder one by one.
 */
public class ContentActivity extends Activity implements View.OnClickListener {

	/**
	 * Message codes sent from worker threads to mHandler; each one matches exactly one case of
	 * handleMessage.
	 */
	private static final int MSG_CONTENT_OK = 0;
	private static final int MSG_CONTENT_ERROR = 1;
	private static final int MSG_PICTURE_DOWN = 2;
	private static final int MSG_DOWN_PROGRESS = 3;
	private static final int MSG_DOWN_OK = 4;
	private static final int MSG_DOWN_ERROR = 5;
	private static final int MSG_LIKE_RESULT = 6;

	/**
	 * Note id from the intent. It names the folder and goes into every request, download and
	 * database update.
	 */
	private String mId;
	/**
	 * Per-note folder that ends in "/", so file names are appended directly, as in mDir +
	 * "content.json".
	 */
	private String mDir;
	/**
	 * True when the note is read from its folder. It starts from the "isDown" extra and turns true
	 * once the zip has been unpacked.
	 */
	private boolean mIsDown;
	/**
	 * Null until MSG_CONTENT_OK arrives. Until then the adapter reports no rows and the download
	 * button does nothing.
	 */
	private ContentResult mContent;
	private Button mBackBtn, mDownBtn, mReplyBtn, mLikeBtn;
	private ListView mListView;
	private ContentAdapter mAdapter;
	/**
	 * Created only when reading online, which is why dismissGetingDialog checks for null.
	 */
	private ProgressDialog mGetingDialog;
	private DownProgressDialog mDownDialog;

	/**
	 * A Handler built in a field initializer binds to the looper of the thread that constructs the
	 * activity, which is the main thread, so handleMessage may change views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONTENT_OK:
				dismissGetingDialog();
				mContent = (ContentResult) msg.obj;
				mAdapter.notifyDataSetChanged();
				// A downloaded note already has its pictures in the folder, so only notes read
				// online fetch them here.
				if (!mIsDown) {
					downPictures();
				}
				break;
			case MSG_CONTENT_ERROR:
				dismissGetingDialog();
				showMessage(getString(R.string.geting_content_exception));
				break;
			case MSG_PICTURE_DOWN:
				// Sent once per finished picture. Redrawing makes each picture row decode its file
				// again, so the newly written N.png now shows.
				mAdapter.notifyDataSetChanged();
				break;
			case MSG_DOWN_PROGRESS:
				// arg1 is a percent from 0 to 100, which matches the scale set by
				// setDownItemCount(100).
				mDownDialog.setProgress(msg.arg1);
				break;
			case MSG_DOWN_OK:
				mDownDialog.dismiss();
				// Disabling the button stops the same note from being downloaded twice in this
				// screen.
				mIsDown = true;
				mDownBtn.setEnabled(false);
				break;
			case MSG_DOWN_ERROR:
				mDownDialog.dismiss();
				showMessage(getString(R.string.no_network));
				break;
			case MSG_LIKE_RESULT:
				ResponseData res = (ResponseData) msg.obj;
				// A null answer means the request itself failed. Otherwise the server's own
				// message is shown, whether the like succeeded or not.
				showMessage(res == null ? getString(R.string.no_network) : res.getError());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.content_page);

		Intent intent = getIntent();
		mId = intent.getStringExtra("id");
		mIsDown = intent.getBooleanExtra("isDown", false);
		// For example, id "42" gives "/sdcard/mfw/travelDiary/riben/42/".
		mDir = "/sdcard/mfw/travelDiary/riben/" + mId + "/";

		mBackBtn = (Button) findViewById(R.id.back_bt);
		mBackBtn.setOnClickListener(this);
		mDownBtn = (Button) findViewById(R.id.down_bt);
		mDownBtn.setOnClickListener(this);
		// A note that is already downloaded cannot be downloaded again.
		mDownBtn.setEnabled(!mIsDown);
		mReplyBtn = (Button) findViewById(R.id.reply_bt);
		mReplyBtn.setOnClickListener(this);
		mLikeBtn = (Button) findViewById(R.id.finish_dianping_btn);
		mLikeBtn.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.content_listview);
		// Passing the ListView as parent with attachToRoot false gives the header proper layout
		// params without adding it twice.
		View head = getLayoutInflater().inflate(R.layout.content_head, mListView, false);
		((TextView) head.findViewById(R.id.content_title_txt)).setText(intent.getStringExtra("title"));
		((TextView) head.findViewById(R.id.content_info_txt)).setText(intent.getStringExtra("author") + " "
				+ intent.getStringExtra("postDate") + " " + intent.getStringExtra("mdd"));
		// A header that is not selectable cannot be tapped, and the adapter's positions count only
		// the note's items.
		mListView.addHeaderView(head, null, false);
		mAdapter = new ContentAdapter();
		mListView.setAdapter(mAdapter);

		getContent();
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

	/**
	 * Shows a blocking dialog only when reading online. The worker thread then reads either the
	 * saved file or the server, and it reports success only when the result exists and its ret is
	 * true.
	 */
	private void getContent() {
		if (!mIsDown) {
			mGetingDialog = new ProgressDialog(this);
			mGetingDialog.setIndeterminate(true);
			mGetingDialog.setMessage(getString(R.string.geting_content));
			mGetingDialog.show();
		}
		new Thread() {
			@Override
			public void run() {
				ContentResult content = null;
				if (mIsDown) {
					try {
						FileInputStream fis = new FileInputStream(mDir + "content.json");
						// The buffer is sized to the file's length. The loop is needed because one
						// read may return fewer bytes than asked for.
						byte[] buf = new byte[(int) new File(mDir + "content.json").length()];
						int read = 0;
						while (read < buf.length) {
							read += fis.read(buf, read, buf.length - read);
						}
						fis.close();
						// The saved file holds the server's answer, so it is parsed the same way
						// as a live one.
						content = new ContentResult(new String(buf, "UTF-8"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					content = new ConnectMannager().getContent(new GetContent(mId));
				}
				if (content != null && content.getRet()) {
					mHandler.obtainMessage(MSG_CONTENT_OK, content).sendToTarget();
				} else {
					mHandler.sendEmptyMessage(MSG_CONTENT_ERROR);
				}
			}
		}.start();
	}

	/** Fetches each picture of a note read online into its folder as N.png. */
	private void downPictures() {
		// Only completion matters here. Each finished picture posts one redraw, and the other
		// callbacks stay empty.
		DownloadListener listener = new SimpleListener() {
			@Override
			public void onComplete(DownloadInfo info) {
				mHandler.sendEmptyMessage(MSG_PICTURE_DOWN);
			}
		};
		// Runs only from MSG_CONTENT_OK, so mContent is set. Text items have no address and are
		// skipped.
		for (ContentResult.Item item : mContent.getItems()) {
			if (item.getImgUrl() != null) {
				// The picture numbered 3, for example, is given mDir + "3.tmp" and mDir + "3.png".
				// The adapter decodes only the .png name.
				new DownloadThread(new DownloadInfo(mId, item.getImgUrl(), mDir + item.getPicture() + ".tmp",
						mDir + item.getPicture() + ".png"), listener).start();
			}
		}
	}

	/** Downloads the note's zip and unpacks it into its folder for offline reading. */
	private void downNote() {
		// The progress dialog is shown before the thread starts, so the first progress message
		// always finds it.
		mDownDialog = new DownProgressDialog(this);
		mDownDialog.setDownItemCount(100);
		mDownDialog.show();
		final String zip = mDir + "note.zip";
		new DownloadThread(new DownloadInfo(mId, mContent.getZipUrl(), zip + ".tmp", zip), new SimpleListener() {
			@Override
			public void onProgressUpdate(long currentSize, long totalSize) {
				// For example, 512 of 2048 bytes gives 512 * 100 / 2048 = 25.
				mHandler.obtainMessage(MSG_DOWN_PROGRESS, (int) (currentSize * 100 / totalSize), 0).sendToTarget();
			}

			@Override
			public void onException(DownloadInfo info, String message) {
				mHandler.sendEmptyMessage(MSG_DOWN_ERROR);
			}

			@Override
			public void onComplete(DownloadInfo info) {
				try {
					FileInputStream fis = new FileInputStream(zip);
					// Unpacking into the note's folder provides the content.json and numbered
					// pictures that offline reading expects. Only after that is the zip removed
					// and the database told.
					new ZipFileHandler().unzipFile(fis, mDir);
					fis.close();
					new File(zip).delete();
					new DbMannager().updateBookDownState(mId, true);
					mHandler.sendEmptyMessage(MSG_DOWN_OK);
				} catch (Exception e) {
					e.printStackTrace();
					// A failure while unpacking is shown the same way as a network failure.
					mHandler.sendEmptyMessage(MSG_DOWN_ERROR);
				}
			}
		}).start();
	}

	private void like() {
		new Thread() {
			@Override
			public void run() {
				// The answer may be null when the request fails. The handler reports that case as
				// no network.
				ResponseData res = new ConnectMannager().like(new Like(mId));
				mHandler.obtainMessage(MSG_LIKE_RESULT, res).sendToTarget();
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		if (v == mBackBtn) {
			finish();
		} else if (v == mDownBtn) {
			// The zip address comes from the loaded content, so a tap before the content arrives
			// is ignored.
			if (mContent != null) {
				downNote();
			}
		} else if (v == mReplyBtn) {
			Intent intent = new Intent(this, ReplyActivity.class);
			intent.putExtra("id", mId);
			startActivity(intent);
		} else if (v == mLikeBtn) {
			// Reads the flag that LoginActivity writes on login and clears on logout. Without it,
			// a dialog offers to open the login screen instead.
			if (getSharedPreferences("preTravellog", Context.MODE_PRIVATE).getBoolean("isLogin", false)) {
				like();
			} else {
				new AlertDialog.Builder(this).setTitle(R.string.hint)
						.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(getApplicationContext(), LoginActivity.class));
							}
						}).setNegativeButton(getString(R.string.cancel), null).setMessage(R.string.no_login)
						.create().show();
			}
		}
	}

	private void showMessage(String message) {
		new AlertDialog.Builder(this).setTitle(R.string.hint).setPositiveButton(getString(R.string.confirm), null)
				.setMessage(message).create().show();
	}

	private void dismissGetingDialog() {
		if (mGetingDialog != null && mGetingDialog.isShowing()) {
			mGetingDialog.dismiss();
		}
	}

	/**
	 * Empty callbacks, so each anonymous listener overrides only the events it cares about.
	 */
	private static class SimpleListener implements DownloadListener {
		public void onStarted(DownloadInfo info) {
		}

		public void onProgressUpdate(long currentSize, long totalSize) {
		}

		public void onException(DownloadInfo info, String message) {
		}

		public void onComplete(DownloadInfo info) {
		}
	}

	/**
	 * Shows one row per item of mContent. Text items use the paragraph layout and picture items
	 * use the image layout.
	 */
	private class ContentAdapter extends BaseAdapter {

		public int getCount() {
			// Zero rows while content is still loading, so the list can be set up before mContent
			// exists.
			return mContent == null ? 0 : mContent.getItems().size();
		}

		public Object getItem(int position) {
			return mContent.getItems().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two types let the ListView hand getView a recycled row of the same layout only. Type
			// 0 is text and type 1 is a picture, as getItemViewType decides.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return mContent.getItems().get(position).getImgUrl() == null ? 0 : 1;
		}

		/**
		 * Because of the view types, a non-null convertView already has the layout this item
		 * needs, so only its text or bitmap is refreshed.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ContentResult.Item item = mContent.getItems().get(position);
			LayoutInflater inflater = getLayoutInflater();
			if (item.getImgUrl() == null) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.reader_list_content, parent, false);
				}
				((TextView) convertView.findViewById(R.id.content_txt)).setText(item.getText());
			} else {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.reader_list_image, parent, false);
				}
				// Null until the picture has arrived; MSG_PICTURE_DOWN redraws the list then.
				((ImageView) convertView.findViewById(R.id.image)).setImageBitmap(BitmapFactory.decodeFile(mDir
						+ item.getPicture() + ".png"));
			}
			return convertView;
		}
	}
}
