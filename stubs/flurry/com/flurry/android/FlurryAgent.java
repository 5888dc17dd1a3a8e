package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics service, which is not rebuilt here: the served versions lack
 * onStartSession(Context, String). It only logs the session calls that the app makes.
 */
public final class FlurryAgent
{
	public static void onStartSession(Context context, String apiKey)
	{
		Log.v("FlurryAgent", "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		Log.v("FlurryAgent", "onEndSession");
	}
}
