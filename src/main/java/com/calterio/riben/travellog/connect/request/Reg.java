/*
 * Registration request: email, password and name are escaped to ASCII by enCodeString and added,
 * with device type, app version, channel and list category from Global, to the base device id
 * object that toJsonObject then wraps and signs.
 */
package com.calterio.riben.travellog.connect.request;

import com.calterio.riben.travellog.global.Global;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Reg extends RequestData implements Serializable{
	private String mEmail;
	private String mPasswd;
	private String mName;
	
	public Reg(String email, String passwd, String name)
	{
		mEmail = email;
		mPasswd = passwd;
		mName = name;
	}

	@Override
	protected JSONObject toJsonDataObject() throws JSONException {
		JSONObject obj = super.toJsonDataObject();
		obj.put("email", enCodeString(mEmail));
		obj.put("password", enCodeString(mPasswd));
		obj.put("name", enCodeString(mName));
		obj.put("device_type", "2");
		obj.put("ver", Global.VER_NAME);
		obj.put("channel", Global.CHANNEL);
		obj.put("list_cate", 25);
		return obj;
	}
}
