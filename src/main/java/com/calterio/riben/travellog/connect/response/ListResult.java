/*
 * Turns each entry of data.list into a BookInfo, in server order.
 */
package com.calterio.riben.travellog.connect.response;

import com.calterio.riben.travellog.database.BookInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The answer of getlist; its list stays null when the request or the answer failed. */
public class ListResult extends ResponseData
{
	private ArrayList<BookInfo> mList;

	/**
	 * Used when no answer was received: ret stays false and the list stays null.
	 */
	public ListResult()
	{
	}

	public ListResult(String jsonRootStr) throws ResponseDataException
	{
		super(jsonRootStr);
	}

	@Override
	protected void processJsonData(JSONObject jData) throws JSONException
	{
		JSONArray array = jData.getJSONArray("list");
		mList = new ArrayList<BookInfo>();
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject obj = array.getJSONObject(i);
			// Every field is required, so one missing field fails the whole answer.
			mList.add(new BookInfo(obj.getString("id"), obj.getString("title"), obj.getString("user_name"),
					obj.getString("post_date"), obj.getString("mdd_name"), obj.getString("img_url"), false));
		}
	}

	public ArrayList<BookInfo> getList()
	{
		return mList;
	}
}
