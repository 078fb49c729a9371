/*
 * Shows a home screen that lists travel books from the local database in rows of three covers and
 * refreshes it as cover images arrive. onCreate restores login fields, prepares the database,
 * builds the list, then starts two worker threads: one checks for a newer app version, the other
 * fetches the remote book list and queues cover downloads. Download threads report back through a
 * single main-thread Handler, which counts finished covers and rebuilds the adapter once the count
 * reaches zero. The adapter re-reads the database into the shared mList each time it is created.
 * Push-notification intents open dialogs in onNewIntent.
 */
package com.calterio.riben.travellog.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calterio.riben.travellog.R;
import com.calterio.riben.travellog.connect.ConnectMannager;
import com.calterio.riben.travellog.connect.download.DownloadInfo;
import com.calterio.riben.travellog.connect.download.DownloadListener;
import com.calterio.riben.travellog.connect.download.DownloadThread;
import com.calterio.riben.travellog.connect.request.Update;
import com.calterio.riben.travellog.connect.response.CheckUpdate;
import com.calterio.riben.travellog.database.BookInfo;
import com.calterio.riben.travellog.database.DbCreate;
import com.calterio.riben.travellog.database.DbMannager;
import com.calterio.riben.travellog.global.Global;
import com.calterio.riben.travellog.push.ResponsePush;
import com.calterio.riben.travellog.ui.BottomTabView;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class MainPageActivity extends Activity implements OnClickListener
{

	private final static int MSG_COVER_DOWN = 0;// 更新列表
	private final static int MSG_UPDATING = 1;

	
	private final static int MSG_NEED_UPDATE = 2;

	private ListView mSmallListView;

	

	private ArrayList<BookInfo> mList;

	private DbMannager mDbMgr;
	private float mDensity;
	private int mTopItemPosition;
	private int mDownY;

	private ProgressDialog mUpdatingDialog;
	/**
	 * Volatile because getList replaces it on a worker thread while download threads read it in
	 * onComplete.
	 */
	private volatile ArrayList<BookInfo> mDownList = new ArrayList<BookInfo>();
	private int mDowningRecord;
	// ids whose cover download this screen has started; each is fetched once per start
	private final HashSet<String> mCoverIds = new HashSet<String>();
	/**
	 * Nine frame backgrounds; generateCoverImg picks one at random each time a cover is drawn.
	 */
	private final int[] mSmallBgs = {R.drawable.bg_s1, R.drawable.bg_s2, R.drawable.bg_s3, R.drawable.bg_s4,
			R.drawable.bg_s5, R.drawable.bg_s6, R.drawable.bg_s7, R.drawable.bg_s8, R.drawable.bg_s9};
	private boolean mShouldChange = false;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		BottomTabView.sCurrentPageId = BottomTabView.HOME_PAGE_ID;
		setContentView(R.layout.main_page);
		mSmallListView = (ListView) findViewById(R.id.small_list);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		// The stored login fields below are copied into Global only when the isLogin flag is set;
		// otherwise Global keeps its previous values.
		Global.DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		SharedPreferences pre = getSharedPreferences("preTravellog", Context.MODE_PRIVATE);
		if (pre.getBoolean("isLogin", false))
		{
			Global.USER_EMAIL = pre.getString("loginEmail", null);
			Global.USER_ID = pre.getString("loginUid", null);
			Global.USER_NAME = pre.getString("loginUname", null);
			Global.USER_PASSWD = pre.getString("loginPasswd", null);
		}
		sendBroadcast(new Intent("com.calterio.travelnotes.riben.start"));
		// The database must exist before DbMannager is used, and updateSmallListView runs before
		// getList so that mList is already filled when the worker thread compares it with the
		// remote list.
		new DbCreate().createDb();
		mDbMgr = new DbMannager();
		updateSmallListView();
		getList();
		checkUpdate();
		if (getIntent() != null)
		{
			onNewIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Two push actions are handled, chosen by the suffix of push_action; any other intent,
		// including the launch intent passed from onCreate, shows nothing.
		if (intent != null && intent.hasExtra("push_action"))
		{
			String pushAction = intent.getStringExtra("push_action");
			if (pushAction != null && pushAction.endsWith("notification"))
			{
				final ResponsePush res = (ResponsePush) intent.getSerializableExtra("data");
				// A command such as "url:X" gets a dialog whose confirm button opens X in a
				// viewer; the part after "url:" becomes the Uri.
				if (res.getCommand().split(":")[0].equals("url"))
				{
					new AlertDialog.Builder(this).setTitle(R.string.hint).setMessage(res.getMsgContent()).setPositiveButton(
							R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Uri uri = Uri.parse(res.getCommand().split("url:")[1]);
									Intent i = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(i);
								}
							}).setNegativeButton(R.string.cancel, null).create().show();
				}
				else
				{// 没有事件的情况
					new AlertDialog.Builder(this).setTitle(R.string.hint).setMessage(res.getMsgContent()).setPositiveButton(
							R.string.confirm, null).create().show();
				}
			}
			else if (pushAction != null && pushAction.endsWith("checkupdate"))
			{
				final CheckUpdate update = (CheckUpdate) intent.getSerializableExtra("data");
				new AlertDialog.Builder(this).setTitle("有新版上线啦").setMessage(update.getIntro()).setPositiveButton(
						R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Uri uri = Uri.parse(update.getUrl());
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(i);
							}
						}).setNegativeButton(R.string.cancel, null).create().show();
			}
		}
	}
	

	private void checkUpdate()
	{

		new Thread()
		{
			public void run()
			{
				CheckUpdate updateInfo = new ConnectMannager().checkUpdate(new Update());
				// The server version string is parsed as an integer and compared with the built-in
				// code, e.g. "12" against 11 posts the message; an equal or lower version posts
				// nothing.
				if (updateInfo != null && updateInfo.getRet() && Integer.valueOf(updateInfo.getVer()) > Global.VER_CODE)
				{
					Message msg = new Message();
					msg.obj = updateInfo;
					msg.what = MSG_NEED_UPDATE;
					mHandler.sendMessage(msg);
				}
			};
		}.start();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Session pause and resume are reported to MobclickAgent in step with the activity
		// lifecycle.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	 /**
	  * Builds a cover bitmap the size of the chosen frame: the downloaded photo, scaled to the
	  * frame width minus a margin, is drawn first and the frame on top of it. With grid 1, a 200px
	  * frame and density 2, a 96x128 photo becomes 192 wide, 192/96*128 = 256 plus 8 = 264 high,
	  * placed at (2, 0).
	  */
	 private Bitmap generateCoverImg(BookInfo info, int grid, boolean isTopLine) {
	        Bitmap cover = null;
	        if (grid != 0) {
	            cover = BitmapFactory.decodeResource(getResources(), mSmallBgs[(int) (Math.random() * 9)]);
	        }
	        Bitmap canvasBm = Bitmap.createBitmap(cover.getWidth(), cover.getHeight(),
	                Bitmap.Config.ARGB_8888);
	        Canvas c = new Canvas(canvasBm);
	        Bitmap image = BitmapFactory.decodeFile("/sdcard/mfw/travelDiary/riben/" + info.getId()
	                + "/cover.png");
	        if (image != null) {
	            float targetWidth = cover.getWidth() - (grid == 0 ? 8 : 4) * mDensity;
	            float targetHeight = targetWidth / image.getWidth() * image.getHeight();
	            targetHeight += grid == 0 ? 0 : 4 * mDensity;
	            image = Bitmap.createScaledBitmap(image, (int) targetWidth, (int) targetHeight, true);
	            c.drawBitmap(image, (grid == 0 ? 2 * mDensity : mDensity),
	                    (grid == 0 ? 2 * mDensity : 0), null);
	        } else {
	            // cover not downloaded yet, fetch it
	            ArrayList<BookInfo> list = new ArrayList<BookInfo>();
	            list.add(info);
	            // If no cover exists on disk yet, a download for just this book is started, unless
	            // one was started before, and the frame is drawn without a photo.
	            downListCover(list);
	        }
	        c.drawBitmap(cover, 0, 0, null);
	        // Rows at the top of the list get a badge pinned to the frame's top-right corner, at x
	        // = frame width minus badge width.
	        if (isTopLine) {
	            Bitmap redNew;
	            if (grid == 0) {
	                redNew = BitmapFactory.decodeResource(getResources(), R.drawable.red_new);
	            } else {
	                redNew = BitmapFactory.decodeResource(getResources(), R.drawable.rednew_small);
	            }

	            c.drawBitmap(redNew, cover.getWidth() - redNew.getWidth(), 0, null);
	        }

	        return canvasBm;
	    }
	    
	private void getList()
	{

		new Thread()
		{
			public void run()
			{
				// Asks the server for three books; each returned book not found among the local
				// ones and whose id resolves inside the cover directory is queued for a cover
				// download.
				ArrayList<BookInfo> list = new ConnectMannager().getList("http://travelnotes.example/mobile/travelnotes/getlist.php", 3).getList();
				ArrayList<BookInfo> downList = new ArrayList<BookInfo>();
				if (list != null)
				{
					boolean isNew = true;
					for (BookInfo info : list)
					{
						isNew = true;
						// If mList is null or the comparison throws, the exception is swallowed
						// and the book counts as new.
						try
						{
							// only the first three local entries are compared
							for (BookInfo bookInfo : mList.subList(0, Math.min(3, mList.size())))
							{
								if (bookInfo.getId().equals(info.getId()))
								{
									isNew = false;
									break;
								}
							}
						}
						catch (Exception e)
						{

						}
						if (isNew && isInsideCoverDir(info.getId()))
						{
							downList.add(info);
						}
					}
					mDownList = downList;
					if (mDownList.size() > 0)
					{
						// Each queued cover adds one to mDowningRecord, on the main thread and before
						// any of them ends. The handler takes one off per finished or failed download
						// and refreshes the list only when the count reaches zero.
						mHandler.obtainMessage(MSG_UPDATING, mDownList.size(), 0).sendToTarget();
						downListCover(mDownList);
					}
				}
			};
		}.start();
	}

	/**
	 * Both completion and failure post MSG_COVER_DOWN, so a failed download still counts down and
	 * cannot leave the updating dialog open.
	 */
	private DownloadListener mListener = new DownloadListener()
	{
		@Override
		public void onStarted(DownloadInfo downloadInfo)
		{
		}

		@Override
		public void onProgressUpdate(long progress, long total)
		{
		}

		@Override
		public void onException(DownloadInfo downloadInfo, String error)
		{
			mHandler.sendEmptyMessage(MSG_COVER_DOWN);
		}

		@Override
		public void onComplete(DownloadInfo downloadInfo)
		{
			// The finished book is looked up in mDownList by id and written to the database as a
			// one-element list; covers whose id is not in mDownList skip the database write but
			// still post the message.
			ArrayList<BookInfo> list = new ArrayList<BookInfo>();
			for (BookInfo info : mDownList)
			{
				if (info.getId().equals(downloadInfo.getId()))
				{
					list.add(info);
					mDbMgr.updateBookInfo(list);
					break;
				}
			}
			mHandler.sendEmptyMessage(MSG_COVER_DOWN);
		}
	};

	/**
	 * Resolves the id against the cover directory with canonical paths and accepts it only if the
	 * result lies strictly below that directory; an id like "../x" resolves outside and returns
	 * false, as does any IOException.
	 */
	private boolean isInsideCoverDir(String id)
	{
		if (id == null)
		{
			return false;
		}
		try
		{
			String base = new File("/sdcard/mfw/travelDiary/riben").getCanonicalPath();
			String dir = new File(base, id).getCanonicalPath();
			return dir.startsWith(base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Synchronized because it is called from the main thread through generateCoverImg and from the
	 * getList worker, and both use the mCoverIds set. Each accepted book gets its own thread,
	 * given a temporary file path and a final cover.png path under the book's directory.
	 */
	private synchronized boolean downListCover(ArrayList<BookInfo> list)
	{
		for (BookInfo info : list)
		{
			if (!isInsideCoverDir(info.getId()) || !mCoverIds.add(info.getId()))
			{
				continue;
			}
			DownloadInfo downloadInfo = new DownloadInfo(info.getId(), info.getImgUrl(), "/sdcard/mfw/travelDiary/riben/"
					+ info.getId() + "/cover.tmp", "/sdcard/mfw/travelDiary/riben/" + info.getId() + "/cover.png");
			new DownloadThread(downloadInfo, mListener).start();
		}
		return true;
	}

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// A cover started from generateCoverImg also lands here without a matching increment,
			// so the count drops to zero or below and the list is rebuilt, redrawing that cover.
			case MSG_COVER_DOWN:
				mDowningRecord--;
				if (mDowningRecord <= 0)
				{
					if (mUpdatingDialog != null && mUpdatingDialog.isShowing())
					{
						mUpdatingDialog.dismiss();
					}
					updateSmallListView();
				}
				break;
			case MSG_UPDATING:
				// arg1 carries the number of covers queued by getList.
				mDowningRecord += msg.arg1;
				showUpdatingDialog();
				break;
				
				
			case MSG_NEED_UPDATE:
				// Any open updating dialog is closed before the upgrade prompt is shown.
				if (mUpdatingDialog != null && mUpdatingDialog.isShowing())
				{
					mUpdatingDialog.dismiss();
				}
				final CheckUpdate update = (CheckUpdate) msg.obj;

				new AlertDialog.Builder(MainPageActivity.this).setTitle("升级提示").setMessage(update.getIntro()).setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Uri uri = Uri.parse(update.getUrl());
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(i);
							}
						}).setNegativeButton(R.string.cancel, null).create().show();
				break;
			}
		}
	};

	private void updateSmallListView()
	{
		// A new adapter is built on every refresh, which reloads mList from the database in its
		// constructor.
		mSmallListView.setAdapter(new SmallListAdapter());
	}
	
	private class SmallListAdapter extends BaseAdapter implements OnClickListener
	{
		private LayoutInflater inflater;
		private ArrayList<BookInfo> mSmallList;
		private boolean isSearchMode;

		public SmallListAdapter()
		{
			// Writes the activity's shared mList, which getList and setRowImage read.
			mList = mDbMgr.getInfoList(1);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			// Three books per row, rounded up: 7 books give ceil(7/3) = 3 rows.
			return mList == null ? 0 : (int) Math.ceil(mList.size() / 3f);
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Row p shows books 3p, 3p+1 and 3p+2; a slot past the end of mList is blanked and its
		 * divider hidden. With 7 books, row 2 fills only the left slot (index 6). Each filled
		 * image carries its BookInfo as the view tag, which onClick reads back.
		 */
		private void setRowImage(View convertView, int position)
		{
			ImageView leftImg = (ImageView) convertView.findViewById(R.id.image1);
			TextView leftTitle = (TextView) convertView.findViewById(R.id.mdd1);
			TextView leftContent = (TextView) convertView.findViewById(R.id.info1);
			ImageView midImg = (ImageView) convertView.findViewById(R.id.image2);
			TextView midTitle = (TextView) convertView.findViewById(R.id.mdd2);
			TextView midContent = (TextView) convertView.findViewById(R.id.info2);
			ImageView rightImg = (ImageView) convertView.findViewById(R.id.image3);
			TextView rightTitle = (TextView) convertView.findViewById(R.id.mdd3);
			TextView rightContent = (TextView) convertView.findViewById(R.id.info3);
			final View leftLine = convertView.findViewById(R.id.img1);
			final View midLine = convertView.findViewById(R.id.img2);
			final View rightLine = convertView.findViewById(R.id.img3);

			if (position * 3 < mList.size() && mList.get(position * 3) != null)
			{
				// The top row (position 0) gets the badge; every slot here passes grid 1.
				leftImg.setImageBitmap(generateCoverImg(mList.get(position * 3), 1, position == 0));
				leftTitle.setText(mList.get(position * 3).getMddName());
				leftContent.setText("\"" + mList.get(position * 3).getTitle() + "\"");
				leftLine.setVisibility(View.VISIBLE);
				leftImg.setTag(mList.get(position * 3));
				leftImg.setOnClickListener(this);
			}
			else
			{
				leftImg.setImageBitmap(null);
				leftLine.setVisibility(View.GONE);
				leftTitle.setText("");
				leftContent.setText("");
			}
			if (position * 3 + 1 < mList.size() && mList.get(position * 3 + 1) != null)
			{
				midImg.setImageBitmap(generateCoverImg(mList.get(position * 3 + 1), 1, position == 0));
				midImg.setTag(mList.get(position * 3 + 1));
				midImg.setOnClickListener(this);
				midLine.setVisibility(View.VISIBLE);
				midTitle.setText(mList.get(position * 3 + 1).getMddName());
				midContent.setText("\"" + mList.get(position * 3 + 1).getTitle() + "\"");
			}
			else
			{
				midImg.setImageBitmap(null);
				midLine.setVisibility(View.GONE);
				midTitle.setText("");
				midContent.setText("");
			}
			if (position * 3 + 2 < mList.size() && mList.get(position * 3 + 2) != null)
			{
				rightImg.setImageBitmap(generateCoverImg(mList.get(position * 3 + 2), 1, position == 0));
				rightImg.setTag(mList.get(position * 3 + 2));
				rightImg.setOnClickListener(this);
				rightLine.setVisibility(View.VISIBLE);
				rightTitle.setText(mList.get(position * 3 + 2).getMddName());
				rightContent.setText("\"" + mList.get(position * 3 + 2).getTitle() + "\"");
			}
			else
			{
				rightImg.setImageBitmap(null);
				rightLine.setVisibility(View.GONE);
				rightTitle.setText("");
				rightContent.setText("");
			}
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Outside search mode, rows 0 and 1 use the today and yesterday layouts and the rest
			// use the plain row layout. A recycled view is reused only if it has the marker view
			// of the wanted layout, so a header row is never reused as a plain row or the other
			// way round.
			if (!isSearchMode && position == 0)
			{// 今日发布
				if (convertView == null || convertView.findViewById(R.id.today_divider) == null)
				{
					convertView = inflater.inflate(R.layout.small_list_today, parent, false);
				}
				setRowImage(convertView, position);
			}
			else if (!isSearchMode && position == 1)
			{// 昨日发布
				if (convertView == null || convertView.findViewById(R.id.yesterday_divider) == null)
				{
					convertView = inflater.inflate(R.layout.small_list_yesterday, parent, false);
				}
				setRowImage(convertView, position);
			}
			else
			{// 普通列表
				if (convertView == null || convertView.findViewById(R.id.image1) == null
						|| convertView.findViewById(R.id.today_divider) != null
						|| convertView.findViewById(R.id.yesterday_divider) != null)
				{
					convertView = inflater.inflate(R.layout.small_list_item, parent, false);
				}
				setRowImage(convertView, position);
			}

			return convertView;
		}

		/**
		 * Only image slots get this listener, so the tag is always the BookInfo set in
		 * setRowImage; its fields are passed as extras to ContentActivity.
		 */
		public void onClick(View view)
		{
			if (view instanceof ImageView)
			{
				Intent intent = new Intent(getApplicationContext(), ContentActivity.class);
				BookInfo info = (BookInfo) view.getTag();
				intent.putExtra("id", info.getId());
				intent.putExtra("title", info.getTitle());
				intent.putExtra("isDown", info.getIsDown());
				intent.putExtra("author", info.getUserName());
				intent.putExtra("postDate", info.getPostDate());
				intent.putExtra("mdd", info.getMddName());
				startActivity(intent);
			}
		}

	}

	@Override
	public void onClick(View v)
	{
	}

	/**
	 * The dialog is created once and reused; it is dismissed when the cover count reaches zero or
	 * when the upgrade prompt appears.
	 */
	private void showUpdatingDialog()
	{
		if (mUpdatingDialog == null)
		{
			mUpdatingDialog = new ProgressDialog(this);
			mUpdatingDialog.setIndeterminate(true);
			mUpdatingDialog.setMessage(getString(R.string.updating));
		}
		mUpdatingDialog.show();
	}

}
