/*
 * Shows the notes returned by the database query getInfoList(2) as a list of rows, each with a
 * thumbnail built from the note's cover and a random frame. The list and adapter are rebuilt in
 * each onResume. In normal mode, tapping a row opens ContentActivity with that note's fields. The
 * Edit and OK buttons switch the shared mIsEditMode flag, and the adapter reads it to show a
 * delete toggle on each row instead of the arrow. Tapping a row's toggle reveals a confirm button,
 * which marks the note as not downloaded, removes its files except the cover, and re-queries the
 * list.
 */
package com.calterio.riben.travellog.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calterio.riben.travellog.R;
import com.calterio.riben.travellog.database.BookInfo;
import com.calterio.riben.travellog.database.DbMannager;
import com.calterio.riben.travellog.ui.BottomTabView;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class MineActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Rows shown by the adapter. getCount reads its size, so it must be loaded before the adapter
	 * is attached. It is replaced on every resume and after every delete.
	 */
	private ArrayList<BookInfo> mDownList;
	private DbMannager mDbMgr;
	private Button mEditBtn, mOkBtn;
	private ListView mListView;
	private MineListAdapter mAdapter;
	/**
	 * Read by getView to choose between the arrow and the delete toggle. It also makes onItemClick
	 * ignore row taps.
	 */
	private boolean mIsEditMode = false;
	/**
	 * Converts dp offsets to pixels in generateItemImage. At density 2.0 the cover shrinks by 16 x
	 * 20 px and is drawn at a 4 px inset.
	 */
	private float mDensity;
	/**
	 * Nine frames. (int) (Math.random() * 9) always gives an index from 0 to 8.
	 */
	private final int[] mSmallBgs = new int[] { R.drawable.bg_s1,
			R.drawable.bg_s2, R.drawable.bg_s3, R.drawable.bg_s4,
			R.drawable.bg_s5, R.drawable.bg_s6, R.drawable.bg_s7,
			R.drawable.bg_s8, R.drawable.bg_s9 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		// Static marker telling the bottom tab bar that the "my book" page is current.
		BottomTabView.sCurrentPageId = BottomTabView.MY_BOOK_PAGE_ID;
		setContentView(R.layout.mine_page);
		mDbMgr = new DbMannager();
		mEditBtn = (Button) findViewById(R.id.edit_bt);
		mEditBtn.setOnClickListener(this);
		mOkBtn = (Button) findViewById(R.id.ok_bt);
		mOkBtn.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.mine_list_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Re-querying on every resume keeps the list in step with download changes made on other
		// screens. A fresh adapter is attached each time.
		mDownList = mDbMgr.getInfoList(2);
		mAdapter = new MineListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(MineActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mEditBtn) {
			toEditMode();
		} else if (v == mOkBtn) {
			toNormalMode();
		}
	}

	private void toEditMode() {
		mEditBtn.setVisibility(View.GONE);
		mOkBtn.setVisibility(View.VISIBLE);
		mIsEditMode = true;
		// Rebinds the visible rows so their arrows and delete toggles switch with the mode.
		mAdapter.notifyDataSetChanged();
	}

	private void toNormalMode() {
		mEditBtn.setVisibility(View.VISIBLE);
		mOkBtn.setVisibility(View.GONE);
		mIsEditMode = false;
		mAdapter.notifyDataSetChanged();
	}

	// Removes the downloaded note files but keeps the cover image.
	private void deleteNote(String id) {
		// Only the direct entries of the note's folder are deleted. The folder itself and
		// cover.png stay, so generateItemImage can still draw the cover.
		File f = new File("/sdcard/mfw/travelDiary/riben/" + id);
		if (f.exists()) {
			File[] fileList = f.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				if (!fileList[i].getName().equals("cover.png")) {
					fileList[i].delete();
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In edit mode, row taps do nothing; only the delete controls act.
		if (!mIsEditMode) {
			// The row's tag holds the BookInfo set in getView, so even a recycled row yields the
			// note it currently shows.
			BookInfo info = (BookInfo) view.getTag();
			Intent intent = new Intent(getApplicationContext(),
					ContentActivity.class);
			intent.putExtra("id", info.getId());
			intent.putExtra("title", info.getTitle());
			intent.putExtra("isDown", info.getIsDown());
			intent.putExtra("author", info.getUserName());
			intent.putExtra("postDate", info.getPostDate());
			intent.putExtra("mdd", info.getMddName());
			startActivity(intent);
		}
	}

	private class MineListAdapter extends BaseAdapter implements
			View.OnClickListener {

		private LayoutInflater mInflater;

		public MineListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// getItem and getItemId below return fixed values; rows reach their data through the
			// view tag instead.
			return mDownList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row may still carry another note's state, so every field is set again
			// below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.mine_list_item, parent,
						false);
			}
			TextView bookName = (TextView) convertView
					.findViewById(R.id.book_name);
			TextView bookDetail = (TextView) convertView
					.findViewById(R.id.book_info);

			ImageView itemImage = (ImageView) convertView
					.findViewById(R.id.item_image);
			TextView itemTitle = (TextView) convertView
					.findViewById(R.id.item_title);
			TextView itemInfo = (TextView) convertView
					.findViewById(R.id.item_info);
			BookInfo info = mDownList.get(position);
			// The tag is read by onItemClick and, through the delete toggle, by the adapter's
			// onClick.
			convertView.setTag(info);
			// A new composite bitmap, with a newly drawn random frame, is built on every bind.
			itemImage.setImageBitmap(generateItemImage(info.getId()));
			itemTitle.setText(info.getTitle());
			itemInfo.setText(info.getUserName() + " " + info.getPostDate()
					+ " " + info.getMddName());
			
			// The book_name/book_info pair gets the same text as item_title/item_info, as "user
			// date place".
			bookName.setText(info.getTitle());
			bookDetail.setText(info.getUserName() + " " + info.getPostDate()
					+ " " + info.getMddName());

			ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
			arrow.setVisibility(mIsEditMode ? View.GONE : View.VISIBLE);
			Button delImage = (Button) convertView
					.findViewById(R.id.delete_image);
			// Resets the toggle icon and hides del_btn, so a recycled row never shows an expanded
			// delete state left from its previous note.
			delImage.setBackgroundResource(R.drawable.mine_del_1);
			delImage.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
			// Stores the row on the toggle so onClick can reach the row's BookInfo and its
			// del_btn.
			delImage.setTag(convertView);
			delImage.setOnClickListener(this);

			Button delBtn = (Button) convertView.findViewById(R.id.del_btn);
			delBtn.setVisibility(View.GONE);
			return convertView;
		}

		// Draws the note cover inside a randomly chosen frame, at half size.
		private Bitmap generateItemImage(String id) {
			Bitmap cover = BitmapFactory.decodeResource(getResources(),
					mSmallBgs[(int) (Math.random() * 9)]);
			Bitmap canvasBm = Bitmap.createBitmap(cover.getWidth(),
					cover.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(canvasBm);
			// Decoding returns null when the note has no cover.png; then only the frame is drawn.
			Bitmap image = BitmapFactory.decodeFile("/sdcard/mfw/travelDiary/riben/" + id
					+ "/cover.png");
			if (image != null) {
				// Shrinks the cover to the frame minus 8 dp in width and 10 dp in height, then
				// draws it at a 2 dp inset. With a 100 x 120 frame at density 1.5, the cover
				// becomes 88 x 105 and is drawn at (3, 3).
				image = Bitmap.createScaledBitmap(image,
						(int) (cover.getWidth() - 8 * mDensity),
						(int) (cover.getHeight() - 10 * mDensity), true);
				c.drawBitmap(image, mDensity * 2, mDensity * 2, null);
			}
			// The frame is drawn last so its border overlays the cover's edges.
			c.drawBitmap(cover, 0, 0, null);
			// The result is half the frame's size; the 100 x 120 example gives 50 x 60.
			return Bitmap.createScaledBitmap(canvasBm, canvasBm.getWidth() / 2,
					canvasBm.getHeight() / 2, true);
		}

		@Override
		public void onClick(View v) {
			// The toggle's tag is the row, and the row's tag is its BookInfo.
			final View view = (View) v.getTag();
			final BookInfo info = (BookInfo) view.getTag();
			Button deleteBtn = (Button) view.findViewById(R.id.del_btn);
			// Each tap flips the state: the first tap shows the confirm button with icon
			// mine_del_2, the next hides it again with mine_del_1.
			if (deleteBtn.getVisibility() == View.GONE) {
				((Button) v).setBackgroundResource(R.drawable.mine_del_2);
				deleteBtn.setVisibility(View.VISIBLE);
			} else {
				((Button) v).setBackgroundResource(R.drawable.mine_del_1);
				deleteBtn.setVisibility(View.GONE);
			}
			// The listener is set again on every toggle, bound to this row's note.
			deleteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears the download flag in the database, then removes the files, then
					// re-queries so the list reflects the new state.
					mDbMgr.updateBookDownState(info.getId(), false);
					deleteNote(info.getId());
					mDownList = mDbMgr.getInfoList(2);
					mAdapter.notifyDataSetChanged();
					Log.e("MineActivity",
							info.getId() + info.getTitle());
				}
			});
		}

	}

}
