package com.calterio.riben.travellog.connect.response;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer: {"data": {"ret": n, "message": error text, ...fields}}. A ret of 1 or
 * more is success; each subclass reads its own fields of "data" in processJsonData, which is
 * called only on success.
 */
public class ResponseData implements Serializable
{
	public static final String JSON_FLAG_RET = "ret";
	public static final String JSON_FLAG_DATA = "data";
	public static final String JSON_FLAG_MESSAGE = "message";

	/** 请求是否成功，true成功 */
	protected boolean ret;

	/** 错误输出信息 */
	protected String error = "";

	/** An answer that never arrived: ret is false and nothing is read. */
	protected ResponseData()
	{
	}

	public ResponseData(String jsonRootStr) throws ResponseDataException
	{
		// A null or empty answer throws, the same as a malformed one.
		if (jsonRootStr == null || jsonRootStr.length() == 0)
		{
			throw new ResponseDataException("No response data from service");
		}
		JSONObject jData;
		try
		{
			jData = new JSONObject(jsonRootStr).getJSONObject(JSON_FLAG_DATA);
			// Android's getString also accepts a number, so "2" and 2 both count as success. 0 and
			// -1 count as failure, and a non-number throws.
			ret = Integer.parseInt(jData.getString(JSON_FLAG_RET)) >= 1;
			// The message is optional. Without it, the error is "".
			error = jData.optString(JSON_FLAG_MESSAGE, "");
			if (ret)
			{
				processJsonData(jData);
			}
		}
		catch (JSONException e)
		{
			// Every parse error, including those from a subclass's processJsonData, becomes a
			// ResponseDataException.
			throw new ResponseDataException("Response data json format error :" + e.getMessage());
		}
		catch (NumberFormatException e)
		{
			throw new ResponseDataException("Response ret format error :" + e.getMessage());
		}
	}

	public boolean getRet()
	{
		return ret;
	}

	public String getError()
	{
		return error;
	}

	protected void processJsonData(JSONObject jData) throws JSONException
	{
	}

	@Override
	public String toString()
	{
		return String.format("[ResponseData][ret=%s, error=%s]", ret, error);
	}
}
