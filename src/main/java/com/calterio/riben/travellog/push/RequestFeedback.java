/*
 * Builds the JSON body for sending a user message. It adds the app code, a fixed "android" device
 * type, the message type and Base64 content to the fields the parent request already writes.
 */
package com.calterio.riben.travellog.push;

import android.util.Base64;

import com.calterio.riben.travellog.connect.request.RequestData;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestFeedback extends RequestData implements Serializable {

    public static final String JSON_FLAG_APP_CODE = "app_code";
    public static final String JSON_FLAG_DEVICE_TYPE = "device_type";
    public static final String JSON_FLAG_MSG_TYPE = "msg_type";
    public static final String JSON_FLAG_MSG_CONTENT = "msg_content";
    
	private String appCode;
	private String device_type;
	private String msg_type;
	private String msg_content;
	
	public RequestFeedback(String deviceId, String appCode, String msgType, String msgContent) {
		this.appCode = appCode;
		device_type = "android";
		msg_type = msgType;
		// Uses the platform default charset and Base64.DEFAULT, which wraps long output and ends
		// with a newline; a null msgContent throws here.
		msg_content = Base64.encodeToString(msgContent.getBytes(), Base64.DEFAULT);
	}
	
    @Override
    protected JSONObject toJsonDataObject() throws JSONException {
    	// Starts from the parent object so these four keys are added alongside its fields.
    	JSONObject jObj = super.toJsonDataObject();

    	jObj.put(JSON_FLAG_APP_CODE, appCode);
    	jObj.put(JSON_FLAG_DEVICE_TYPE, device_type);
    	jObj.put(JSON_FLAG_MSG_TYPE, msg_type);
    	jObj.put(JSON_FLAG_MSG_CONTENT, msg_content);
    	
    	return jObj;
    }

}
