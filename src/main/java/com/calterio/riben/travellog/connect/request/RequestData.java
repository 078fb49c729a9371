/*
 * Base of every request: subclasses extend the device id object that toJsonDataObject returns, and
 * callers send toJsonObject(key), which wraps that data with an MD5 sign.
 */
package com.calterio.riben.travellog.connect.request;

import com.calterio.riben.travellog.connect.MD5;
import com.calterio.riben.travellog.global.Global;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestData implements Serializable
{
	public JSONObject toJsonObject(String key) throws JSONException
	{
		JSONObject dataContent = toJsonDataObject();
		MD5 md5 = new MD5();
		String md5Content = dataContent.toString();
		// enCodeString leaves literal backslash-u escapes, which JSONObject.toString writes with a
		// doubled backslash; the replace undoes that so the hash covers the single-backslash text
		// with the key appended.
		String signContent = md5.getMD5ofStr(new String(md5Content.replace("\\\\u", "\\u")+key)).toLowerCase();
		JSONObject rContent = new JSONObject();
		rContent.put("data", dataContent);
		rContent.put("sign", signContent);
		return rContent;
	}
	
	static public String enCodeString(String t) {
		if (t == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.length(); i++) 
		{
			char ch = t.charAt(i);
			// Printable ASCII is kept; control and non-ASCII chars become a backslash, u and four
			// lowercase hex digits, so char 0xE9 becomes backslash, u, 00e9.
			if ((ch >= ' ') && (ch < '\u0080'))
				sb.append(ch);
			else
			{
				String strHex = String.format("\\u%04x", (int)ch);
				sb.append(strHex);
			}
		}
		return sb.toString();
    }
	
	protected JSONObject toJsonDataObject() throws JSONException
	{
		return new JSONObject().put("device_id", Global.DEVICE_ID);
	}
}
