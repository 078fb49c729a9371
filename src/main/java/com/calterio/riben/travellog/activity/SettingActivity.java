/*
 * The settings tab: an account row that shows the signed-in user's name or a login prompt and
 * opens the login screen, plus about and feedback buttons that open their own screens. The account
 * text comes from the "preTravellog" preferences on each resume.
 */
package com.calterio.riben.travellog.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calterio.riben.travellog.R;
import com.calterio.riben.travellog.ui.BottomTabView;
import com.mobclick.android.MobclickAgent;

public class SettingActivity extends Activity implements View.OnClickListener {

	private View mAccountLayout;
	private TextView mUserNameText;
	private Button mAboutBtn, mFeedbackBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Set before setContentView, so it is already in place when the layout with the tab bar is
		// built.
		BottomTabView.sCurrentPageId = BottomTabView.MORE_PAGE_ID;
		setContentView(R.layout.setting_page);

		mAccountLayout = findViewById(R.id.account_layout);
		mAccountLayout.setOnClickListener(this);
		mUserNameText = (TextView) findViewById(R.id.username_textview);
		mAboutBtn = (Button) findViewById(R.id.about_bt);
		mAboutBtn.setOnClickListener(this);
		mFeedbackBtn = (Button) findViewById(R.id.feedback_bt);
		mFeedbackBtn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The account may change on the login screen, so it is read again each time.
		SharedPreferences pre = getSharedPreferences("preTravellog", Context.MODE_PRIVATE);
		if (pre.getBoolean("isLogin", false)) {
			mUserNameText.setText(pre.getString("loginUname", ""));
		} else {
			// Shown whenever the login flag is false or absent.
			mUserNameText.setText(R.string.please_login);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mAccountLayout) {
			startActivity(new Intent(this, LoginActivity.class));
		} else if (v == mAboutBtn) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (v == mFeedbackBtn) {
			startActivity(new Intent(this, FeedBackActivity.class));
		}
	}
}
