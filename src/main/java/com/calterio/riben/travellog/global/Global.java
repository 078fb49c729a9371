package com.calterio.riben.travellog.global;

public class Global
{
	public static final String VER_NAME = "1.0";
	public static final int VER_CODE = 1;
	public static final String CHANNEL = "travellog";

	/** Set from the device at start, by MainPageActivity.onCreate; every request sends it. */
	public static String DEVICE_ID;

	/**
	 * The account of the signed-in user; after sign-out USER_EMAIL is expected to be null.
	 */
	public static String USER_EMAIL;
	public static String USER_ID;
	public static String USER_NAME;
	public static String USER_PASSWD;
}
