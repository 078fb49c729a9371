/*
 * Requests a list of entries, adding the list category and the count given to the constructor to
 * the base object holding the device id.
 */
package com.calterio.riben.travellog.connect.request;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GetList extends RequestData implements Serializable{

	private int mNum;
	public GetList(int num)
	{
		mNum = num;
	}
	
	@Override
	protected JSONObject toJsonDataObject() throws JSONException
	{
	    JSONObject obj = super.toJsonDataObject();
	    obj.put("list_cate", 25);
	    obj.put("num", mNum);
		return obj;
	}
}
