/*
 * Displays stored books as a wall of tilted photo prints, three per list row. The adapter reads
 * its book list from DbMannager when it is built, and onResume installs a fresh adapter each time,
 * so the wall is reloaded whenever the page comes back to the front. Each slot's picture is
 * framed, maybe pinned and randomly rotated by generateImage, and its ImageView is tagged with the
 * BookInfo that a tap passes on to GalleryActivity.
 */
package com.calterio.riben.travellog.activity;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.calterio.riben.travellog.R;
import com.calterio.riben.travellog.database.BookInfo;
import com.calterio.riben.travellog.database.DbMannager;
import com.calterio.riben.travellog.ui.BottomTabView;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class AlbumActivity extends Activity {

	private ListView mListView;
	/**
	 * Pushpin images used in turn by generateImage; mTuding holds the next index and wraps modulo
	 * 4, the length of this array.
	 */
	private int[] mTudings = new int[] { R.drawable.album_tuding1,
			R.drawable.album_tuding2, R.drawable.album_tuding3,
			R.drawable.album_tuding4 };

	private int mTuding = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Marks this page as current in BottomTabView's static field before the layout is
		// inflated.
		BottomTabView.sCurrentPageId = BottomTabView.ALBUM_PAGE_ID;
		setContentView(R.layout.album_page);

		mListView = (ListView) findViewById(R.id.album_list);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		updateListView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void updateListView() {
		mListView.setAdapter(new AlbumAdapter());
	}

	private class AlbumAdapter extends BaseAdapter implements OnClickListener {
		private LayoutInflater inflater;
		private ArrayList<BookInfo> mList;

		public AlbumAdapter() {
			inflater = (LayoutInflater) (AlbumActivity.this
					.getSystemService(Service.LAYOUT_INFLATER_SERVICE));

			DbMannager db = new DbMannager();
			mList = db.getInfoList(2);
		}

		public int getCount() {
			// Three books share a row, so the count rounds up: 7 books give ceil(7 / 3f) = 3 rows,
			// the last holding only index 6.
			return (int) Math.ceil(mList.size() / 3f);
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		private void setRowImage(View view, int position) {
			ImageView image1 = (ImageView) view.findViewById(R.id.image1);
			image1.setOnClickListener(this);
			// Slots past the list end get a null tag, which onClick treats as empty; with 7 books,
			// row 2 tags book 6, null, null.
			image1.setTag((position * 3 < mList.size()) ? mList.get(position * 3)
					: null);
			ImageView image2 = (ImageView) view.findViewById(R.id.image2);
			image2.setOnClickListener(this);
			image2.setTag((position * 3 + 1 < mList.size()) ? mList
					.get(position * 3 + 1) : null);
			ImageView image3 = (ImageView) view.findViewById(R.id.image3);
			image3.setOnClickListener(this);
			image3.setTag((position * 3 + 2 < mList.size()) ? mList
					.get(position * 3 + 2) : null);

			// Picks the one slot in this row that may get a pushpin; if that slot is empty,
			// generateImage returns before drawing, and the row has no pin.
			int random = (int) (Math.random() * 3);
			// Prefers the book's 0.png and falls back to cover.png when it is absent; an empty
			// slot or a file that fails to decode yields null, and the ImageView is then cleared.
			image1
					.setImageBitmap(generateImage(
							(position * 3 < mList.size()) ? ((new File(
									"/sdcard/mfw/travelDiary/riben/"
											+ (mList.get(position * 3).getId())
											+ "/0.png")).exists()) ? BitmapFactory
									.decodeFile("/sdcard/mfw/travelDiary/riben/"
											+ (mList.get(position * 3).getId())
											+ "/0.png")
									: BitmapFactory
											.decodeFile("/sdcard/mfw/travelDiary/riben/"
													+ (mList.get(position * 3)
															.getId())
													+ "/cover.png")
									: null, random == 0));

			image2.setImageBitmap(generateImage(
					(position * 3 + 1 < mList.size()) ? ((new File(
							"/sdcard/mfw/travelDiary/riben/"
									+ (mList.get(position * 3 + 1).getId())
									+ "/0.png")).exists()) ? BitmapFactory
							.decodeFile("/sdcard/mfw/travelDiary/riben/"
									+ (mList.get(position * 3 + 1).getId())
									+ "/0.png")
							: BitmapFactory
									.decodeFile("/sdcard/mfw/travelDiary/riben/"
											+ (mList.get(position * 3 + 1)
													.getId()) + "/cover.png")
					: null, random == 1));

			image3.setImageBitmap(generateImage(
					(position * 3 + 2 < mList.size()) ? ((new File(
							"/sdcard/mfw/travelDiary/riben/"
									+ (mList.get(position * 3 + 2).getId())
									+ "/0.png")).exists()) ? BitmapFactory
							.decodeFile("/sdcard/mfw/travelDiary/riben/"
									+ (mList.get(position * 3 + 2).getId())
									+ "/0.png")
							: BitmapFactory
									.decodeFile("/sdcard/mfw/travelDiary/riben/"
											+ (mList.get(position * 3 + 2)
													.getId()) + "/cover.png")
					: null, random == 2));
		}

		private Bitmap generateImage(Bitmap pic, boolean needTuding) {
			if (pic == null) {
				return null;
			}

			Bitmap bg = null;
			if (pic.getWidth() >= pic.getHeight()) {
				bg = BitmapFactory.decodeResource(getResources(),
						R.drawable.album_bg_lanscape);
			} else {
				bg = BitmapFactory.decodeResource(getResources(),
						R.drawable.album_bg_portrait);
			}

			Bitmap result = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(),
					Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(bg, 0, 0, null);

			if (pic != null) {
				// The picture is stretched, not fitted, into the frame less 10 pixels each side
				// and 15 top and bottom: a 200x150 frame holds a 180x120 picture at (10, 15).
				canvas.drawBitmap(Bitmap.createScaledBitmap(pic,
						bg.getWidth() - 20, bg.getHeight() - 30, true), 10, 15,
						null);
			}

			if (needTuding) {
				Bitmap tuding = BitmapFactory.decodeResource(getResources(),
						mTudings[mTuding]);
				mTuding = (mTuding + 1) % 4;

				// The pin sits on the top edge at a random x that keeps it inside the frame's
				// right side.
				int x = (int) (Math.random() * (canvas.getWidth() - tuding
						.getWidth()));
				canvas.drawBitmap(tuding, x, 0, null);
			}

			Matrix mat = new Matrix();
			// The tilt is a whole number of degrees from -20 to 19; a rotating matrix makes
			// createBitmap size its output to the rotated bounds, usually larger than the frame.
			int r = (int)(Math.random()*40 - 20);
			mat.setRotate(r, result.getWidth() / 2, result.getHeight() / 2);// 旋转图片
			result = Bitmap.createBitmap(result, 0, 0, result.getWidth(),
					result.getHeight(), mat, true);

			return result;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null) {
				view = inflater.inflate(R.layout.album_list_item, parent, false);
			}

			// Recycled rows are rebound in full, so each showing redraws the prints with a new
			// tilt.
			setRowImage(view, position);

			return view;
		}

		public void onClick(View v) {
			if (v instanceof ImageView) {
				BookInfo info = (BookInfo) v.getTag();
				// 空位没有游记
				if (info == null) {
					return;
				}

				Intent intent = new Intent(getApplicationContext(),
						GalleryActivity.class);

				// The BookInfo tagged in setRowImage is unpacked into extras under these keys.
				intent.putExtra("id", info.getId());
				intent.putExtra("author", info.getUserName());
				intent.putExtra("title", info.getTitle());
				intent.putExtra("postDate", info.getPostDate());
				intent.putExtra("isDown", info.getIsDown());
				intent.putExtra("mdd", info.getMddName());
				startActivity(intent);
			}

		}
	}

}
