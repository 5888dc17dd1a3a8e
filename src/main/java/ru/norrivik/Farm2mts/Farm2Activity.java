/*
 * Configures the shared engine activity for the Farm2 game by setting the data folder, naming the
 * native library, and reading two static settings from string resources. It also drives a download
 * flow. preDownload asks the user first, then shows the download layout and calls runDownload, and
 * afterDownload confirms completion before handing back to the base class. The progress getters
 * find their views in that download layout. runGame can play a logo fade-in, load the native
 * libraries and initialise the engine during it, then fade out before the base runGame starts. The
 * static getters return null and false until onCreate has run.
 */
package ru.norrivik.Farm2mts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import ru.norrivik.engine.Engine;
import ru.norrivik.engine.EngineActivity;

public class Farm2Activity extends EngineActivity 
{
	/**
	 * Static, so it is read through getMoreGamesUrl without an activity reference; it stays null
	 * until the first onCreate.
	 */
	private static String m_more_games_url;
	private static boolean m_is_lite_version;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Assigned after super.onCreate returns, so anything the base class reads from mDataFolder
        // inside its own onCreate does not see this value.
        mDataFolder = "raw/data/";

        getApplicationContext().setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        
        m_more_games_url = getString(R.string.more_games_url);
        // Only the exact text "1" marks the lite version; "0", " 1" or any other text means the
        // full version.
        m_is_lite_version = getString(R.string.isLite).equals("1");
    }
    
    @Override
    protected String getLibraryName()
    {
    	// Passed to System.loadLibrary in runGame, which maps it to the platform file name, for
    	// example libFarm2.so on Android.
    	return "Farm2";
    }
    
    public static String getMoreGamesUrl()
    {
    	return m_more_games_url;
    }
    
    public static boolean isLiteVersion()
    {
    	return m_is_lite_version;
    }
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	// Opens an analytics session that onStop closes, so the two calls pair up for each visible
    	// period of the activity.
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY" );
    }
    
    @Override
    protected void onStop() 
    {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }
        
    @Override
    protected void onResume()
    {
    	super.onResume();
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    }
     
    public void preDownload() 
	{	
		try
		{
			Resources res = getResources();
			
			// Pressing OK starts the download, and cancelling the dialog, for example with the
			// back key, finishes the activity.
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(R.string.app_name);
			dialog.setMessage(res.getString(R.string.NeedToDownloadMsg));	
			dialog.setButton(res.getString(R.string.OK),
					new DialogInterface.OnClickListener()
					{
				public void onClick(DialogInterface dialog, int which)
				{
					// The layout is set before runDownload, so findViewById in the progress
					// getters searches the download layout.
					setContentView(R.layout.download);
					runDownload();
				} }
					);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog) 
				{
					finish(); 
				}
			});
			dialog.show();	
		}
		catch(Exception ex)
		{
			// Any failure while building the dialog is passed to processException and not
			// rethrown, and no dialog appears.
			processException("preDownload", ex);
		}
	}
    
    public void runGame()
    {
    	// Any value other than "1" skips the logo, and this method then loads no native libraries
    	// itself.
    	if (!getString(R.string.show_telco_logo).equals("1"))
    	{
    		super.runGame();
    		return;
    	}
    	
    	setContentView(R.layout.preload);
    	
    	final ImageView myImageView = (ImageView) findViewById(R.id.ImgView01); 
    	
		final Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		final Animation myFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
		
		// Native libraries are loaded while the logo fades in
		myFadeInAnimation.setAnimationListener( new Animation.AnimationListener()
		{
		    public void onAnimationStart(Animation animation)
		    {
		    }
		    public void onAnimationRepeat(Animation animation)
		    {
		    }
		    public void onAnimationEnd(Animation animation)
		    {
		    	// Loading order is stlp first, then the game library, then Engine.init with the
		    	// two-letter language code of the current locale, such as "ru" or "en".
		    	Log.v("farm2", "loading Libraries");
		        System.loadLibrary("stlp");
				System.loadLibrary(getLibraryName());
				
				final EngineActivity parent = EngineActivity.getInstance();

				Configuration config = parent.getResources().getConfiguration();
				String lang = config.locale.getLanguage();
				
				Engine.init(lang);
				
		        // The fade-out starts only after Engine.init returns, so the base runGame in the
		        // fade-out listener runs on an initialised engine.
		        myImageView.startAnimation(myFadeOutAnimation);
		    }
		});
		
		myFadeOutAnimation.setAnimationListener( new Animation.AnimationListener()
		{
		    public void onAnimationStart(Animation animation)
		    {
		    }
		    public void onAnimationRepeat(Animation animation)
		    {
		    }
		    public void onAnimationEnd(Animation animation)
		    {
		    	// The qualified super call reaches EngineActivity.runGame and not this override,
		    	// which would start the logo sequence again.
		    	Farm2Activity.super.runGame();
		    }
		});
		
		// Starts the chain: fade-in end, then library load and init, then fade-out end, then base
		// runGame.
		myImageView.startAnimation(myFadeInAnimation);
    }
    
    public void afterDownload()
    {
    	try
		{
			Resources res = getResources();
			
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(R.string.app_name);
			dialog.setMessage(res.getString(R.string.InstallComplete));	
			dialog.setButton(res.getString(R.string.OK),
					new DialogInterface.OnClickListener()
					{
				public void onClick(DialogInterface dialog, int which)
				{
					// OK and cancel both lead to the base afterDownload, so the game continues
					// however the dialog is dismissed.
					Farm2Activity.super.afterDownload();
				} }
					);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog) 
				{
					Farm2Activity.super.afterDownload(); 
				}
			});
			dialog.show();	
		}
		catch(Exception ex)
		{
			processException("afterDownload", ex);
		}
    }
    
    public ProgressBar getDownloadProgressBar()
    {
    	// Stays null if the lookup throws or no view has that id in the current layout, so callers
    	// must handle null.
    	ProgressBar res = null;
    	try
    	{
    		res = (ProgressBar)(findViewById(R.id.progressBar1));
    	}
    	catch(Exception ex)
    	{
    		processException("getDownloadProgressBar", ex);
    	}
    	return res;
    }
    
    public TextView getDownloadProgressTxt()
    {
    	TextView res = null;
    	try
    	{
    		res = (TextView)(findViewById(R.id.progressTxt));
    	}
    	catch(Exception ex)
    	{
    		processException("getDownloadProgressBar", ex);
    	}
    	return res;
    }
    
    public String getDownloadTxt(String resFileName)
    {
    	String res = null;
    	try
    	{
    		// resFileName is not used, so every file gets the same text.
    		res = getString(R.string.downloading);
    	}
    	catch(Exception ex)
    	{
    		processException("getDownloadProgressBar", ex);
    	}
    	return res;
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
    	try
    	{
        	Log.v("Farm2", "onConfigurationChanged() " + newConfig);
    		// Exceptions from the base handler are logged through processException and not
    		// rethrown.
    		super.onConfigurationChanged(newConfig);
    	}
    	catch (Exception ex)
    	{
			processException(ex);
		}
    }
}
