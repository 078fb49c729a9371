/*
 * Likes one entry: sends the stored user email and password from Global, escaped by enCodeString,
 * with the entry id, on top of the base device id.
 */
package com.calterio.riben.travellog.connect.request;

import com.calterio.riben.travellog.global.Global;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Like extends RequestData implements Serializable
{
	private String mNoteId;
	public Like(String id)
	{
		mNoteId = id;
	}

	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();
		obj.put("email", enCodeString(Global.USER_EMAIL));
		obj.put("password", enCodeString(Global.USER_PASSWD));
		obj.put("travels_id", mNoteId);
		return obj;
	}
	
}
