package com.calterio.riben.travellog.connect.response;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of getcontent: the note's paragraphs and pictures in order, and the address of its
 * zip. A downloaded note keeps this answer as content.json in its folder.
 */
public class ContentResult extends ResponseData
{
	private ArrayList<Item> mItems;
	private String mZipUrl;

	public ContentResult(String jsonRootStr) throws ResponseDataException
	{
		super(jsonRootStr);
	}

	@Override
	protected void processJsonData(JSONObject jData) throws JSONException
	{
		// Both fields are required. A missing one fails the whole answer.
		mZipUrl = jData.getString("zip_url");
		JSONArray array = jData.getJSONArray("content");
		mItems = new ArrayList<Item>();
		// Pictures are numbered 0, 1, 2, … counting only picture items, in order. Text, img, text,
		// img gives pictures 0 and 1.
		int picture = 0;
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject obj = array.getJSONObject(i);
			Item item = new Item();
			// An entry with "img" is a picture, and its "text" is not read. Every other entry must
			// have "text".
			if (obj.has("img"))
			{
				item.mImgUrl = obj.getString("img");
				item.mPicture = picture++;
			}
			else
			{
				item.mText = obj.getString("text");
			}
			mItems.add(item);
		}
	}

	public ArrayList<Item> getItems()
	{
		return mItems;
	}

	public String getZipUrl()
	{
		return mZipUrl;
	}

	/** A paragraph, or the picture numbered getPicture() of the note (its file is N.png). */
	public static class Item implements Serializable
	{
		private String mText;
		private String mImgUrl;
		/**
		 * Stays -1 for a paragraph.
		 */
		private int mPicture = -1;

		public String getText()
		{
			return mText;
		}

		public String getImgUrl()
		{
			return mImgUrl;
		}

		public int getPicture()
		{
			return mPicture;
		}
	}
}
