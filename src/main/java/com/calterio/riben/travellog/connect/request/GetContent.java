/*
 * Requests one entry by id: adds the id as travels_id, a device type and a list category to the
 * device id object from RequestData; the id is not escaped.
 */
package com.calterio.riben.travellog.connect.request;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GetContent extends RequestData implements Serializable
{
    private String mContentId;
    public GetContent(String contentId)
    {
        mContentId = contentId;
    }
    @Override
    protected JSONObject toJsonDataObject() throws JSONException
    {
        JSONObject obj = super.toJsonDataObject();
        obj.put("travels_id", mContentId);
        obj.put("device_type", "2");
        obj.put("list_cate", 25);
        return obj;
    }
}
