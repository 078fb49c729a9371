/*
 * Stand-in for the analytics SDK's MobclickAgent, which no package registry serves.
 * It only logs the screen visits that the app reports; nothing is sent anywhere.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent
{
	public static void onResume(Context context)
	{
		Log.d("MobclickAgent", "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context)
	{
		Log.d("MobclickAgent", "onPause " + context.getClass().getSimpleName());
	}
}
