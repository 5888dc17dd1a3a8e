/*
 * Loads the Farm2 native library when the application object is created, after the base setup, and
 * logs configuration changes.
 */
package ru.norrivik.Farm2mts;

import android.content.res.Configuration;
import android.util.Log;

import ru.norrivik.engine.GameApplication;

public class Farm2Application extends GameApplication
{
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		Log.v("runGame", "loading Libraries");
		System.loadLibrary("Farm2");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.d("F2app", "config changed " + newConfig.toString());
	}
}
