/*
 * Holds one travel note's listing data in the same seven fields as a book_info row, set once in
 * the constructor and read back through getters. DbMannager builds it from query rows and stores
 * it. It implements Serializable, so its fields can be serialized as one object.
 */
package com.calterio.riben.travellog.database;

import java.io.Serializable;

public class BookInfo implements Serializable
{
	private String mId;
	private String mTitle;
	private String mUserName;
	private String mPostDate;
	private String mMddName;
	private String mImgUrl;
	/**
	 * True once the note's content is on the device; DbMannager stores it as is_down 1 or 0.
	 */
	private boolean mIsDown;

	public BookInfo(String id, String title, String userName, String postDate, String mddName, String imgUrl,
			boolean isDown)
	{
		mId = id;
		mTitle = title;
		mUserName = userName;
		mPostDate = postDate;
		mMddName = mddName;
		mImgUrl = imgUrl;
		mIsDown = isDown;
	}

	public String getId()
	{
		return mId;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getUserName()
	{
		return mUserName;
	}

	public String getPostDate()
	{
		return mPostDate;
	}

	public String getMddName()
	{
		return mMddName;
	}

	public String getImgUrl()
	{
		return mImgUrl;
	}

	public boolean getIsDown()
	{
		return mIsDown;
	}
}
