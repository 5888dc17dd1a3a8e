package ru.norrivik.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the screen off/on broadcasts. EngineActivity.onPause reads wasScreenOn to tell a pause
 * by the screen going off from any other pause.
 */
public class ScreenReceiver extends BroadcastReceiver
{
	public static boolean wasScreenOn = true;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
		{
			wasScreenOn = false;
		}
		else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
		{
			wasScreenOn = true;
		}
	}
}
