/*
 * Shows a four-button bottom bar that starts the home, mine, settings or album activity. A static
 * page id shared by every instance records the last tab chosen. Each new bar reads it once while
 * building its buttons and disables the matching one, so the tab for the current page cannot be
 * pressed again.
 */
package com.calterio.riben.travellog.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calterio.riben.travellog.R;
import com.calterio.riben.travellog.activity.AlbumActivity;
import com.calterio.riben.travellog.activity.MainPageActivity;
import com.calterio.riben.travellog.activity.MineActivity;
import com.calterio.riben.travellog.activity.SettingActivity;

public class BottomTabView extends LinearLayout implements View.OnClickListener {

    public static final int HOME_PAGE_ID = 0;
    public static final int MY_BOOK_PAGE_ID = 1;
    public static final int MORE_PAGE_ID = 2;
    public static final int ALBUM_PAGE_ID = 3;
    
    /**
     * Static, so it outlives any one bar; bars already on screen do not refresh when it changes.
     */
    public static int sCurrentPageId = HOME_PAGE_ID;

    private Button mHomeBt, mMyBookBt, mMoreBt, mAlbumBt;

    private Context mContext;

    public BottomTabView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public BottomTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private void initView() {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout params are set by hand before the view is
        // added.
        LinearLayout bottomTabView = (LinearLayout) layoutInflater.inflate(R.layout.bottom_tab_view, null);
        bottomTabView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(bottomTabView);
        
        // The youji_bt button acts as the home tab.
        mHomeBt = (Button) bottomTabView.findViewById(R.id.youji_bt);
        mHomeBt.setOnClickListener(this);
        // A disabled button gets no clicks, so onClick never sees the current page's button.
        mHomeBt.setEnabled(sCurrentPageId != HOME_PAGE_ID);

        mMyBookBt = (Button) bottomTabView.findViewById(R.id.mine_bt);
        mMyBookBt.setOnClickListener(this);
        mMyBookBt.setEnabled(sCurrentPageId != MY_BOOK_PAGE_ID);
        
        mMoreBt = (Button) bottomTabView.findViewById(R.id.more_bt);
        mMoreBt.setOnClickListener(this);
        mMoreBt.setEnabled(sCurrentPageId != MORE_PAGE_ID);
        
        mAlbumBt = (Button) bottomTabView.findViewById(R.id.album_bt);
        mAlbumBt.setOnClickListener(this);
        mAlbumBt.setEnabled(sCurrentPageId != ALBUM_PAGE_ID);
    }

    @Override
    public void onClick(View v) {
        // The id is set before starting the activity so that the bar built by the new page
        // disables the right button.
        if (v == mHomeBt) {
        	sCurrentPageId = HOME_PAGE_ID;
            mContext.startActivity(new Intent(mContext, MainPageActivity.class));
        } else if (v == mAlbumBt) {
        	sCurrentPageId = ALBUM_PAGE_ID;
            mContext.startActivity(new Intent(mContext, AlbumActivity.class));
        } else if (v == mMyBookBt) {
        	sCurrentPageId = MY_BOOK_PAGE_ID;
            mContext.startActivity(new Intent(mContext, MineActivity.class));
        } else if (v == mMoreBt) {
        	sCurrentPageId = MORE_PAGE_ID;
            // The more tab opens SettingActivity.
            mContext.startActivity(new Intent(mContext, SettingActivity.class));
        }
    }
}
