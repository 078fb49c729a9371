/*
 * Shows every picture of a note's folder in a horizontal gallery, under the note's title and
 * details from the intent. The pictures are counted once in onCreate by probing numbered files,
 * and the adapter decodes each file by its position. The look button opens the reader for the same
 * note.
 */
package com.calterio.riben.travellog.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterio.riben.travellog.R;
import com.mobclick.android.MobclickAgent;

import java.io.File;

/** The pictures of a downloaded note (0.png, 1.png, … of its folder), opened from the album. */
public class GalleryActivity extends Activity implements View.OnClickListener {

	private Button mBackBtn, mLookBtn;
	private String mDir;
	/**
	 * Number of consecutive pictures starting at 0.png, fixed once onCreate has counted them.
	 */
	private int mPictureCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gallery_page);

		Intent intent = getIntent();
		mDir = "/sdcard/mfw/travelDiary/riben/" + intent.getStringExtra("id") + "/";
		// Counting stops at the first gap. If 0, 1 and 2.png exist but 3.png does not, the count
		// is 3 and any 5.png is never shown. If 0.png is missing, the gallery is empty.
		while (new File(mDir + mPictureCount + ".png").exists()) {
			mPictureCount++;
		}

		((TextView) findViewById(R.id.gallery_title)).setText(intent.getStringExtra("title"));
		((TextView) findViewById(R.id.gallery_content)).setText(intent.getStringExtra("author") + " "
				+ intent.getStringExtra("postDate") + " " + intent.getStringExtra("mdd"));
		mBackBtn = (Button) findViewById(R.id.back_bt);
		mBackBtn.setOnClickListener(this);
		mLookBtn = (Button) findViewById(R.id.look);
		mLookBtn.setOnClickListener(this);
		((Gallery) findViewById(R.id.gallery)).setAdapter(new GalleryAdapter());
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
		} else if (v == mLookBtn) {
			Intent intent = new Intent(getApplicationContext(), ContentActivity.class);
			// Passes on every extra this screen received, so the reader builds the same folder
			// path and header.
			intent.putExtras(getIntent());
			startActivity(intent);
		}
	}

	private class GalleryAdapter extends BaseAdapter {

		public int getCount() {
			return mPictureCount;
		}

		public Object getItem(int position) {
			// No item objects are kept. Each view is built from its position alone.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Position N shows N.png. The file is decoded again each time a view is bound.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
			}
			((ImageView) convertView.findViewById(R.id.image)).setImageBitmap(BitmapFactory.decodeFile(mDir
					+ position + ".png"));
			return convertView;
		}
	}
}
