/*
 * Parses a poll reply shaped like {"data": {"ret": ..., "message": [...]}} into a success flag and
 * the first message's content, command, sender and timestamp. Malformed input raises
 * ResponseDataException, while a message given as a plain string is kept as the error text.
 * Subclasses can hook in through onInit and processJsonMessage.
 */
package com.calterio.riben.travellog.push;

import com.calterio.riben.travellog.connect.response.ResponseDataException;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponsePush implements Serializable {

	public static final String JSON_FLAG_RET = "ret";
	public static final String JSON_FLAG_DATA = "data";
	public static final String JSON_FLAG_MESSAGE = "message";
	
	public static final String JSON_FLAG_MSG_CONTENT = "msg_content";
	public static final String JSON_FLAG_TIMESTAMP = "timestamp";
	public static final String JSON_FLAG_COMMAND = "command";
	
	/** 请求是否成功，true成功 */
	protected boolean ret;

	/** 错误输出信息 */
	protected String error;
	
	private String msgContent;
	private String from_user;
	/**
	 * Stays 0 when no message array is present.
	 */
	private long timestamp;
	private String command;

	public ResponsePush(String jsonRootStr) throws ResponseDataException {
		error = "";
		if (jsonRootStr == null || jsonRootStr.length() == 0) {
			throw new ResponseDataException("No response data from service");
		}

		onInit();
		JSONObject jRoot = null;
		try {
			jRoot = new JSONObject(jsonRootStr);
		} catch (JSONException e1) {
			throw new ResponseDataException("Response root json format error :" + e1.getMessage());
		}
		JSONArray jsMess = null;
		try {
			JSONObject jData = jRoot.getJSONObject(JSON_FLAG_DATA);
			// ret is read as a string and parsed, so "1" or "2" gives true and "0" gives false.
			ret = Integer.parseInt(jData.getString(JSON_FLAG_RET)) >= 1;
			
			try {
				jsMess = jData.getJSONArray(JSON_FLAG_MESSAGE);
			} catch (JSONException ex) {
				// "message" may be a plain error string instead of an array
				try {
					error = jData.getString(JSON_FLAG_MESSAGE);
				} catch(JSONException ex1) {
				}
				// Returns early with msgContent and command null, but with ret already set.
				return;
			}
		} catch (JSONException e) {
			throw new ResponseDataException("Response data json format error :" + e.getMessage());
		}

		try {
			// Only the first element is used; an empty array throws and becomes a
			// ResponseDataException.
			JSONObject jMess = jsMess.getJSONObject(0);
			processJsonMessage(jMess);
		} catch (JSONException e) {
			throw new ResponseDataException("Message data json format error : " + e.getMessage());
		}
	}

	public boolean getRet() {
		return ret;
	}
	
	public String getError() {
		return error;
	}
	
	/**
	 * Runs after the empty-input check and before any parsing.
	 */
	protected void onInit() {
	}
	
	@Override
	public String toString() {
		return String.format("[ResponseData][ret=%s, error=%s]", ret, error);
	}

	public String getMsgContent() {
		return msgContent;
	}

	public String getFrom_user() {
		return from_user;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public String getCommand() {
		return command;
	}
	
	protected void processJsonMessage(JSONObject jMessObj) throws JSONException {
		msgContent = jMessObj.getString(JSON_FLAG_MSG_CONTENT);
		command = jMessObj.getString(JSON_FLAG_COMMAND);
		// Optional: a missing from_user gives null rather than an exception.
		from_user = jMessObj.optString(RequestPush.JSON_FLAG_FROM_USER, null);
		// getString also accepts a numeric JSON value, so 12345 and "12345" both parse.
		timestamp = Long.parseLong(jMessObj.getString(JSON_FLAG_TIMESTAMP));
	}
}
