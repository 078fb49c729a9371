/*
 * Carries the parameters of a message poll and serialises them as JSON on top of the parent
 * request's fields. DaemonService fills it with the app version name, the device model, a message
 * type such as "notification" or "feedback", and the last timestamp it has stored.
 */
package com.calterio.riben.travellog.push;

import com.calterio.riben.travellog.connect.request.RequestData;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestPush extends RequestData implements Serializable {

    public static final String JSON_FLAG_APP_CODE = "app_code";
    public static final String JSON_FLAG_VER = "ver";
    public static final String JSON_FLAG_MODEL = "model";
    public static final String JSON_FLAG_DEVICE_TYPE = "device_type";
    public static final String JSON_FLAG_MSG_TYPE = "msg_type";
    public static final String JSON_FLAG_LAST_TIMESTAMP = "last_timestamp";
    public static final String JSON_FLAG_COMMAND = "command";
    public static final String JSON_FLAG_FROM_USER = "from_user";
    public static final String JSON_FLAG_MSG_CONTENT = "msg_content";
    /**
     * The constants from command onward are not written by this class; ResponsePush reads
     * from_user through this one.
     */
    public static final String JSON_FLAG_TIMESTAMP = "timestamp";
    
	private String appCode;
	private String sysVersion;
	private String deviceModel;
	private String device_type;
	private String msg_type;
	/**
	 * Sent as a number; it is zero when the caller has no stored timestamp yet.
	 */
	private long lastTimeStamp;
	
	public RequestPush(String deviceId, String appCode, String sysVersion, String deviceModel, String msgType, long lastTimeStamp) {
		this.appCode = appCode;
		this.sysVersion = sysVersion;
		this.deviceModel = deviceModel;
		// Fixed for every instance rather than taken from the constructor.
		this.device_type = "android";
		this.msg_type = msgType;
		this.lastTimeStamp = lastTimeStamp;
	}
	
    @Override
    protected JSONObject toJsonDataObject() throws JSONException {
    	JSONObject jObj = super.toJsonDataObject();
    	
    	jObj.put(JSON_FLAG_APP_CODE, appCode);
    	jObj.put(JSON_FLAG_VER, sysVersion);
    	jObj.put(JSON_FLAG_MODEL, deviceModel);
    	jObj.put(JSON_FLAG_DEVICE_TYPE, device_type);
    	jObj.put(JSON_FLAG_MSG_TYPE, msg_type);
    	jObj.put(JSON_FLAG_LAST_TIMESTAMP, lastTimeStamp);
    	
    	return jObj;
    }

}
