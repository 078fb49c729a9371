/*
 * Each public method picks an endpoint, sends the request through post, and hands the body text to
 * the matching response type's constructor, which parses it. Network errors, HTTP error statuses
 * and parse failures all surface as exceptions and are logged. An answer that parsed but has ret
 * false is returned as it is, so callers still have to check getRet. The screens shown here call
 * these methods from worker threads.
 */
package com.calterio.riben.travellog.connect;

import android.util.Log;

import com.calterio.riben.travellog.connect.request.Feedback;
import com.calterio.riben.travellog.connect.request.GetContent;
import com.calterio.riben.travellog.connect.request.GetList;
import com.calterio.riben.travellog.connect.request.Like;
import com.calterio.riben.travellog.connect.request.Login;
import com.calterio.riben.travellog.connect.request.Reg;
import com.calterio.riben.travellog.connect.request.Reply;
import com.calterio.riben.travellog.connect.request.RequestData;
import com.calterio.riben.travellog.connect.request.Update;
import com.calterio.riben.travellog.connect.response.CheckUpdate;
import com.calterio.riben.travellog.connect.response.ContentResult;
import com.calterio.riben.travellog.connect.response.ListResult;
import com.calterio.riben.travellog.connect.response.LoginResult;
import com.calterio.riben.travellog.connect.response.ResponseData;
import com.calterio.riben.travellog.push.RequestPush;
import com.calterio.riben.travellog.push.ResponsePush;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a request's signed JSON to the server and parses the answer. A failed request or a bad
 * answer gives null, but for getList, which always gives its answer (with a null list then).
 */
public class ConnectMannager
{
	/**
	 * Each endpoint name is appended to this base. getList instead takes its full address from the
	 * caller.
	 */
	private static final String SERVER = "http://travelnotes.example/mobile/travelnotes/";
	/** Appended to the data JSON before it is signed; the server signs with the same key. */
	private static final String KEY = "travellog.riben";
	/**
	 * Ten seconds, applied to connecting and separately to each read.
	 */
	private static final int TIME_OUT = 10 * 1000;

	public ResponseData feedback(Feedback request)
	{
		try
		{
			return new ResponseData(post(SERVER + "feedback.php", request));
		}
		catch (Exception e)
		{
			Log.e("ConnectMannager", "feedback: " + e);
			return null;
		}
	}

	public CheckUpdate checkUpdate(Update request)
	{
		try
		{
			return new CheckUpdate(post(SERVER + "checkupdate.php", request));
		}
		catch (Exception e)
		{
			Log.e("ConnectMannager", "checkUpdate: " + e);
			return null;
		}
	}

	public ListResult getList(String url, int num)
	{
		try
		{
			return new ListResult(post(url, new GetList(num)));
		}
		catch (Exception e)
		{
			Log.e("ConnectMannager", "getList: " + e);
			// The no-argument ListResult has ret false and a null list.
			return new ListResult();
		}
	}

	public LoginResult regist(Reg request)
	{
		try
		{
			return new LoginResult(post(SERVER + "reg.php", request));
		}
		catch (Exception e)
		{
			Log.e("ConnectMannager", "regist: " + e);
			return null;
		}
	}

	public LoginResult login(Login request)
	{
		try
		{
			return new LoginResult(post(SERVER + "login.php", request));
		}
		catch (Exception e)
		{
			Log.e("ConnectMannager", "login: " + e);
			return null;
		}
	}

	public ResponseData reply(Reply request)
	{
		try
		{
			return new ResponseData(post(SERVER + "reply.php", request));
		}
		catch (Exception e)
		{
			Log.e("ConnectMannager", "reply: " + e);
			return null;
		}
	}

	public ResponseData like(Like request)
	{
		try
		{
			return new ResponseData(post(SERVER + "like.php", request));
		}
		catch (Exception e)
		{
			Log.e("ConnectMannager", "like: " + e);
			return null;
		}
	}

	public ContentResult getContent(GetContent request)
	{
		try
		{
			return new ContentResult(post(SERVER + "getcontent.php", request));
		}
		catch (Exception e)
		{
			Log.e("ConnectMannager", "getContent: " + e);
			return null;
		}
	}

	public ResponsePush requestPush(RequestPush request)
	{
		try
		{
			return new ResponsePush(post(SERVER + "push.php", request));
		}
		catch (Exception e)
		{
			Log.e("ConnectMannager", "requestPush: " + e);
			return null;
		}
	}

	/**
	 * Sends the request as a JSON POST and returns the whole body as text. The connection settings
	 * must all be made before getOutputStream is called.
	 */
	private String post(String url, RequestData request) throws Exception
	{
		// The body is built once as UTF-8 bytes so that its exact length can be declared before
		// sending.
		byte[] body = request.toJsonObject(KEY).toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// Streams the body without buffering it. The length must equal the number of bytes
			// written.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			// For an HTTP status of 400 or more, getInputStream throws, so an error page becomes
			// an exception and the public method returns null.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[2048];
			int len;
			while ((len = is.read(buf)) != -1)
			{
				bos.write(buf, 0, len);
			}
			is.close();
			// Decoding only after every byte has been collected keeps multi-byte characters intact
			// even when they are split across reads.
			return bos.toString("UTF-8");
		}
		finally
		{
			// Runs on success and on failure alike.
			conn.disconnect();
		}
	}
}
