/*
 * Login request: the email and password given to the constructor are escaped to ASCII by
 * enCodeString and added to the base object holding the device id before toJsonObject signs it.
 */
package com.calterio.riben.travellog.connect.request;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends RequestData implements Serializable
{
	private String mEmail;
	private String mPasswd;
	public Login(String email, String passwd)
	{
		mEmail = email;
		mPasswd = passwd;
	}

	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();
		obj.put("email", enCodeString(mEmail));
		obj.put("password", enCodeString(mPasswd));
		return obj;
	}
	
}
