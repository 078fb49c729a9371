/*
 * Shows an about page with the app version and three buttons: one opens the project website in
 * whatever app handles a view intent, one closes the page, and one builds a plain-text
 * recommendation and hands it to a share chooser. All three buttons route to the single onClick,
 * which tells them apart by comparing the clicked view against the stored button references.
 */
package com.calterio.riben.travellog.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calterio.riben.travellog.R;
import com.calterio.riben.travellog.global.Global;
import com.mobclick.android.MobclickAgent;

public class AboutActivity extends Activity implements View.OnClickListener {
	private Button mBrowseMfwBtn;
	private Button mBackBtn;
	private Button mToFriendBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The layout is set only after the title feature request, because window features must be
		// requested before any content is added or the framework throws.
		setContentView(R.layout.about_page);

		mBrowseMfwBtn = (Button) findViewById(R.id.browse_mfw_btn);
		mBrowseMfwBtn.setOnClickListener(this);

		mBackBtn = (Button) findViewById(R.id.back_bt);
		mBackBtn.setOnClickListener(this);

		mToFriendBtn = (Button) findViewById(R.id.to_friend_btn);
		mToFriendBtn.setOnClickListener(this);

		// 显示版本号
		TextView ver = (TextView) findViewById(R.id.about_ver);
		ver.setText("版本:" + Global.VER_NAME);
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

	public void onClick(View v) {
		if (v == mBrowseMfwBtn) {
			Uri uri = Uri.parse("http://www.travel-guide.example");
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		} else if (v == mBackBtn) {
			this.finish();
		} else if (v == mToFriendBtn) {
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, "");
			intent.putExtra(Intent.EXTRA_SUBJECT,
					"给你推荐一个不错的手机应用：" + getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT, "嘿,我用了一下《"
					+ getString(R.string.app_name) + "》手机客户端，里面很多非常优质的旅行游记，"
					+ "感觉不错，推荐给你您可以访问我们的官方网站获取详情:"
					+ "http://www.travel-guide.example\n"
					+ "直接获取:http://www.travel-guide.example/app/intro/youji.php");
			intent.setType("text/plain");
			// Wrapping the intent in a chooser makes the user pick a target app every time instead
			// of using a remembered default, and the text/plain type limits the list to apps that
			// accept plain text.
			startActivity(Intent.createChooser(intent, "发送邮件"));
		}

	}
}
