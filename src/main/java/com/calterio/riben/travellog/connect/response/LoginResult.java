/*
 * Holds the user id and display name from a successful login or registration answer. LoginActivity
 * copies both into the preferences and Global.
 */
package com.calterio.riben.travellog.connect.response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResult extends ResponseData
{
	private String mUid;
	private String mName;

	public LoginResult(String jsonRootStr) throws ResponseDataException
	{
		super(jsonRootStr);
	}

	@Override
	protected void processJsonData(JSONObject jData) throws JSONException
	{
		mUid = jData.getString("uid");
		mName = jData.getString("name");
	}

	public String getUid()
	{
		return mUid;
	}

	public String getName()
	{
		return mName;
	}
}
