package ru.norrivik.engine;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * The engine's application class. It registers the ScreenReceiver when the process starts, so
 * ScreenReceiver.wasScreenOn follows the screen off/on broadcasts.
 */
public class GameApplication extends Application
{
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		Log.v("engine", "register ScreenReceiver");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(new ScreenReceiver(), filter);
	}
}
