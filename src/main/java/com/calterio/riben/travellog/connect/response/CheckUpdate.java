/*
 * Reads a newer version's number, intro text and download address from a successful checkupdate
 * answer. All three are required, so a missing one makes the constructor throw.
 */
package com.calterio.riben.travellog.connect.response;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdate extends ResponseData
{
	private String mVer;
	private String mIntro;
	private String mUrl;

	public CheckUpdate(String jsonRootStr) throws ResponseDataException
	{
		super(jsonRootStr);
	}

	@Override
	protected void processJsonData(JSONObject jData) throws JSONException
	{
		mVer = jData.getString("ver");
		mIntro = jData.getString("intro");
		mUrl = jData.getString("url");
	}

	public String getVer()
	{
		return mVer;
	}

	public String getIntro()
	{
		return mIntro;
	}

	public String getUrl()
	{
		return mUrl;
	}
}
