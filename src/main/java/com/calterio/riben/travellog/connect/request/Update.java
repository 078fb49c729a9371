/*
 * Update check request: the base device id plus a device type of "2".
 */
package com.calterio.riben.travellog.connect.request;

import org.json.JSONException;
import org.json.JSONObject;

public final class Update extends RequestData
{
	@Override
	protected JSONObject toJsonDataObject() throws JSONException
	{
		JSONObject data = super.toJsonDataObject();
		data.put("device_type", "2");
		return data;
	}
}
