/*
 * Builds the feedback request: the comment and email, escaped to ASCII by enCodeString, join the
 * base device id along with device type, app version, channel and list category from Global, and
 * toJsonObject then wraps and signs it.
 */
package com.calterio.riben.travellog.connect.request;

import com.calterio.riben.travellog.global.Global;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Feedback extends RequestData implements Serializable{
	private String mComment;
	private String mEmail;
	
	public Feedback(String comment, String email)
	{
		mComment = comment;
		mEmail = email;
	}
	
	public String getComment()
	{
		return mComment;
	}
	
	public void setComment(String comment)
	{
		mComment = comment;
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException
	{
		JSONObject obj = super.toJsonDataObject();
		obj.put("comment", enCodeString(mComment));
		// The user id is added only when one is set, so feedback without a login omits it.
		if(Global.USER_ID != null && !Global.USER_ID.equals(""))
		{
			obj.put("uid", Global.USER_ID);
		}
		obj.put("email", enCodeString(mEmail));
		obj.put("device_type", "2");
		obj.put("ver", Global.VER_NAME);
		obj.put("channel", Global.CHANNEL);
		obj.put("list_cate", 25);
		return obj;
	}
}
