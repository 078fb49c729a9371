/*
 * Shows download progress as a percentage of a known item count, in both a bar and a text label.
 */
package com.calterio.riben.travellog.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calterio.riben.travellog.R;

public class DownProgressDialog extends Dialog {

	private ProgressBar mProgressBar;
	private TextView mProgressText;
	private int mDownItemCount;
	
	public DownProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Must be set before setProgress, because progress is counted against this total.
	 */
	public void setDownItemCount(int count) {
		mDownItemCount = count;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.down_progress_dialog);

		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressBar.setMax(100);
		mProgressText = (TextView) findViewById(R.id.progress_text);
		setTitle("正在下载...");
	}

	/**
	 * Callable only after the dialog is created, since the views are found in onCreate. Float math
	 * avoids integer division: 3 of 8 gives 37.5, shown as 37 and "37%".
	 */
	public void setProgress(int progress) {
		mProgressBar.setProgress((int)((float)progress / mDownItemCount * 100));
		mProgressText.setText(String.valueOf((int)((float)progress / mDownItemCount * 100)) + "%");
	}
}
